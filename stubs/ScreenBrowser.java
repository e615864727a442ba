/*
 * Stand-in for the web browser with its Java plug-in that hosts nwscreen: each window is a Frame
 * holding one nwscreen, its AppletStub and the page window that JSObject.getWindow hands to it.
 * main takes the code base URL and the applet's parameters as name=value.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import netscape.javascript.JSObject;

public class ScreenBrowser
	extends JSObject
	implements AppletStub
{
	URL			codeBase;
	Hashtable		parameters;
	nwscreen		applet;
	Frame			frame;
	boolean			active = false;

	public ScreenBrowser(nwscreen applet, URL codeBase, Hashtable parameters, int width, int height)
	{
		super(applet);
		this.applet = applet;
		this.codeBase = codeBase;
		this.parameters = parameters;
		frame = new Frame((String)parameters.get("serverName"));
		frame.add(applet);
		frame.setSize(width, height);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent evt)
			{
				eval("window.close()");
			}
		});
		applet.setStub(this);
		applet.init();
		frame.setVisible(true);
		active = true;
		applet.start();
	}

	public static void main(String[] args) throws MalformedURLException
	{
		Hashtable parameters = new Hashtable();
		for (int i = 1; i < args.length; i++)
		{
			parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		new ScreenBrowser(new nwscreen(), new URL(args[0]), parameters, 640, 480);
	}

	public Object getMember(String name)
	{
		return null;
	}

	/**
	 * Carries out the two scripts that nwscreen sends: window.open('PATH', 'NAME', 'width=W,height=H')
	 * opens a window W by H for the screen and font size that PATH names
	 * (/ServerScreens/NWSCRAPP/<screen>/FONT/<size>), and window.close() closes this one.
	 */
	public Object eval(String script)
	{
		if (script.startsWith("window.open("))
		{
			String[] quoted = script.split("'");
			String[] path = quoted[1].split("/");
			String[] size = quoted[5].split("[=,]");
			Hashtable opened = (Hashtable)parameters.clone();
			opened.put("screen", path[3]);
			opened.put("fontSize", path[5]);
			new ScreenBrowser(new nwscreen(), codeBase, opened, Integer.parseInt(size[1]), Integer.parseInt(size[3]));
		}
		else if (script.equals("window.close()"))
		{
			active = false;
			applet.stop();
			frame.dispose();
		}
		return null;
	}

	public boolean isActive()
	{
		return active;
	}

	public URL getDocumentBase()
	{
		return codeBase;
	}

	public URL getCodeBase()
	{
		return codeBase;
	}

	public String getParameter(String name)
	{
		return (String)parameters.get(name);
	}

	public AppletContext getAppletContext()
	{
		// No context is given, so calls through getAppletContext meet null; a browser's plug-in
		// hands the applet a working context.
		return null;
	}

	public void appletResize(int width, int height)
	{
	}
}
