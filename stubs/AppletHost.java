/*
 * Stand-in for the browser page that holds the applet. A window of 434x298 holds a new Alchemy
 * and plays the browser's part: applet parameters come from name=value command-line arguments;
 * the code and document base is the classpath root that holds images/ and sounds/; images load
 * through the Toolkit and sounds through Applet.newAudioClip; showDocument prints the address and
 * target (no browser here) and showStatus prints its text. Closing the window stops and destroys
 * the applet and exits.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class AppletHost extends Frame implements AppletStub, AppletContext {
	Applet mApplet;
	Hashtable mParameters = new Hashtable();
	URL mBase;

	public static void main(String[] args) throws Exception {
		final AppletHost aHost = Open(new Alchemy(), args);
		aHost.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				aHost.Close();
				System.exit(0);
			}
		});
	}

	/**
	 * Shows the window first, since the applet's createImage needs a shown window, then calls
	 * init and start.
	 */
	public static AppletHost Open(Applet aApplet, String[] aArgs) throws Exception {
		AppletHost aHost = new AppletHost(aApplet, aArgs);
		aHost.setVisible(true);
		aApplet.init();
		aApplet.start();
		return aHost;
	}

	AppletHost(Applet aApplet, String[] aArgs) throws Exception {
		super("Alchemy");
		for (int i = 0; i < aArgs.length; i++) {
			int aEquals = aArgs[i].indexOf('=');
			if (aEquals > 0)
				mParameters.put(aArgs[i].substring(0, aEquals), aArgs[i].substring(aEquals + 1));
		}
		String aProbe = "images/board.png";
		String aUrl = AppletHost.class.getClassLoader().getResource(aProbe).toString();
		mBase = new URL(aUrl.substring(0, aUrl.length() - aProbe.length()));
		mApplet = aApplet;
		mApplet.setStub(this);
		mApplet.setPreferredSize(new Dimension(434, 298));
		add(mApplet);
		setResizable(false);
		pack();
	}

	public void Close() {
		mApplet.stop();
		mApplet.destroy();
		dispose();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return mBase;
	}

	public URL getCodeBase() {
		return mBase;
	}

	public String getParameter(String aName) {
		return (String) mParameters.get(aName);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int aWidth, int aHeight) {
	}

	public AudioClip getAudioClip(URL aUrl) {
		return Applet.newAudioClip(aUrl);
	}

	public Image getImage(URL aUrl) {
		return Toolkit.getDefaultToolkit().getImage(aUrl);
	}

	public Applet getApplet(String aName) {
		return null;
	}

	public Enumeration getApplets() {
		Vector aApplets = new Vector();
		aApplets.addElement(mApplet);
		return aApplets.elements();
	}

	public void showDocument(URL aUrl) {
		showDocument(aUrl, "_self");
	}

	public void showDocument(URL aUrl, String aTarget) {
		System.out.println("showDocument " + aUrl + " " + aTarget);
	}

	public void showStatus(String aStatus) {
		System.out.println(aStatus);
	}

	public void setStream(String aKey, InputStream aStream) {
	}

	public InputStream getStream(String aKey) {
		return null;
	}

	public Iterator getStreamKeys() {
		return new Vector().iterator();
	}
}
