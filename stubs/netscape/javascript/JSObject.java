/*
 * Stand-in for the browser plug-in's bridge to the page's JavaScript. No page holds the applet
 * here, so getWindow always throws and the caller takes its own path.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
	public static JSObject getWindow(Applet aApplet) {
		throw new RuntimeException("No page holds the applet, so there is no JavaScript window");
	}

	public abstract Object call(String aMethodName, Object[] aArgs);
}
