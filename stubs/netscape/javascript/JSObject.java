/*
 * Stand-in for the browser plug-in's LiveConnect class, which no registry serves: only what
 * nwscreen calls. Each page window that a browser stand-in makes for an applet registers itself
 * here, and getWindow hands it to that applet.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Hashtable;

public abstract class JSObject
{
	static Hashtable windows = new Hashtable();

	protected JSObject(Applet applet)
	{
		windows.put(applet, this);
	}

	public static JSObject getWindow(Applet applet)
	{
		// An applet never registered gives null here, where the plug-in throws JSException.
		return (JSObject)windows.get(applet);
	}

	public abstract Object getMember(String name);

	public abstract Object eval(String script);
}
