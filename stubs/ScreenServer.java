/*
 * Stand-in for the file server's console screen service that nwscreen polls: serves on 127.0.0.1
 * at the port given on the command line the requests under /ServerScreens/NWSCRAPP/<screen>/ for
 * two text screens, one graphical screen, the screen list and the emergency console.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class ScreenServer
	implements HttpHandler
{
	static final int SCREEN_ROWS = 25;
	static final int SCREEN_COLS = 80;
	static final int GUI_SCREEN = 2;
	static final int LIST_SCREEN = 3;
	static final int EMERGENCY_SCREEN = 4;

	String[]	screenNames = {"System Console", "Logger Screen", "Server GUI", "Current Screens", "Emergency Console"};
	// Three slots a cell: flag, attribute and character; null for the graphical screen.
	char[][]	screenCells = new char[screenNames.length][];
	int[]		cursorRow = new int[screenNames.length];
	int[]		cursorCol = new int[screenNames.length];
	int		activeScreen = 0;
	int		timeSignature = 1;
	boolean		titleBar = false;

	public ScreenServer()
	{
		for (int i = 0; i < screenNames.length; i++)
		{
			if (i != GUI_SCREEN)
			{
				screenCells[i] = new char[SCREEN_ROWS * SCREEN_COLS * 3];
				ClearRows(i, 0, SCREEN_ROWS);
			}
		}
		PutText(0, 0, 0, 0x0E, "SERVER1 console, " + SCREEN_COLS + " by " + SCREEN_ROWS);
		PutText(0, 2, 0, 0x07, "SERVER1:");
		cursorRow[0] = 2;
		cursorCol[0] = 8;
		PutText(1, 0, 0, 0x0A, "Logger Screen: server started");
		PutText(1, 1, 0, 0x0C, "Warning: volume SYS is almost full");
		String[] lines = new String[screenNames.length];
		for (int i = 0; i < screenNames.length; i++)
		{
			lines[i] = (i + 1) + ". " + screenNames[i];
		}
		PutBox(LIST_SCREEN, 2, 10, 40, 0x1F, lines, "\u00c9\u00cd\u00bb\u00ba \u00ba\u00c8\u00cd\u00bc");
		PutBox(EMERGENCY_SCREEN, 2, 10, 50, 0x4F, new String[] {"Emergency Console", "The server is waiting for a command."}, "\u00da\u00c4\u00bf\u00b3 \u00b3\u00c0\u00c4\u00d9");
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/ServerScreens/NWSCRAPP/", new ScreenServer());
		server.start();
	}

	void PutCell(int screen, int row, int col, int flag, int attr, int ch)
	{
		int offset = (row * SCREEN_COLS + col) * 3;
		screenCells[screen][offset] = (char)flag;
		screenCells[screen][offset + 1] = (char)attr;
		screenCells[screen][offset + 2] = (char)ch;
	}

	void PutText(int screen, int row, int col, int attr, String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			PutCell(screen, row, col + i, 0, attr, text.charAt(i));
		}
	}

	/**
	 * Writes the lines inside a box of the given width drawn with line-drawing codes: edges holds
	 * the left, middle and right codes of the top row, the inner rows and the bottom row.
	 */
	void PutBox(int screen, int row, int col, int width, int attr, String[] lines, String edges)
	{
		for (int i = 0; i <= lines.length + 1; i++)
		{
			int kind = (i == 0) ? 0 : (i == lines.length + 1) ? 6 : 3;
			for (int j = 0; j < width; j++)
			{
				PutCell(screen, row + i, col + j, 0x10, attr, edges.charAt(kind + ((j == 0) ? 0 : (j == width - 1) ? 2 : 1)));
			}
			if (kind == 3)
				PutText(screen, row + i, col + 2, attr, lines[i - 1]);
		}
	}

	void ClearRows(int screen, int row, int count)
	{
		for (int i = row * SCREEN_COLS; i < (row + count) * SCREEN_COLS; i++)
		{
			PutCell(screen, i / SCREEN_COLS, i % SCREEN_COLS, 0, 0x07, ' ');
		}
	}

	void NewLine(int screen)
	{
		cursorCol[screen] = 0;
		if (cursorRow[screen] < SCREEN_ROWS - 1)
		{
			cursorRow[screen]++;
			return;
		}
		System.arraycopy(screenCells[screen], SCREEN_COLS * 3, screenCells[screen], 0, (SCREEN_ROWS - 1) * SCREEN_COLS * 3);
		ClearRows(screen, SCREEN_ROWS - 1, 1);
	}

	/**
	 * Applies the %xx groups that nwscreen's key handlers write: 01 and a key code, 02 and a
	 * function key number, 04 for '/', 09 for Tab, or a character; each followed by its modifier.
	 */
	void Input(String keys)
	{
		int screen = activeScreen;
		String[] groups = keys.substring(1).split("%");

		if (screenCells[screen] == null)
			return;
		for (int i = 0; i < groups.length; i += 2)
		{
			int key = Integer.parseInt(groups[i], 16);
			if (key == 0x01 || key == 0x02)
			{
				i++;
				if (key == 0x01)
					SpecialKey(screen, Integer.parseInt(groups[i], 16));
			}
			else if (key != 0x09)
			{
				if (key == 0x04)
					key = '/';
				PutCell(screen, cursorRow[screen], cursorCol[screen], (key > 0xFF) ? 0x02 : 0, 0x07, key);
				if (++cursorCol[screen] == SCREEN_COLS)
					NewLine(screen);
			}
		}
	}

	void SpecialKey(int screen, int code)
	{
		switch (code)
		{
		case 0x02:	// Enter
			NewLine(screen);
			break;
		case 0x04:	// Backspace
			if (cursorCol[screen] > 0)
				PutCell(screen, cursorRow[screen], --cursorCol[screen], 0, 0x07, ' ');
			break;
		case 0x07:	// Up
			cursorRow[screen] = Math.max(cursorRow[screen] - 1, 0);
			break;
		case 0x08:	// Down
			cursorRow[screen] = Math.min(cursorRow[screen] + 1, SCREEN_ROWS - 1);
			break;
		case 0x09:	// Right
			cursorCol[screen] = Math.min(cursorCol[screen] + 1, SCREEN_COLS - 1);
			break;
		case 0x0A:	// Left
			cursorCol[screen] = Math.max(cursorCol[screen] - 1, 0);
			break;
		case 0x0B:	// Home
			cursorCol[screen] = 0;
			break;
		case 0x0C:	// End: just past the last character on the line
			for (cursorCol[screen] = SCREEN_COLS - 1; cursorCol[screen] > 0; cursorCol[screen]--)
			{
				if (screenCells[screen][((cursorRow[screen] * SCREEN_COLS) + cursorCol[screen] - 1) * 3 + 2] != ' ')
					break;
			}
			break;
		}
	}

	/**
	 * The active screen as handle/signature/cursorRow/cursorColumn/ and its cells, one byte a
	 * value; a flag of 0x02 adds the high byte of the character; a graphical screen is handle/0/.
	 */
	String ScreenText()
	{
		StringBuffer reply = new StringBuffer().append(activeScreen + 1).append('/');
		char[] cells = screenCells[activeScreen];

		if (cells == null)
			return reply.append("0/").toString();
		reply.append(timeSignature).append('/').append(cursorRow[activeScreen]).append('/').append(cursorCol[activeScreen]).append('/');
		String title = screenNames[activeScreen];
		int titleCol = (SCREEN_COLS - title.length()) / 2;
		for (int i = 0; i < SCREEN_ROWS * SCREEN_COLS; i++)
		{
			if (titleBar && i < SCREEN_COLS)
			{
				reply.append((char)0).append((char)0x70).append((i >= titleCol && i < titleCol + title.length()) ? title.charAt(i - titleCol) : ' ');
				continue;
			}
			reply.append(cells[i * 3]).append(cells[i * 3 + 1]).append((char)(cells[i * 3 + 2] & 0xFF));
			if (cells[i * 3] == 0x02)
				reply.append((char)(cells[i * 3 + 2] >> 8));
		}
		return reply.toString();
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getRawPath();
		// The part after /ServerScreens/NWSCRAPP/<screen>/
		String request = path.substring(path.indexOf('/', 24) + 1);
		String reply = "";

		if (request.startsWith("TEXTSCR"))
			reply = ScreenText();
		else
		{
			System.out.println(path);
			if (request.startsWith("INPUT/"))
				Input(request.substring(6));
			else if (request.equals("PREV/"))
				activeScreen = (activeScreen + screenNames.length - 1) % screenNames.length;
			else if (request.equals("NEXT/"))
				activeScreen = (activeScreen + 1) % screenNames.length;
			else if (request.equals("CTRLESC/"))
				activeScreen = LIST_SCREEN;
			else if (request.equals("TITLE/"))
				titleBar = !titleBar;
			else if (request.equals("CTRLALTESC/"))
				activeScreen = EMERGENCY_SCREEN;
			timeSignature++;
		}
		byte[] body = reply.getBytes("ISO-8859-1");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
