/*
 * Shows a remote server's 80 by 25 text console inside a browser applet and sends keystrokes and
 * button commands back over HTTP to paths on the applet's own host. start() launches one
 * background thread that loops every 250 ms: ScreenInput sends the queued key escapes or one
 * pending button command, ScreenUpdate fetches the whole screen into readCharsBuffer, and repaint
 * leads to paint, which parses that text and redraws only the cells that differ from screenBuffer.
 * Key and button handlers run on the AWT thread and only append to screenInputBuffer or set flags.
 * The object lock guards both the key buffer and the fetched screen data. A set of line and
 * pattern helpers draws special glyphs from font metrics instead of font characters.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Locale;

import netscape.javascript.JSObject;

public class nwscreen
    extends Applet
    implements KeyListener, ActionListener, Runnable
{
	/**
	 * UpdateCursor moves cursorState between CURSOR_OFF and CURSOR_ON; the state starts as
	 * CURSOR_OFF.
	 */
	final int CURSOR_OFF = 0;
	final int CURSOR_DRAWN = 1;
	final int CURSOR_ON = 2;
	final int CURSOR_REMOVED = 3;
	int cursorState = CURSOR_OFF;

	/**
	 * Pixel position where the underscore was last drawn, kept so the same spot can be painted
	 * over to erase it.
	 */
	int lastCursorY;
	int lastCursorX;

	/**
	 * Read position in readCharsBuffer while paint parses a screen; ReadScreenDataItem and the
	 * cell loop both advance it.
	 */
	int             screenDataOffset;
	/**
	 * Height of the button row, measured on the first paint; every cell's y position is shifted
	 * down by it.
	 */
	int			    buttonRowHeight;

	/**
	 * paint walks scrRows * scrCols = 2000 cells on each pass.
	 */
	int			    scrRows = 25;
	int			    scrCols = 80;
	/**
	 * Zero means the metrics have not been measured yet; the first paint fills them from the font
	 * and later paints skip that step.
	 */
	int			    fontWidth = 0;
	int			    fontHeight = 0;
	/**
	 * Sizes offered by the Font - and Font + buttons; 0 means that button is not created.
	 */
	int			    fontSmaller;
	int			    fontSize = 12;
	int			    fontLarger;
	/**
	 * Second item of each fetched screen; zero makes paint show a notice instead of cells.
	 */
	int             timeSignature;
	/**
	 * Handle of the screen now drawn; 0 until the first paint, and a change makes paint start a
	 * fresh screenBuffer.
	 */
	int				screenHandle = 0;
	int				buttonRowWidth = 0;

	/**
	 * The poll loop in run keeps going only while this field holds the running thread.
	 */
	Thread		    screenThread;
	String			screenHandleString;
	String			serverNameString;
	URL			screenInputURL;
	URL			screenOutputURL;
	InputStream		screenOutputStream;
	/**
	 * Request paths under the code base, built once in init from the screen parameter.
	 */
	String			screenHandlerInputMethod;
	String			screenHandlerOutputMethod;
	String			scrListHandlerMethod;
	String			prevScreenHandlerMethod;
	String			nextScreenHandlerMethod;
	String			titleBarHandlerMethod;
	String			emergencyHandlerMethod;
	String			fontPlusHandlerMethod;
	String			fontMinusHandlerMethod;

	Button			prevButton;
	Button			nextButton;
	Button			scrListButton;
	Button			titleButton;
	Button			emergencyButton;
	Button			fontPlusButton;
	Button			fontMinusButton;

	/**
	 * screenBuffer keeps four chars per cell (flag, attribute, character, one spare) for the last
	 * drawn screen. readCharsBuffer holds the last complete fetch. cursorBuffer holds the cursor
	 * glyph '_' in slot 0.
	 */
	char[]			screenBuffer;
	char[]			readCharsBuffer;
	char[]			cursorBuffer;
	char[]			uChar;
	/**
	 * Percent-escaped keys waiting to be sent; the key handlers append and ScreenInput drains it,
	 * both under the object lock.
	 */
	StringBuffer    	screenInputBuffer;
	Font			screenFont;
	FlowLayout		screenLayout;

	/**
	 * paint draws nothing until a fetch has completed at least once.
	 */
	boolean			screenInputReceived = false;
	/**
	 * Tells paint to request keyboard focus once.
	 */
	boolean			getFocusFlag = false;
	/**
	 * True when a repaint comes from the poll loop, so paint redraws only changed cells; false
	 * makes it redraw every cell.
	 */
	boolean			updatePaintEvent = false;
	/**
	 * Set by actionPerformed on the AWT thread and cleared by ScreenInput on the poll thread, one
	 * flag per pass.
	 */
	boolean			scrListFlag = false;
	boolean			prevScreenFlag = false;
	boolean			nextScreenFlag = false;
	boolean			titleBarFlag = false;
	boolean			emergencyFlag = false;
	boolean			fontPlusFlag = false;
	boolean			fontMinusFlag = false;

	/**
	 * Off-screen tile images keyed by size, colours and type. The canvas is used only to create
	 * those images.
	 */
	Hashtable		imageCacheImages;
	Canvas			imageCanvas;
	JSObject		window;
	JSObject		document;
	Locale			appletLocale;

	/**
	 * Image type codes that keep cache entries of different kinds apart.
	 */
	static final int TILE_IMAGE = 1;
	static final int BLOCK_IMAGE = 2;
	static final int UP_ARROW_IMAGE = 3;
	static final int DWN_ARROW_IMAGE = 4;
	static final int LEFT_ARROW_IMAGE = 5;
	static final int RIGHT_ARROW_IMAGE = 6;
	static final int BRICK_TILE_IMAGE = 7;

	public void init()
	{
		// 16384 chars leaves room for 2000 cells at up to four chars each, plus the header items.
		readCharsBuffer = new char[65536/4];
		cursorBuffer = new char[16];
		cursorBuffer[0] = '_';
		uChar = new char[16];
		uChar[1] = '\0';
		screenInputBuffer = new StringBuffer(256);
		// window is used later by ScreenInput to open a new browser window and close this one when
		// the font changes.
		window = JSObject.getWindow(this);
		document = (JSObject)(window.getMember("document"));
		// Left-aligned with no gaps, so the buttons sit flush in one row at the top and the cells
		// are drawn below buttonRowHeight.
		screenLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
		setLayout(screenLayout);
		imageCanvas = new Canvas();
		add(imageCanvas);
		// parseInt throws NumberFormatException if the fontSize parameter is missing or not a
		// number, and init stops there.
		fontSize = Integer.parseInt(getParameter("fontSize"));
		screenFont = new Font("Monospaced", Font.PLAIN, fontSize);
		setFont(screenFont);
		// A Font constructor never yields null, so each loop stops on its first pass. With
		// fontSize 12 this gives 11 and 13, and both font buttons are added. fontSmaller ends at
		// 0, leaving out the minus button, only when fontSize is 1.
		for (fontSmaller = fontSize - 1; fontSmaller != 0;fontSmaller--)
		{
			Font testFont = new Font("Monospaced", Font.PLAIN, fontSmaller);
			if (testFont != null)
			{
				break;
			}
		}
		for (fontLarger = fontSize + 1; fontLarger < (fontSize + 10); fontLarger++)
		{
			Font testFont = new Font("Monospaced", Font.PLAIN, fontLarger);
			if (testFont != null)
			{
				break;
			}
		}
		if (fontLarger == (fontSize + 10))
		{
			fontLarger = 0;
		}
		// With focus traversal turned off, Tab reaches keyPressed instead of moving focus to a
		// button.
		this.addKeyListener(this);
		this.setFocusTraversalKeysEnabled(false);
		imageCacheImages = new Hashtable();
		
		// The button labels also serve as the action commands that actionPerformed compares
		// against.
		prevButton = new Button("<<");
		prevButton.addActionListener(this);
		add(prevButton);
		nextButton = new Button(">>");
		nextButton.addActionListener(this);
		add(nextButton);
		scrListButton = new Button("Screen List");
		scrListButton.addActionListener(this);
		add(scrListButton);
		titleButton = new Button("Title Bar");
		titleButton.addActionListener(this);
		add(titleButton);
		emergencyButton = new Button("Emergency Console");
		emergencyButton.addActionListener(this);
		add(emergencyButton);
		if (fontLarger != 0)
		{
			fontPlusButton = new Button("Font +");
			fontPlusButton.addActionListener(this);
			add(fontPlusButton);
		}
		if (fontSmaller != 0)
		{
			fontMinusButton = new Button("Font -");
			fontMinusButton.addActionListener(this);
			add(fontMinusButton);
		}
		serverNameString = getParameter("serverName");
		screenHandleString = getParameter("screen");
		// The paths are built once from the initial screen parameter. Later changes to
		// screenHandleString in paint do not alter them; only the font window URLs in ScreenInput
		// read it afresh.
		screenHandlerInputMethod = "/ServerScreens/NWSCRAPP/" + screenHandleString + "/TEXTSCR";
		screenHandlerOutputMethod = "/ServerScreens/NWSCRAPP/" + screenHandleString + "/INPUT/";
		scrListHandlerMethod = "/ServerScreens/NWSCRAPP/" + screenHandleString + "/CTRLESC/";
		prevScreenHandlerMethod = "/ServerScreens/NWSCRAPP/" + screenHandleString + "/PREV/";
		nextScreenHandlerMethod = "/ServerScreens/NWSCRAPP/" + screenHandleString + "/NEXT/";
		titleBarHandlerMethod = "/ServerScreens/NWSCRAPP/" + screenHandleString + "/TITLE/";
		emergencyHandlerMethod = "/ServerScreens/NWSCRAPP/" + screenHandleString + "/CTRLALTESC/";
		try
		{
			// The screen is always fetched from the same protocol, host and port that served the
			// applet.
			screenInputURL = new URL(getCodeBase().getProtocol(), getCodeBase().getHost(), getCodeBase().getPort(), screenHandlerInputMethod);
		}
		catch (MalformedURLException e)
		{
			System.out.println("Bad URL:" + screenInputURL.toString());
		}
		setBackground(Color.white);
		// Asks for focus so that keys typed right after load reach keyTyped and keyPressed.
		this.requestFocus();
	}

	/**
	 * For example, width 7, height 15 and type 1 give "7 15 <fg hash> <bg hash> 1". Equal colours
	 * share a hash code, so they share an entry.
	 */
	String ImageCacheCreateKey(int img_wid, int img_hgt, Color fandc, Color bandc, int imgType)
	{
		return img_wid + " " + img_hgt + " " + fandc.hashCode() + " " + bandc.hashCode() + " " + imgType;
	}

	/**
	 * Returns null when no image has been stored under these values, which tells the caller to
	 * build one.
	 */
	public Image ImageCacheGetImage(int img_wid, int img_hgt, Color fandc, Color bandc, int imgType)
	{
		Image img = null;
		String key = ImageCacheCreateKey(img_wid, img_hgt, fandc, bandc, imgType);

		img = (Image)imageCacheImages.get(key);
		return img;
	}

	/**
	 * Storing under an existing key replaces the earlier image.
	 */
	public void ImageCachePutImage(Image img, int img_wid, int img_hgt, Color fandc, Color bandc, int imgType)
	{
		String key = ImageCacheCreateKey(img_wid, img_hgt, fandc, bandc, imgType);

		imageCacheImages.put(key, img);
	}

	// =============
	// NWForeColorMap
	// -------------
	// This routine is used to convert NetWare
	// own foreground colors to Java Colors
	// =============
	private Color NWForeColorMap(char cAttr)
	{
		// Only the low four bits of the attribute choose the foreground; for 0x1F, 0xF gives
		// white. Values without a case fall to light gray.
		switch (cAttr & 0xF)
		{
			case 0:
				return Color.black;
			case 1:
				return Color.blue;
			case 2:
				return Color.green;
			case 3:
				return Color.cyan;
			case 4:
				return Color.red;
			case 5:
				return Color.magenta;
			case 7:
				return Color.lightGray;
			case 8:
				return Color.gray;
			case 9:
				return Color.blue.brighter();
			case 10:
				return Color.green.brighter();
			case 11:
				return Color.cyan.brighter();
			case 12:
				return Color.red.brighter();
			case 13:
				return Color.magenta.brighter();
			case 14:
				return Color.yellow;
			case 15:
				return Color.white;
				default:
				return Color.lightGray;
		}

	}

	// =============
	// NWBackColorMap
	// -------------
	// This routine is used to convert NetWare
	// own background colors to Java Colors
	// =============
	private Color NWBackColorMap(char cAttr)
	{
		// Only bits 4 to 7 choose the background; for 0x1F, (0x10 >> 4) = 1 gives blue. Values 6
		// and 8 to 15 fall to light gray.
		switch ((cAttr & 0xF0) >> 4)
		{
			case 0:
				return Color.black;
			case 1:
				return Color.blue;
			case 2:
				return Color.green;
			case 3:
				return Color.cyan;
			case 4:
				return Color.red;
			case 5:
				return Color.magenta;
			case 7:
				return Color.lightGray;
			default:
				return Color.lightGray;
		}

	}

	public void start()
	{
		// Only one poll thread exists at a time. A start after stop creates a new one, because
		// stop clears the field.
		if (screenThread == null)
		{
			screenThread = new Thread(this);
			screenThread.start();
		}
	}

	public void stop()
	{
		// Clearing the field ends run's loop at its next check; the thread is not interrupted, so
		// it can finish its current pass first.
		if (screenThread != null)
			screenThread = null;
	}

	public void ScreenInput()
	{
		// Returns without any request when no key is queued and no button flag is set.
		if (screenInputBuffer.length() > 0 || (nextScreenFlag)||(prevScreenFlag)||(scrListFlag)||(titleBarFlag)||(emergencyFlag)||(fontPlusFlag)||(fontMinusFlag))
		{
			// Handles one action per call, in this order: screen list, next, previous, title,
			// emergency, font +, font -, then keys. Queued keys wait while a flag is served and go
			// out on a later pass.
			if (scrListFlag)
			{
				try
				{
					this.screenOutputURL = new URL(getCodeBase().getProtocol(), getCodeBase().getHost(), getCodeBase().getPort(), scrListHandlerMethod);
				}
				catch (MalformedURLException e)
				{
					System.out.println("Bad URL:" + this.screenOutputURL.toString());
				}
				scrListFlag = false;
			}
			else if (nextScreenFlag)
			{
				try
				{
					screenOutputURL = new URL(getCodeBase().getProtocol(), getCodeBase().getHost(), getCodeBase().getPort(), nextScreenHandlerMethod);
				}
				catch (MalformedURLException e)
				{
					System.out.println("Bad URL:" + screenOutputURL.toString());
				}
				nextScreenFlag = false;
			}
			else if (prevScreenFlag)
			{
				try
				{
					screenOutputURL = new URL(getCodeBase().getProtocol(), getCodeBase().getHost(), getCodeBase().getPort(), prevScreenHandlerMethod);
				}
				catch (MalformedURLException e)
				{
					System.out.println("Bad URL:" + screenOutputURL.toString());
				}
				prevScreenFlag = false;
			}
			else if (titleBarFlag)
			{
				try
				{
					screenOutputURL = new URL(getCodeBase().getProtocol(), getCodeBase().getHost(), getCodeBase().getPort(), titleBarHandlerMethod);
				}
				catch (MalformedURLException e)
				{
					System.out.println("Bad URL:" + screenOutputURL.toString());
				}
				titleBarFlag = false;
			}
			else if (emergencyFlag)
			{
				try
				{
					screenOutputURL = new URL(getCodeBase().getProtocol(), getCodeBase().getHost(), getCodeBase().getPort(), emergencyHandlerMethod);
				}
				catch (MalformedURLException e)
				{
					System.out.println("Bad URL:" + screenOutputURL.toString());
				}
				emergencyFlag = false;
			}
			else if (fontPlusFlag)
			{
				// With fontLarger 13 the new window is (13-5)*80+30 = 670 wide and (13+5)*25+30 =
				// 480 high.
				int windowWidthPlus = ((fontLarger - 5)* scrCols) + 30;
				int windowHeightPlus = ((fontLarger + 5) * scrRows) + 30;
				String execScript = "window.open('/ServerScreens/NWSCRAPP/" + screenHandleString + "/FONT/" + fontLarger + "', '" + serverNameString + "_NWScreen_Applet" + fontLarger + "', 'width=" + windowWidthPlus + ",height=" + windowHeightPlus + "')";
				// Opens the screen at the new size in its own named window, then closes this one.
				// The early return skips the request below.
				window.eval(execScript);
				window.eval("window.close()");
				fontPlusFlag = false;
				screenOutputStream = null;
				screenOutputURL = null;
				return;
			}
			else if (fontMinusFlag)
			{
				// With fontSmaller 11 the new window is (11-3)*80+30 = 670 wide and (11+5)*25+30 =
				// 430 high.
				int windowWidthMinus = ((fontSmaller - 3) * scrCols) + 30;
				int windowHeightMinus = ((fontSmaller + 5) * scrRows) + 30;
				String execScript = "window.open('/ServerScreens/NWSCRAPP/" + screenHandleString + "/FONT/" + fontSmaller + "', '" + serverNameString + "_NWScreen_Applet" + fontSmaller + "', 'width=" + windowWidthMinus + ",height=" + windowHeightMinus + "')";
				window.eval(execScript);
				window.eval("window.close()");
				fontMinusFlag = false;
				screenOutputStream = null;
				screenOutputURL = null;
				return;
			}
			else
			{
				try
				{
					// The queued key codes are added straight to the path, already written as %xx
					// escapes by the key handlers; the buffer is cleared only after the URL has
					// been built, under the lock that the key handlers hold, so no key is lost.
					synchronized (this)
					{
						this.screenOutputURL = new URL(getCodeBase().getProtocol(), getCodeBase().getHost(), getCodeBase().getPort(), screenHandlerOutputMethod + this.screenInputBuffer.toString());
						screenInputBuffer.setLength(0);
					}
				}
				catch (MalformedURLException e)
				{
					System.out.println("Bad URL:" + screenOutputURL.toString());
				}
			}
			try
			{
				// Opening the stream sends the request, and the reply body is never read. The flag
				// or key buffer is already cleared by now, so a failed request is dropped, not
				// retried.
				screenOutputStream = screenOutputURL.openStream();
			}
			catch (IOException e)
			{
				return;
		        }
			// The stream is closed at once because only the request itself matters.
			if (screenOutputStream != null)
			{
				try
				{
					screenOutputStream.close();
				}
				catch(IOException e)
				{
					System.out.println("Error closing screen output stream.");
				}
				screenOutputStream = null;
			}
			screenOutputURL = null;
		}
	}

	/**
	 * Fetches the whole text screen from the input URL and copies it into readCharsBuffer, starting
	 * at offset 0 each time, under the lock that paint holds, with caching turned off so every poll
	 * reaches the server. Nothing marks where the data ends, and a reply longer than 16384 chars
	 * throws ArrayIndexOutOfBoundsException. An IOException while reading closes the stream and
	 * leaves screenInputReceived as it was.
	 */
	public void ScreenUpdate()
	{
		// cBufOffset counts the chars read so far and ends as the length copied into
		// readCharsBuffer.
		int 			cBufOffset = 0;
		URLConnection	screenConnection = null;
		InputStream		iStream = null;
		BufferedInputStream bStream = null;
		Reader			reader = null;
		int				nextChar = 0;
		// Reads into a local array so that paint never sees a half-read screen; the data is copied
		// over only after the whole reply is in.
		char[]			readChars = new char[readCharsBuffer.length];

		if (screenInputURL != null)
		{
			try
			{
				screenConnection = screenInputURL.openConnection();
			}
			catch (IOException e)
			{
				System.out.println("Error opening URL connection. " + screenInputURL.toString());
				return;
			}
			if (screenConnection != null)
			{
				screenConnection.setUseCaches(false);
				try
				{
					iStream = (InputStream)screenConnection.getContent();
					bStream = new BufferedInputStream(iStream);
					// InputStreamReader decodes with the platform default charset, so each stored
					// char is one decoded character, not necessarily one byte.
					reader = new InputStreamReader(bStream);
					while (true)
					{
						if ((nextChar = reader.read()) == -1)
						{
								break;
						}
						readChars[cBufOffset++] = (char)nextChar;
					}
					synchronized (this)
					{
						System.arraycopy(readChars, 0, readCharsBuffer, 0, cBufOffset);
						screenInputReceived = true;
					}
					bStream = null;
					iStream = null;
					// Closing the reader also closes the buffered and raw streams beneath it.
					reader.close();
					reader = null;
				}
				catch (IOException e)
				{
					if (iStream != null)
					{
						try
						{
							iStream.close();
						}
						catch (IOException e2){}
					}
				}
			}
		}
	}

	public void run()
	{
		// Only the thread created by start runs the loop; any other caller of run returns at once.
		if (Thread.currentThread() == screenThread)
		{
			// One fetch and a full paint before the loop, so the screen shows before any input is
			// sent; getFocusFlag makes that paint take focus.
			ScreenUpdate();
			getFocusFlag = true;
			updatePaintEvent = true;
			repaint();
			while (Thread.currentThread() == screenThread)
			{
				ScreenInput();
				ScreenUpdate();
				try
				{
					// The sleep sets the 250 ms poll rate; an interrupt only cuts one wait short.
					Thread.sleep(250L);
				}
				catch(InterruptedException e){}
				// Marks the coming repaint as poll-driven, so paint redraws only changed cells and
				// toggles the cursor.
				updatePaintEvent = true;
				repaint();
			}
		}
	}

	
	/**
	 * Skips the default background clear, so unchanged cells stay on screen between partial
	 * repaints.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	
	/**
	 * yCurs is just above the cell, and text is drawn with its baseline at yCurs + fontHeight. The
	 * caller sets the colour before the call.
	 */
	public void NWCharDraw(Graphics g, char extFlg, char cAttr, char sCh, int xCurs, int yCurs)
	{

		uChar[0] = sCh;
		// Any flag other than 0x10 draws the character as it is; this includes the wide characters
		// that paint builds for flag 0x02.
		if (extFlg != 0x10)
			g.drawChars(uChar, 0, 1, xCurs, yCurs + fontHeight);
		else
		{
			switch (sCh)
			{
			// Code 0x00 is drawn as a blank.
			case 0x00:
				uChar[0] = ' ';
				break;
			case 0x10:
				drawRightWedge(g, xCurs, yCurs);
				return;
			case 0x11:
				drawLeftWedge(g, xCurs, yCurs);
				return;
			case 0x1E:
				drawUpWedge(g, xCurs, yCurs);
				return;
			case 0x1F:
				drawDownWedge(g, xCurs, yCurs);
				return;
			case 0xB0:
				// The tile takes the attribute's background colour, and the graphics' current
				// colour, which the caller set, as the pattern colour.
				drawTilePattern(g, xCurs, yCurs+2, NWBackColorMap(cAttr), g.getColor());
				return;
			case 0xB2:
				drawFullTile(g, xCurs, yCurs+2, NWBackColorMap(cAttr), g.getColor());
				return;
			case 0xB3:
				// Straight lines run through the middle of the cell: vertical ones at xCurs +
				// fontWidth/2, horizontal ones at yCurs + fontHeight/2.
				drawVertLine(g, xCurs + fontWidth/2, yCurs, fontHeight);
				return;
			case 0xB4:
				drawRightTBar(g, xCurs, yCurs);
				return;
			case 0xB7:
				drawDoubleToSingleUpperRightCorner(g, xCurs, yCurs);
				return;
			case 0xB9:
				drawDBLRightTBar(g, xCurs, yCurs);
				return;
			case 0xBA:
				drawDBLVertLine(g, xCurs + fontWidth/2, yCurs, fontHeight);
				return;
			case 0xBB:
				// Corner helpers take the cell's centre point, while T-bar helpers take the cell
				// origin and find the centre themselves.
				drawDBLUpperRightCorner(g, xCurs + fontWidth/2, yCurs + fontHeight/2);
				return;
			case 0xBC:
				drawDBLLowerRightCorner(g, xCurs + fontWidth/2, yCurs + fontHeight/2);
				return;
			case 0xBF:
				drawUpperRightCorner(g, xCurs + fontWidth/2, yCurs + fontHeight/2);
				return;
			case 0xC0:
				drawLowerLeftCorner(g, xCurs + fontWidth/2, yCurs + fontHeight/2);
				return;
			case 0xC3:
				drawLeftTBar(g, xCurs, yCurs);
				return;
			case 0xC4:
				drawHorzLine(g, xCurs, yCurs+fontHeight/2, fontWidth);
				return;
			case 0xC7:
				drawDoubleToSingleLeftTBar(g, xCurs, yCurs);
				return;
			case 0xC8:
				drawDBLLowerLeftCorner(g, xCurs + fontWidth/2, yCurs + fontHeight/2);
				return;
			case 0xC9:
				drawDBLUpperLeftCorner(g, xCurs + fontWidth/2, yCurs + fontHeight/2);
				return;
			case 0xCA:
				drawDBLUpTBar(g, xCurs, yCurs);
				return;
			case 0xCC:
				drawDBLLeftTBar(g, xCurs, yCurs);
				return;
			case 0xCD:
				drawDBLHorzLine(g, xCurs, yCurs+fontHeight/2, fontWidth);
				return;
			case 0xD2:
				drawSingleToDoubleDownTBar(g, xCurs, yCurs);
				return;
			case 0xD6:
				drawDoubleToSingleUpperLeftCorner(g, xCurs, yCurs);
				return;
			case 0xD9:
				drawLowerRightCorner(g, xCurs + fontWidth/2, yCurs + fontHeight/2);
				return;
			case 0xDA:
				drawUpperLeftCorner(g, xCurs + fontWidth/2, yCurs + fontHeight/2);
				return;
			case 0xDB:
				drawBlock(g, xCurs, yCurs+2);
				return;
			}
			// Codes under flag 0x10 that have no case here are drawn as ordinary characters.
			g.drawChars(uChar, 0, 1, xCurs, yCurs + fontHeight);
		}
	}

	
	/**
	 * Each call with updateCursor true flips the underscore between drawn and erased, so paints
	 * every 250 ms make it blink.
	 */
	public void UpdateCursor(Graphics g, boolean updateCursor, int cursorYCoordinate, int cursorXCoordinate)
	{
		// Forced removal: paints over the last underscore in black and marks the cursor off.
		if (updateCursor == false && cursorState == CURSOR_ON)
		{
			g.setColor(Color.black);
			g.drawChars(cursorBuffer, 0, 1, lastCursorX, lastCursorY);
			cursorState = CURSOR_OFF;
			return;
		}
		// Column 0 draws nothing and leaves cursorState as it is.
		if (cursorXCoordinate == 0)
		{
			return;
		}
		switch (cursorState)
		{
		// Example: with cursor row 5 (already +1 in paint), column 10, fontWidth 7, fontHeight 15
		// and buttonRowHeight 24, the underscore goes at x = 71 with baseline 5*15-2+24-1 = 96.
		case CURSOR_OFF:
			lastCursorX = cursorXCoordinate * fontWidth + 1;
			lastCursorY = cursorYCoordinate * fontHeight - 2 + buttonRowHeight;
			g.setColor(Color.white);
			g.drawChars(cursorBuffer, 0, 1, lastCursorX, lastCursorY-1);
			cursorState = CURSOR_ON;
			break;
		// Erases by drawing the same glyph in black at the stored position, even if the cursor has
		// since moved.
		case CURSOR_ON:
			g.setColor(Color.black);
			g.drawChars(cursorBuffer, 0, 1, lastCursorX, lastCursorY-1);
			cursorState = CURSOR_OFF;
		}
	}
	
	/**
	 * Reads one decimal number ending in '/' and leaves screenDataOffset just past the slash. For
	 * "5/123/", the first call returns 5 with the offset at 2, and the second returns 123 with the
	 * offset at 6. Non-digit text throws NumberFormatException.
	 */
	public int ReadScreenDataItem()
	{
		int returnValue;
		int startOffset;

		startOffset = screenDataOffset;
		while (readCharsBuffer[screenDataOffset] != '/')
			screenDataOffset++;
		screenDataOffset++;
		returnValue = Integer.parseInt(new String(readCharsBuffer,startOffset , screenDataOffset - startOffset - 1));
		return returnValue;
	}


	/**
	 * Synchronized so that ScreenUpdate cannot overwrite readCharsBuffer while this method parses
	 * it.
	 */
	public synchronized void paint(Graphics g)
	{
		int cellSlot;
		int screenCnt;
		int cursorYPos;
		int cursorXPos;
		int screenTempHandle;
		char extFlg;
		char cAttr;
		char sCh;
		boolean newAttr;
		boolean newChar;
		
		if (!screenInputReceived)
			return;
		// The first paint measures a cell as the width of 'A' by the font's line height, and takes
		// the button row height from a button.
		if (fontWidth == 0)
		{
			fontWidth = g.getFontMetrics().charWidth('A');
			fontHeight = g.getFontMetrics().getHeight();
			buttonRowHeight = scrListButton.getSize().height;
			if (buttonRowWidth == 0)
			{
				// Splits the row width left after the five fixed buttons between Font + and Font
				// -. With fontWidth 7 the row is 560 pixels in total.
				buttonRowWidth = (fontWidth * scrCols) - prevButton.getSize().width - nextButton.getSize().width - scrListButton.getSize().width - titleButton.getSize().width - emergencyButton.getSize().width;
				fontPlusButton.setSize(buttonRowWidth / 2, buttonRowHeight);
				fontMinusButton.setLocation(fontPlusButton.getLocation().x + (buttonRowWidth / 2) , fontMinusButton.getLocation().y);
				fontMinusButton.setSize((buttonRowWidth / 2) + 2, buttonRowHeight);
			}
		}
		// Each paint parses the fetched text from the start: handle, time signature, cursor row
		// and cursor column, then the cells.
		screenDataOffset = 0;
		screenTempHandle = ReadScreenDataItem();
		timeSignature = ReadScreenDataItem();
		// A zero time signature means the server has no text screen to send, so a notice is shown
		// in place of the cells; its handle is kept, so the next text screen is drawn anew.
		if (timeSignature == 0)
		{
			g.setColor(Color.black);
			g.fillRect(0,buttonRowHeight+1,scrCols * fontWidth, scrRows * fontHeight);
			g.setColor(Color.white);
			g.drawString("A Server GUI Screen is currently active.",50,100);
			g.drawString("This screen is not available through this applet.",50,100+(fontHeight * 2));
			if ((screenHandle == 0)||(screenHandle != screenTempHandle))
			{
				screenHandle = screenTempHandle;
				screenHandleString = Integer.toString(screenHandle);
			}
			return;
		}			
		// The +1 puts the underscore's baseline near the bottom of the row that was sent.
		cursorYPos = ReadScreenDataItem() + 1;
		cursorXPos = ReadScreenDataItem();
		// A new or changed screen handle gets a fresh screenBuffer and removes the old cursor
		// before drawing.
		if ((screenHandle == 0)||(screenHandle != screenTempHandle))
		{
			screenBuffer = new char[65536/4];
			screenHandle = screenTempHandle;
			screenHandleString = Integer.toString(screenHandle);
			UpdateCursor(g, false, cursorYPos, cursorXPos);
		}
		if (getFocusFlag)
		{
			this.requestFocus();
			getFocusFlag = false;
		}
		screenCnt = 0;
		do
		{
			newAttr = false;
			newChar = false;
			// Each cell uses four slots in screenBuffer; cell 81 starts at slot 324.
			cellSlot = screenCnt * 4;
			
			extFlg = readCharsBuffer[screenDataOffset];
			cAttr = readCharsBuffer[screenDataOffset + 1];
			sCh = readCharsBuffer[screenDataOffset + 2];

			screenDataOffset = screenDataOffset + 3;
			// Flag 0x02 adds a fourth char, which is the high byte, while the third char is the
			// low byte. For example, 0x41 then 0x04 gives 0x0441, and the read position moves past
			// one extra char.
			if (extFlg == 0x02)
			{
				sCh = (char)((readCharsBuffer[screenDataOffset] * 256) +
					readCharsBuffer[screenDataOffset - 1]);
				screenDataOffset++;
			}
			// A paint that did not come from the poll loop, such as one after the window is
			// uncovered, redraws every cell.
			if (updatePaintEvent == false)
			{
				newAttr = true;
				newChar = true;
			}
			if (extFlg != screenBuffer[cellSlot])
			{
				newChar = true;
			}
			if (cAttr != screenBuffer[cellSlot + 1])
			{
				newAttr = true;
			}
			if (screenBuffer[cellSlot + 2] != sCh)
			{
				newChar = true;
			}
			if (newAttr)
			{
				g.setColor(NWBackColorMap(cAttr));
				// The cell box starts at x = 1 + column*fontWidth and y = row*fontHeight +
				// buttonRowHeight. For cell 81 with fontWidth 7, fontHeight 15 and buttonRowHeight
				// 24, that is (8, 39).
				g.fillRect(1+(screenCnt % scrCols)*fontWidth,(screenCnt/scrCols)*fontHeight+buttonRowHeight,fontWidth,fontHeight);
				screenBuffer[cellSlot + 1] = cAttr;
			}
			if ((newChar)||(newAttr))
			{
				// When only the glyph changed, the old glyph is redrawn in the background colour
				// to erase it, because a new glyph does not cover every pixel of the old one.
				if (newAttr == false)
				{
					g.setColor(NWBackColorMap(cAttr));
					NWCharDraw(g,screenBuffer[cellSlot],screenBuffer[cellSlot + 1],screenBuffer[cellSlot + 2],1+(screenCnt%scrCols)*fontWidth,(screenCnt/scrCols)*fontHeight-3+buttonRowHeight);
				}
				g.setColor(NWForeColorMap(cAttr));
				NWCharDraw(g,extFlg,cAttr, sCh,1+(screenCnt%scrCols)*fontWidth,(screenCnt/scrCols)*fontHeight-3+buttonRowHeight);
				// The stored flag and character are updated only after drawing, so the next
				// comparison uses what is now on screen.
				screenBuffer[cellSlot] = extFlg;
				screenBuffer[cellSlot + 2] = sCh;
			}
			screenCnt++;
		} while (screenCnt < scrRows * scrCols);
		// Clears the flag so that a later paint from AWT does a full redraw, then toggles the
		// cursor.
		updatePaintEvent = false;
		UpdateCursor(g, true, cursorYPos, cursorXPos);
	}

	
	public void actionPerformed(ActionEvent evt)
	{
		// Turns the button label into a flag; the poll thread acts on it within one pass.
		if (evt.getActionCommand().equals("Screen List"))
			{
			scrListFlag = true;
			}
		else if (evt.getActionCommand().equals("<<"))
			{
			prevScreenFlag = true;
			}
		else if (evt.getActionCommand().equals(">>"))
			{
			nextScreenFlag = true;
			}
		else if (evt.getActionCommand().equals("Title Bar"))
			{
			titleBarFlag = true;
			}
		else if (evt.getActionCommand().equals("Emergency Console"))
			{
			emergencyFlag = true;
			}
		else if (evt.getActionCommand().equals("Font +"))
			{
			fontPlusFlag = true;
			}
		else if (evt.getActionCommand().equals("Font -"))
			{
			fontMinusFlag = true;
			}
		// Takes focus back from the button so that typing keeps reaching the key handlers.
		this.requestFocus();
	}
	
	/**
	 * Synchronized with the buffer drain in ScreenInput, so a key is not added while the buffer is
	 * being sent and cleared.
	 */
	public synchronized void keyTyped(KeyEvent evt)
	{
		char keyCh = evt.getKeyChar();
		int mods = evt.getModifiers();
		int tmpMods = mods;

		// The Ctrl bit is swapped for the Meta bit before it is sent. For Ctrl+Shift, modifiers 3
		// become 3-2+4 = 5, sent as "%05".
		if ((mods & KeyEvent.CTRL_MASK) != 0)
		{
			tmpMods = tmpMods - KeyEvent.CTRL_MASK + KeyEvent.META_MASK;
		}
		switch (keyCh)
		{
		case KeyEvent.VK_ESCAPE:
			screenInputBuffer.append("%01%03%0");
			screenInputBuffer.append(Integer.toHexString(tmpMods));
			break;
		// Tab is sent by keyPressed, so ignoring it here keeps it from being sent twice.
		case KeyEvent.VK_TAB:	// sent by keyPressed
			break;
		// '/' is sent as the escape %04, not as its own code.
		case KeyEvent.VK_SLASH:
			screenInputBuffer.append("%04%0");
			screenInputBuffer.append(Integer.toHexString(tmpMods));
			break;
		case KeyEvent.VK_SPACE:
			screenInputBuffer.append("%20%0");
			screenInputBuffer.append(Integer.toHexString(tmpMods));
			break;
		// Enter is matched both as VK_ENTER (10) and as a raw 13.
		case KeyEvent.VK_ENTER:
		case 13:
			screenInputBuffer.append("%01%02%0");
			screenInputBuffer.append(Integer.toHexString(tmpMods));
			break;
		case KeyEvent.VK_BACK_SPACE:
			screenInputBuffer.append("%01%04%0");
			screenInputBuffer.append(Integer.toHexString(tmpMods));
			break;
		default:
			// Each character becomes two escapes, its code then the modifiers, in lowercase hex
			// padded to two digits. For example, 'a' gives "%61%00", Shift+'A' gives "%41%01" and
			// Ctrl+C (char 0x03) gives "%03%04".
			if (mods != 0)
			{
				if (keyCh < 0x10)
				{
					screenInputBuffer.append("%0" + Integer.toHexString(keyCh) + "%0" + Integer.toHexString(tmpMods));
				}
				else
				{
					screenInputBuffer.append("%" + Integer.toHexString(keyCh) + "%0" + Integer.toHexString(tmpMods));
				}
			}
			else
			{
				screenInputBuffer.append(((keyCh < 0x10) ? "%0" : "%") + Integer.toHexString(keyCh) + "%00");
			}
			break;
		}
	}

	/**
	 * Handles keys that produce no typed character; each appends a fixed two-byte code and then
	 * the modifier escape.
	 */
	public synchronized void keyPressed(KeyEvent evt)
	{
		int code = evt.getKeyCode();
		int mods = evt.getModifiers();
		int tmpMods = mods;
		int functionKey;

		if ((mods & KeyEvent.CTRL_MASK) != 0)
		{
			tmpMods = tmpMods - KeyEvent.CTRL_MASK + KeyEvent.META_MASK;
		}
		// A key code of 0 means the key is unknown, and nothing is queued for it.
		if (code != 0)
			switch (code)
			{
			case KeyEvent.VK_HOME:
				screenInputBuffer.append("%01%0B%0");
				screenInputBuffer.append(Integer.toHexString(tmpMods));
				break;
			case KeyEvent.VK_END:
				screenInputBuffer.append("%01%0C%0");
				screenInputBuffer.append(Integer.toHexString(tmpMods));
				break;
			case KeyEvent.VK_PAGE_UP:
				screenInputBuffer.append("%01%0D%0");
				screenInputBuffer.append(Integer.toHexString(tmpMods));
				break;
			case KeyEvent.VK_PAGE_DOWN:
				screenInputBuffer.append("%01%0E%0");
				screenInputBuffer.append(Integer.toHexString(tmpMods));
				break;
			case KeyEvent.VK_LEFT:
				screenInputBuffer.append("%01%0A%0");
				screenInputBuffer.append(Integer.toHexString(tmpMods));
				break;
			case KeyEvent.VK_RIGHT:
				screenInputBuffer.append("%01%09%0");
				screenInputBuffer.append(Integer.toHexString(tmpMods));
				break;
			case KeyEvent.VK_UP:
				screenInputBuffer.append("%01%07%0");
				screenInputBuffer.append(Integer.toHexString(tmpMods));
				break;
			case KeyEvent.VK_DOWN:
				screenInputBuffer.append("%01%08%0");
				screenInputBuffer.append(Integer.toHexString(tmpMods));
				break;
			case KeyEvent.VK_DELETE:
				screenInputBuffer.append("%01%05%0");
				screenInputBuffer.append(Integer.toHexString(tmpMods));
				break;
			case KeyEvent.VK_TAB:
				screenInputBuffer.append("%09%0");
				screenInputBuffer.append(Integer.toHexString(tmpMods));
				// Focus is asked for again on the next paint, should Tab have moved it.
				getFocusFlag = true;
				break;
			case KeyEvent.VK_INSERT:
				screenInputBuffer.append("%01%06%0");
				screenInputBuffer.append(Integer.toHexString(tmpMods));
				break;
			case KeyEvent.VK_F1:
			case KeyEvent.VK_F2:
			case KeyEvent.VK_F3:
			case KeyEvent.VK_F4:
			case KeyEvent.VK_F5:
			case KeyEvent.VK_F6:
			case KeyEvent.VK_F7:
			case KeyEvent.VK_F8:
			case KeyEvent.VK_F9:
			case KeyEvent.VK_F10:
			case KeyEvent.VK_F11:
			case KeyEvent.VK_F12:
				// F1 to F12 map to 1 to 12, plus 10 with Shift, 20 with Ctrl and 30 with Alt.
				// Shift+F3 sends "%02%0d%01", and Ctrl+F5 sends "%02%19%04".
				functionKey = code - KeyEvent.VK_F1 + 1;
				screenInputBuffer.append("%02");
				if ((mods & KeyEvent.SHIFT_MASK) != 0)
					functionKey += 10;
				if ((mods & KeyEvent.CTRL_MASK) != 0)
					functionKey += 20;
				if ((mods & KeyEvent.ALT_MASK) != 0)
					functionKey += 30;
				if (functionKey < 16)	// Map The Function Key To NetWare Scan Codes
					screenInputBuffer.append("%0" + Integer.toHexString(functionKey));
				else
					screenInputBuffer.append("%" + Integer.toHexString(functionKey));
				screenInputBuffer.append("%0" + Integer.toHexString(tmpMods));
				break;
			}
	}

	/**
	 * Empty because release events send nothing, but KeyListener requires the method.
	 */
	public void keyReleased(KeyEvent evt)
	{
	}
		
	/**
	 * drawLine includes both end points, so a line of length len covers len+1 pixels.
	 */
	public void drawHorzLine(Graphics g, int xpos, int ypos, int len)
	{
		g.drawLine(xpos, ypos, xpos+len, ypos);
	}

	public void drawVertLine(Graphics g, int xpos, int ypos, int len)
	{
		g.drawLine(xpos, ypos, xpos, ypos+len);
	}

	/**
	 * Corner helpers start from the cell centre and draw two half-cell arms from it.
	 */
	public void drawUpperLeftCorner(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos, ypos, fontWidth/2);
		drawVertLine(g, xpos, ypos, fontHeight/2);
	}

	public void drawUpperRightCorner(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos-fontWidth/2, ypos, fontWidth/2);
		drawVertLine(g, xpos, ypos, fontHeight/2);
	}

	public void drawLowerLeftCorner(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos, ypos, fontWidth/2);
		drawVertLine(g, xpos, ypos-fontHeight/2, fontHeight/2);
	}

	public void drawLowerRightCorner(Graphics g, int xpos, int ypos)
	{

		drawHorzLine(g, xpos-fontWidth/2, ypos, fontWidth/2);
		drawVertLine(g, xpos, ypos-fontHeight/2, fontHeight/2);
	}

	/**
	 * Double vertical line through the middle of the cell, with a single arm to the right that
	 * starts just past the right line.
	 */
	public void drawDoubleToSingleLeftTBar(Graphics g, int xpos, int ypos)
	{
		drawDBLVertLine(g, xpos+fontWidth/2, ypos, fontHeight);
		drawHorzLine(g, xpos+fontWidth/2+1, ypos+fontHeight/2, fontWidth/2-1);
	}

	/**
	 * T-bars take the cell origin: a full-height vertical line through the middle and a half-width
	 * arm on one side.
	 */
	public void drawLeftTBar(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos+fontWidth/2, ypos+fontHeight/2, fontWidth/2);
		drawVertLine(g, xpos+fontWidth/2, ypos, fontHeight);
	}

	public void drawRightTBar(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos, ypos+fontHeight/2, fontWidth/2);
		drawVertLine(g, xpos+fontWidth/2, ypos, fontHeight);
	}

	/**
	 * Double lines are two single lines, one pixel either side of the given position.
	 */
	public void drawDBLHorzLine(Graphics g, int xpos, int ypos, int len)
	{
		g.drawLine(xpos, ypos-1, xpos+len, ypos-1);
		g.drawLine(xpos, ypos+1, xpos+len, ypos+1);
	}

	public void drawDBLVertLine(Graphics g, int xpos, int ypos, int len)
	{
		g.drawLine(xpos-1, ypos, xpos-1, ypos+len);
		g.drawLine(xpos+1, ypos, xpos+1, ypos+len);
	}

	/**
	 * The inner line is two pixels shorter than the outer one, so the pair turns the corner
	 * without the lines crossing.
	 */
	public void drawDBLUpperLeftCorner(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos-1, ypos-1, fontWidth/2+1);
		drawHorzLine(g, xpos+1, ypos+1, fontWidth/2-1);
		drawVertLine(g, xpos-1, ypos, fontHeight/2);
		drawVertLine(g, xpos+1, ypos+1, fontHeight/2-1);
	}

	public void drawDBLUpperRightCorner(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos-fontWidth/2, ypos-1, fontWidth/2+1);
		drawHorzLine(g, xpos-fontWidth/2, ypos+1, fontWidth/2-1);
		drawVertLine(g, xpos-1, ypos+1, fontHeight/2-1);
		drawVertLine(g, xpos+1, ypos-1, fontHeight/2+1);
	}

	public void drawDBLLowerLeftCorner(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos+1, ypos-1, fontWidth/2-1);
		drawHorzLine(g, xpos-1, ypos+1, fontWidth/2+1);
		drawVertLine(g, xpos-1, ypos-fontHeight/2, fontHeight/2);
		drawVertLine(g, xpos+1, ypos-fontHeight/2, fontHeight/2-1);
	}

	public void drawDBLLowerRightCorner(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos-fontWidth/2, ypos-1, fontWidth/2-1);
		drawHorzLine(g, xpos-fontWidth/2, ypos+1, fontWidth/2+1);
		drawVertLine(g, xpos-1, ypos-fontHeight/2, fontHeight/2-1);
		drawVertLine(g, xpos+1, ypos-fontHeight/2, fontHeight/2+1);
	}

	/**
	 * Full-width bottom line, plus an upper line with a gap at the centre where the two vertical
	 * stubs come down.
	 */
	public void drawDBLUpTBar(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos, ypos+fontHeight/2+1, fontWidth);
		drawHorzLine(g, xpos, ypos+fontHeight/2-1, fontWidth/2-1);
		drawHorzLine(g, xpos+fontWidth/2+1, ypos+fontHeight/2-1, fontWidth/2-1);
		drawVertLine(g, xpos+fontWidth/2-1, ypos, fontHeight/2-1);
		drawVertLine(g, xpos+fontWidth/2+1, ypos, fontHeight/2-1);
	}

	/**
	 * A single horizontal line across the cell, with a double vertical pair going down from its
	 * centre.
	 */
	public void drawSingleToDoubleDownTBar(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos, ypos + fontHeight/2 , fontWidth);
		drawVertLine(g, xpos + fontWidth/2 - 1, ypos + fontHeight/2, fontHeight/2);
		drawVertLine(g, xpos + fontWidth/2 + 1, ypos + fontHeight/2, fontHeight/2);
	}

	/**
	 * The horizontal arm starts at the left line of the vertical pair and runs to the right edge.
	 */
	public void drawDoubleToSingleUpperLeftCorner(Graphics g, int xpos ,int ypos)
	{
		drawHorzLine(g, xpos + fontWidth/2 - 1, ypos + fontHeight/2, fontWidth/2 + 1);
		drawVertLine(g, xpos + fontWidth/2 - 1, ypos + fontHeight/2, fontHeight/2);
		drawVertLine(g, xpos + fontWidth/2 + 1, ypos + fontHeight/2, fontHeight/2);
	}

	public void drawDoubleToSingleUpperRightCorner(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos, ypos + fontHeight / 2, fontWidth /2 + 1);
		drawVertLine(g, xpos + fontWidth / 2 - 1, ypos + fontHeight/2, fontHeight/2);
		drawVertLine(g, xpos + fontWidth / 2 + 1, ypos + fontHeight/2, fontHeight/2);
	}
		
	/**
	 * The left line runs full height, while the right line breaks where the two arms leave it.
	 */
	public void drawDBLLeftTBar(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos+fontWidth/2+1, ypos+fontHeight/2-1, fontWidth/2-1);
		drawHorzLine(g, xpos+fontWidth/2+1, ypos+fontHeight/2+1, fontWidth/2-1);
		drawVertLine(g, xpos+fontWidth/2-1, ypos, fontHeight);
		drawVertLine(g, xpos+fontWidth/2+1, ypos, fontHeight/2-1);
		drawVertLine(g, xpos+fontWidth/2+1, ypos+fontHeight/2+1, fontHeight/2-1);
	}

	public void drawDBLRightTBar(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos, ypos+fontHeight/2-1, fontWidth/2-1);
		drawHorzLine(g, xpos, ypos+fontHeight/2+1, fontWidth/2-1);
		drawVertLine(g, xpos+fontWidth/2-1, ypos, fontHeight/2-1);
		drawVertLine(g, xpos+fontWidth/2-1, ypos+fontHeight/2+1, fontHeight/2-1);
		drawVertLine(g, xpos+fontWidth/2+1, ypos, fontHeight);
	}

	/**
	 * Fills the whole cell in the current colour, which the caller set to the foreground colour.
	 */
	public void drawBlock(Graphics g, int xpos, int ypos)
	{
		g.fillRect(xpos, ypos, fontWidth, fontHeight);
	}

	/**
	 * Fills a triangle by drawing fontWidth-2 lines from the apex to successive base points. With
	 * fontWidth 8 the apex is at xpos+3 and the base runs from xpos+1 to xpos+6.
	 */
	public void drawUpWedge(Graphics g, int xpos, int ypos)
	{
		int sawPoint;
		int workXpos = xpos;
		int workYPos = ypos;

		workYPos = workYPos + 2;
		int bottomPoint = ypos + fontHeight - 2;
		// An even width has no centre pixel, so the apex moves one pixel to the left.
		if ((fontWidth&1) == 0)
			sawPoint = xpos + fontWidth/2 - 1;
		else
			sawPoint = xpos + fontWidth/2;
		workXpos++;
		int lineCount = fontWidth - 2;
		for (int i = 0; i < lineCount; i++)
		{
			g.drawLine(sawPoint, workYPos, workXpos++, bottomPoint);
		}
	}

	/**
	 * Like drawUpWedge, but the apex is at the bottom and the base at the top.
	 */
	public void drawDownWedge(Graphics g, int xpos, int ypos)
	{
		int sawPoint;
		int workXpos = xpos;
		int workYPos = ypos;

		int topPoint = workYPos + 2;
		workYPos = ypos + fontHeight - 2;
		if ((fontWidth&1) == 0)
			sawPoint = xpos + fontWidth/2 - 1;
		else
			sawPoint = xpos + fontWidth/2;
		workXpos++;
		int lineCount = fontWidth - 2;
		for (int i =0; i < lineCount; i++)
		{
			g.drawLine(sawPoint, workYPos, workXpos++, topPoint);
		}
	}

	/**
	 * Draws fontWidth-4 vertical strokes moving right from xpos+2, each two pixels longer and
	 * starting one pixel higher. With fontWidth 8 the strokes are 1, 3, 5 and 7 pixels long.
	 */
	public void drawLeftWedge(Graphics g, int xpos, int ypos)
	{
		int startYPoint = ypos + fontHeight / 2;
		int startXPoint = xpos + 2;
		int wdgLength = 1;

		int lineCount = (fontWidth) - 4;
		for (int i = 0; i < lineCount; i++)
		{
			drawVertLine(g, startXPoint, startYPoint, wdgLength);
			startYPoint = startYPoint - 1;
			startXPoint++;
			wdgLength = wdgLength + 2;
		}
	}

	/**
	 * Mirror of drawLeftWedge, with the strokes moving left from the right edge of the cell.
	 */
	public void drawRightWedge(Graphics g, int xpos, int ypos)
	{
		int startYPoint = ypos + fontHeight / 2;
		int startXPoint = xpos + (fontWidth) - 2;
		int wdgLength = 1;

		int lineCount = (fontWidth) - 4;
		for (int i = 0; i < lineCount; i++)
		{
			drawVertLine(g, startXPoint, startYPoint, wdgLength);
			startYPoint = startYPoint - 1;
			startXPoint--;
			wdgLength = wdgLength + 2;
		}
	}

	/**
	 * The pattern is built once for each size and colour pair, then reused from the cache. If the
	 * canvas cannot create an image, nothing is drawn.
	 */
	public void drawTilePattern(Graphics g, int xpos, int ypos, Color background, Color tile)
	{
		int lastx1 = 0;

		Image tilePattern = ImageCacheGetImage(fontWidth, fontHeight, background, tile, TILE_IMAGE);
		if (tilePattern == null)
		{
			tilePattern = imageCanvas.createImage(fontWidth, fontHeight);
			if (tilePattern == null)
				return;
			Graphics tempGraphics = tilePattern.getGraphics();
			tempGraphics.setColor(background);
			tempGraphics.setClip(0, 0, fontWidth, fontHeight);
			tempGraphics.fillRect(0, 0, fontWidth, fontHeight);
			tempGraphics.setColor(tile);
			// Clipping one column short keeps the stripes off the last pixel column.
			tempGraphics.setClip(0, 0, fontWidth-1, fontHeight);
			// Draws 14 diagonals from (1,0) to (0,1), (3,0) to (0,3), and so on up to (27,0) to
			// (0,27), giving stripes every two pixels; the clip trims them to the cell.
			int diagonals = 14;
			int lastx0 = 1;
			int lasty1 = 0;
			int lasty2 = 1;
			for (int i = 0; i < diagonals; i++)
			{
				tempGraphics.drawLine(lastx0, lasty1, lastx1, lasty2);
				lastx0 = lastx0 + 2;
				lasty2 = lasty2 + 2;
			}
			// Adds two single-pixel marks only when fontHeight is 11.
			if (fontHeight == 11)
			{
				tempGraphics.drawLine(fontWidth-1, 0, fontWidth, 0);
				tempGraphics.drawLine(0, fontHeight-1, 0, fontHeight-1);
			}
			ImageCachePutImage(tilePattern, fontWidth, fontHeight, background, tile, TILE_IMAGE);
		}
		g.drawImage(tilePattern, xpos, ypos, background, null);
	}
	/**
	 * These take the centre point: a single horizontal line with a double vertical pair.
	 */
	public void drawDBLVSHUpperLeftCorner(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos-1, ypos, fontWidth/2+1);
		drawVertLine(g, xpos-1, ypos, fontHeight/2);
		drawVertLine(g, xpos+1, ypos, fontHeight/2);
	}

	public void drawDBLVSHUpperRightCorner(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos-fontWidth/2, ypos, fontWidth/2+1);
		drawVertLine(g, xpos-1, ypos, fontHeight/2);
		drawVertLine(g, xpos+1, ypos, fontHeight/2);
	}

	public void drawDBLVSHUpperTBar(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos-fontWidth/2, ypos, fontWidth);
		drawVertLine(g, xpos-1, ypos, fontHeight/2);
		drawVertLine(g, xpos+1, ypos, fontHeight/2);
	}

	public void drawDBLVSHLeftTBar(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos+1, ypos, fontWidth/2-1);
		drawVertLine(g, xpos-1, ypos-fontHeight/2, fontHeight);
		drawVertLine(g, xpos+1, ypos-fontHeight/2, fontHeight);
	}

	/**
	 * Takes the centre point: full-width lower line, an upper line split at the centre, and two
	 * vertical stubs going up.
	 */
	public void drawDBLLowerTBar(Graphics g, int xpos, int ypos)
	{
		drawHorzLine(g, xpos-fontWidth/2, ypos+1, fontWidth);
		drawHorzLine(g, xpos-fontWidth/2, ypos-1, fontWidth/2-1);
		drawHorzLine(g, xpos+1, ypos-1, fontWidth/2-1);
		drawVertLine(g, xpos-1, ypos-fontHeight/2, fontHeight/2-1);
		drawVertLine(g, xpos+1, ypos-fontHeight/2, fontHeight/2-1);
	}
	
	/**
	 * Draws two-pixel dashes on alternating rows at fixed pixel offsets; the clip trims any that
	 * reach past fontWidth, and the old clip is put back afterwards.
	 */
	public void drawFullTile(Graphics g, int xpos, int ypos, Color background, Color tile)
	{
		Shape saveClip = g.getClip();
		g.setClip(xpos, ypos, fontWidth, fontHeight);
		for (int i = ypos; i < ypos + fontHeight; i += 2)
		{
			drawHorzLine(g, xpos + 0, i, 1);
			drawHorzLine(g, xpos + 3, i, 2);
			drawHorzLine(g, xpos + 7, i, 2);
			drawHorzLine(g, xpos + 11, i, 2);
			drawHorzLine(g, xpos + 1, i+1, 2);
			drawHorzLine(g, xpos + 5, i+1, 2);
			drawHorzLine(g, xpos + 9, i+1, 2);
			drawHorzLine(g, xpos + 13, i+1, 2);
		}
		g.setClip(saveClip);
	}
}
