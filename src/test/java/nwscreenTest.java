import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs run through the applet as the browser stand-in hosts it, polling the server stand-in
 * on a free loopback port, with real mouse clicks and key presses; the rules run through paint
 * and the key handlers of an applet that the stand-in has shown and closed again.
 */
public class nwscreenTest
{
	Robot			robot;
	PrintStream		console = System.out;
	// What the server stand-in prints: the path of every request but the screen polls.
	ByteArrayOutputStream	requests = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception
	{
		robot = new Robot();
		robot.setAutoDelay(30);
		System.setOut(new PrintStream(requests, true));
	}

	@After
	public void tearDown()
	{
		System.setOut(console);
		for (Frame frame : Frame.getFrames())
		{
			if (frame.isDisplayable())
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * Starts the browser stand-in as the README does; with serve set, on a server stand-in, and
	 * returns once the applet has painted its first screen.
	 */
	static nwscreen open(boolean serve) throws Exception
	{
		int port = freePort();
		if (serve)
			ScreenServer.main(new String[] {String.valueOf(port)});
		ScreenBrowser.main(new String[] {"http://127.0.0.1:" + port + "/", "screen=1", "fontSize=12", "serverName=SERVER1"});
		nwscreen applet = shown(null);
		if (serve)
			waitFor(() -> applet.fontWidth != 0);
		return applet;
	}

	/** The applet of the window that is showing, other than the one given. */
	static nwscreen shown(nwscreen other) throws Exception
	{
		nwscreen[] found = new nwscreen[1];
		waitFor(() ->
		{
			for (Frame frame : Frame.getFrames())
			{
				if (frame.isShowing() && frame.getComponent(0) != other)
					found[0] = (nwscreen)frame.getComponent(0);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The characters that the applet has drawn on a row. */
	static String row(nwscreen applet, int row)
	{
		StringBuffer text = new StringBuffer();
		for (int col = 0; applet.screenBuffer != null && col < 80; col++)
		{
			text.append(applet.screenBuffer[(row * 80 + col) * 4 + 2]);
		}
		return text.toString();
	}

	void click(Component component)
	{
		Point at = component.getLocationOnScreen();
		robot.mouseMove(at.x + component.getWidth() / 2, at.y + component.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	/** Presses the keys together, as a chord, and lets them go. */
	void press(int... keys)
	{
		for (int i = 0; i < keys.length; i++)
		{
			robot.keyPress(keys[i]);
		}
		for (int i = keys.length - 1; i >= 0; i--)
		{
			robot.keyRelease(keys[i]);
		}
	}

	void type(String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			press(KeyEvent.getExtendedKeyCodeForChar(text.charAt(i)));
		}
	}

	/** Whether a pixel of that colour lies in the area of the image. */
	static boolean hasPixel(BufferedImage image, Rectangle area, Color color)
	{
		for (int x = area.x; x < area.x + area.width; x++)
		{
			for (int y = area.y; y < area.y + area.height; y++)
			{
				if (image.getRGB(x, y) == color.getRGB())
					return true;
			}
		}
		return false;
	}

	/** Whether a pixel of that colour shows on screen in the cells from row, col on. */
	boolean shows(nwscreen applet, int row, int col, int cols, Color color)
	{
		Point at = applet.getLocationOnScreen();
		BufferedImage cells = robot.createScreenCapture(new Rectangle(at.x + 1 + col * applet.fontWidth, at.y + applet.buttonRowHeight + row * applet.fontHeight, cols * applet.fontWidth, applet.fontHeight));
		return hasPixel(cells, new Rectangle(cells.getWidth(), cells.getHeight()), color);
	}

	@Test
	public void showsTheConsoleInItsColoursWithItsCursor() throws Exception
	{
		nwscreen applet = open(true);
		waitFor(() -> row(applet, 2).startsWith("SERVER1:"));
		waitFor(() -> shows(applet, 0, 0, 10, Color.yellow));
		waitFor(() -> applet.cursorState == applet.CURSOR_ON);
		assertEquals(8 * applet.fontWidth + 1, applet.lastCursorX);
		assertEquals(3 * applet.fontHeight - 2 + applet.buttonRowHeight, applet.lastCursorY);
	}

	@Test
	public void typedKeysReachTheScreen() throws Exception
	{
		nwscreen applet = open(true);
		click(applet);
		type("dix");
		press(KeyEvent.VK_BACK_SPACE);
		type("r");
		press(KeyEvent.VK_ENTER);
		type("/b");
		press(KeyEvent.VK_LEFT);
		press(KeyEvent.VK_LEFT);
		type("a");
		press(KeyEvent.VK_ESCAPE);
		press(KeyEvent.VK_SHIFT, KeyEvent.VK_F3);
		press(KeyEvent.VK_CONTROL, KeyEvent.VK_F5);
		waitFor(() -> row(applet, 2).startsWith("SERVER1:dir ") && row(applet, 3).startsWith("ab "));
		waitFor(() -> requests.toString().contains("%01%03%00") && requests.toString().contains("%02%0d%01") && requests.toString().contains("%02%19%04"));
	}

	@Test
	public void tabReachesTheServerOnceAndTypingGoesOn() throws Exception
	{
		nwscreen applet = open(true);
		click(applet);
		type("x");
		press(KeyEvent.VK_TAB);
		type("zz");
		waitFor(() -> row(applet, 2).startsWith("SERVER1:xzz "));
		assertEquals(2, requests.toString().split("%09%00", -1).length);
		assertFalse(requests.toString().contains("%9%"));
	}

	@Test
	public void arrowButtonsSwitchScreens() throws Exception
	{
		nwscreen applet = open(true);
		click(applet.nextButton);
		waitFor(() -> row(applet, 0).startsWith("Logger Screen"));
		waitFor(() -> shows(applet, 1, 0, 10, Color.red.brighter()));
		click(applet.prevButton);
		waitFor(() -> row(applet, 2).startsWith("SERVER1:"));
	}

	@Test
	public void screenListShowsEveryScreenInABox() throws Exception
	{
		nwscreen applet = open(true);
		click(applet.scrListButton);
		waitFor(() -> row(applet, 3).contains("1. System Console") && row(applet, 7).contains("5. Emergency Console"));
		assertEquals(0x10, applet.screenBuffer[(2 * 80 + 10) * 4]);
		assertEquals(0xC9, applet.screenBuffer[(2 * 80 + 10) * 4 + 2]);
		waitFor(() -> shows(applet, 3, 10, 1, Color.white));
	}

	@Test
	public void titleBarTurnsOnAndOff() throws Exception
	{
		nwscreen applet = open(true);
		click(applet.titleButton);
		waitFor(() -> row(applet, 0).trim().equals("System Console"));
		assertEquals(0x70, applet.screenBuffer[1]);
		click(applet.titleButton);
		waitFor(() -> row(applet, 0).startsWith("SERVER1 console"));
	}

	@Test
	public void emergencyConsoleShowsItsBox() throws Exception
	{
		nwscreen applet = open(true);
		click(applet.emergencyButton);
		waitFor(() -> row(applet, 3).contains("Emergency Console"));
		assertEquals(0xDA, applet.screenBuffer[(2 * 80 + 10) * 4 + 2]);
		waitFor(() -> shows(applet, 3, 50, 1, Color.red));
	}

	@Test
	public void fontButtonsReopenTheScreenInASizedWindow() throws Exception
	{
		nwscreen applet = open(true);
		click(applet.fontPlusButton);
		nwscreen larger = shown(applet);
		assertEquals(13, larger.fontSize);
		assertEquals(670, larger.getParent().getWidth());
		assertEquals(480, larger.getParent().getHeight());
		waitFor(() -> !applet.getParent().isDisplayable() && row(larger, 2).startsWith("SERVER1:"));
		click(larger.fontMinusButton);
		nwscreen smaller = shown(larger);
		assertEquals(12, smaller.fontSize);
		assertEquals(750, smaller.getParent().getWidth());
		assertEquals(455, smaller.getParent().getHeight());
	}

	/** An applet that the stand-in has shown and closed again, so that no poll runs beside the test. */
	static nwscreen closed() throws Exception
	{
		nwscreen applet = open(false);
		waitFor(() -> applet.scrListButton.getHeight() > 0);
		Frame frame = (Frame)applet.getParent();
		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		Thread.sleep(1000);
		return applet;
	}

	/** A TEXTSCR reply: the header, then the cells given, then blank cells of the attribute to 25 by 80. */
	static String reply(String header, String cells, int cellCount, char attr)
	{
		StringBuffer text = new StringBuffer(header).append(cells);
		for (int i = cellCount; i < 25 * 80; i++)
		{
			text.append((char)0).append(attr).append(' ');
		}
		return text.toString();
	}

	/** Paints a reply as a poll does, or as an expose does when poll is false. */
	static void paint(nwscreen applet, BufferedImage image, String reply, boolean poll)
	{
		reply.getChars(0, reply.length(), applet.readCharsBuffer, 0);
		applet.screenInputReceived = true;
		applet.updatePaintEvent = poll;
		Graphics g = image.getGraphics();
		g.setFont(applet.getFont());
		applet.paint(g);
	}

	static BufferedImage image()
	{
		return new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
	}

	/** How many pixels of a cell are not black. */
	static int drawn(nwscreen applet, BufferedImage image, int row, int col)
	{
		int count = 0;
		for (int x = 1 + col * applet.fontWidth; x < 1 + (col + 1) * applet.fontWidth; x++)
		{
			for (int y = applet.buttonRowHeight + row * applet.fontHeight; y < applet.buttonRowHeight + (row + 1) * applet.fontHeight; y++)
			{
				if ((image.getRGB(x, y) & 0xFFFFFF) != 0)
					count++;
			}
		}
		return count;
	}

	@Test
	public void repliesAreReadIntoHandleCursorAndCells() throws Exception
	{
		nwscreen applet = closed();
		// A 0x02 cell carries the high byte of its character as a fourth char.
		paint(applet, image(), reply("7/5/3/9/", "\u0000\u001eA\u0002\u0007\u00ac\u0020\u0000\u0007B", 3, '\u0007'), true);
		assertEquals(7, applet.screenHandle);
		assertEquals("7", applet.screenHandleString);
		assertEquals(9 * applet.fontWidth + 1, applet.lastCursorX);
		assertEquals(4 * applet.fontHeight - 2 + applet.buttonRowHeight, applet.lastCursorY);
		assertEquals("\u0000\u001eA", new String(applet.screenBuffer, 0, 3));
		assertEquals("\u0002\u0007\u20ac", new String(applet.screenBuffer, 4, 3));
		assertEquals("\u0000\u0007B", new String(applet.screenBuffer, 8, 3));
	}

	@Test
	public void attributesMapToTheServerColours() throws Exception
	{
		Color[] fore = {Color.black, Color.blue, Color.green, Color.cyan, Color.red, Color.magenta, Color.lightGray, Color.lightGray,
			Color.gray, Color.blue.brighter(), Color.green.brighter(), Color.cyan.brighter(), Color.red.brighter(), Color.magenta.brighter(), Color.yellow, Color.white};
		Color[] back = {Color.black, Color.blue, Color.green, Color.cyan, Color.red, Color.magenta, Color.lightGray, Color.lightGray,
			Color.lightGray, Color.lightGray, Color.lightGray, Color.lightGray, Color.lightGray, Color.lightGray, Color.lightGray, Color.lightGray};
		nwscreen applet = closed();
		StringBuffer cells = new StringBuffer();
		for (int i = 0; i < 16; i++)
		{
			// A block, drawn in the foreground colour one pixel above the cell's background.
			cells.append('\u0010').append((char)(i * 16 + i)).append('\u00db');
		}
		BufferedImage image = image();
		paint(applet, image, reply("1/1/0/0/", cells.toString(), 16, '\u0007'), true);
		for (int i = 0; i < 16; i++)
		{
			int x = 2 + i * applet.fontWidth;
			assertEquals("foreground " + i, fore[i].getRGB(), image.getRGB(x, applet.buttonRowHeight + 1));
			assertEquals("background " + i, back[i].getRGB(), image.getRGB(x, applet.buttonRowHeight + applet.fontHeight - 1));
		}
	}

	@Test
	public void lineDrawingCodesAreDrawnAsLines() throws Exception
	{
		nwscreen applet = closed();
		BufferedImage image = image();
		paint(applet, image, reply("1/1/0/0/", "\u0010\u0007\u00c4\u0000\u0007\u00c4", 2, '\u0007'), true);
		int y = applet.buttonRowHeight - 3 + applet.fontHeight / 2;
		int across = 0;
		int glyph = 0;
		for (int x = 1; x < 1 + applet.fontWidth; x++)
		{
			across += (image.getRGB(x, y) == Color.lightGray.getRGB()) ? 1 : 0;
			glyph += (image.getRGB(x + applet.fontWidth, y) == Color.lightGray.getRGB()) ? 1 : 0;
		}
		assertEquals(applet.fontWidth, across);
		assertTrue(glyph < applet.fontWidth);
	}

	@Test
	public void onlyChangedCellsAreDrawnOnAPoll() throws Exception
	{
		nwscreen applet = closed();
		String first = reply("1/1/0/0/", "\u0000\u0017A", 1, '\u0017');
		paint(applet, image(), first, true);
		BufferedImage same = image();
		paint(applet, same, first, true);
		assertEquals(0, drawn(applet, same, 0, 0));
		assertEquals(0, drawn(applet, same, 24, 79));
		BufferedImage changed = image();
		paint(applet, changed, reply("1/2/0/0/", "\u0000\u0017A\u0000\u0017B", 2, '\u0017'), true);
		assertEquals(0, drawn(applet, changed, 0, 0));
		assertTrue(drawn(applet, changed, 0, 1) > 0);
		BufferedImage exposed = image();
		paint(applet, exposed, first, false);
		assertTrue(drawn(applet, exposed, 24, 79) > 0);
	}

	/** Whether any pixel of the notice's first line is white. */
	static boolean noticeShows(BufferedImage image)
	{
		return hasPixel(image, new Rectangle(50, 90, 200, 12), Color.white);
	}

	@Test
	public void graphicalScreenShowsANoticeThatGoesWithIt() throws Exception
	{
		nwscreen applet = closed();
		BufferedImage image = image();
		String text = reply("1/1/0/0/", "\u0000\u0017A", 1, '\u0017');
		paint(applet, image, text, true);
		assertFalse(noticeShows(image));
		paint(applet, image, "2/0/", true);
		assertTrue(noticeShows(image));
		paint(applet, image, text, true);
		assertFalse(noticeShows(image));
		assertTrue(drawn(applet, image, 0, 0) > 0);
	}

	@Test
	public void keysAreQueuedAsPercentCodes() throws Exception
	{
		nwscreen applet = closed();
		applet.keyTyped(new KeyEvent(applet, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a'));
		applet.keyTyped(new KeyEvent(applet, KeyEvent.KEY_TYPED, 0, InputEvent.SHIFT_MASK, KeyEvent.VK_UNDEFINED, 'A'));
		applet.keyTyped(new KeyEvent(applet, KeyEvent.KEY_TYPED, 0, InputEvent.CTRL_MASK, KeyEvent.VK_UNDEFINED, '\u0001'));
		applet.keyTyped(new KeyEvent(applet, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '/'));
		applet.keyTyped(new KeyEvent(applet, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ' '));
		applet.keyTyped(new KeyEvent(applet, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\u001b'));
		applet.keyTyped(new KeyEvent(applet, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
		applet.keyTyped(new KeyEvent(applet, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\b'));
		assertEquals("%61%00%41%01%01%04%04%00%20%00%01%03%00%01%02%00%01%04%00", applet.screenInputBuffer.toString());
		applet.screenInputBuffer.setLength(0);
		applet.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		applet.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
		applet.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
		applet.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_MASK, KeyEvent.VK_F3, KeyEvent.CHAR_UNDEFINED));
		applet.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_MASK, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
		applet.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, InputEvent.ALT_MASK, KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED));
		assertEquals("%01%0A%00%01%0E%00%02%0d%01%02%19%04%02%2a%08", applet.screenInputBuffer.toString());
	}
}
