/*
 * Checks sponsor ads in the side bar: an ad taken from applet parameters (adMethod=4) that
 * animates and opens its sponsor when clicked, and ads fetched through a local HTTP server that
 * plays the redirect script for adMethod 1 (an ad page) and adMethod 2 (a numbered image). It also
 * checks that a page without an href gives no ad, and that a new ad queued at a set point of the
 * fetch thread is not lost. Serve binds RedirectScript to a free local port under /redir, and
 * RedirectParameter turns that port into the adRedirUrl parameter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SponsorAdTest extends AppletTestCase {
	int AdPixel() {
		// AdBounds is null until an ad is shown, which is why the tests call WaitForAd first.
		Rectangle aAd = mApplet.AdBounds();
		return FramePixel(aAd.x + 10, aAd.y + 10);
	}

	void WaitForAd() throws InterruptedException {
		WaitFor(new Condition() {
			public boolean Holds() {
				return mApplet.AdBounds() != null;
			}
		});
	}

	@Test
	public void AdFromParametersAnimatesInTheSideBarAndOpensItsSponsor() throws Exception {
		Open(new String[] { "adMethod=4", "adImage1=images/sponsor.gif", "adClick1=http://localhost/sponsor" });
		WaitForAd();
		final int aFirst = AdPixel();
		// A change in the pixel is taken as proof that the ad animates.
		WaitFor(new Condition() {
			public boolean Holds() {
				return AdPixel() != aFirst;
			}
		});
		final Rectangle aAd = mApplet.AdBounds();
		String aPrinted = PrintedWhile(new Runnable() {
			public void run() {
				Click(aAd.x + 5, aAd.y + 5);
			}
		}, "_blank");
		assertTrue(aPrinted, aPrinted.contains("showDocument http://localhost/sponsor _blank"));
	}

	/** Plays the ad site's redirect script: an ad page, or the sponsor GIF for any other address. */
	static class RedirectScript implements HttpHandler {
		String mPage;
		/** When set, each image waits for a permit. */
		Semaphore mGate;
		/**
		 * volatile because the handler counts on the server's thread while the test thread polls
		 * the count.
		 */
		volatile int mImages;

		public void handle(HttpExchange aExchange) throws java.io.IOException {
			String aQuery = aExchange.getRequestURI().getQuery();
			byte[] aBody;
			// The script is asked for url=<address>: the ad page's address gets the page, and
			// every other address gets the sponsor GIF from the classpath.
			if (aQuery.startsWith("url=http://127.0.0.1/adpage")) {
				aBody = mPage.getBytes("US-ASCII");
			} else {
				// With a gate set, the image request blocks before it is counted, which lets the
				// race test hold each image back.
				if (mGate != null)
					mGate.acquireUninterruptibly();
				mImages++;
				InputStream aGif = getClass().getClassLoader().getResourceAsStream("images/sponsor.gif");
				aBody = aGif.readAllBytes();
				aGif.close();
			}
			aExchange.sendResponseHeaders(200, aBody.length);
			OutputStream aOut = aExchange.getResponseBody();
			aOut.write(aBody);
			aOut.close();
		}
	}

	static HttpServer Serve(RedirectScript aScript) throws java.io.IOException {
		// Port 0 lets the system choose a free port, and backlog 0 takes the default.
		HttpServer aServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		aServer.createContext("/redir", aScript);
		aServer.start();
		return aServer;
	}

	/** The applet parameter that names the redirect script aServer serves. */
	static String RedirectParameter(HttpServer aServer) {
		// The port is read back after binding, since it was chosen at bind time.
		return "adRedirUrl=http://127.0.0.1:" + aServer.getAddress().getPort() + "/redir";
	}

	@Test
	public void AdPageAndRedirectedImageComeThroughTheRedirectScript() throws Exception {
		RedirectScript aScript = new RedirectScript();
		HttpServer aServer = Serve(aScript);
		String aRedirect = RedirectParameter(aServer);
		try {
			aScript.mPage = "<html><!-- BEGIN AD CONTENT --><a href=\"http://127.0.0.1/click\"><img src=\"http://127.0.0.1/ad.gif\"></a></html>";
			Open(new String[] { "adMethod=1", aRedirect, "adSourceUrl=http://127.0.0.1/adpage" });
			WaitForAd();
			// The href from the page becomes the sponsor address.
			assertEquals("http://127.0.0.1/click", mApplet.mAdFrog.GetSponsorURL());
			assertEquals(88, mApplet.mAdFrog.GetWidth());
			mHost.Close();

			Open(new String[] { "adMethod=2", aRedirect, "adSourceUrl=http://127.0.0.1/image?n=", "adClickBase=http://127.0.0.1/click?n=" });
			WaitForAd();
			// The random number is whatever follows the last encoded '=' (%3D).
			String aNumber = mApplet.mAdFrog.mImageURL.substring(mApplet.mAdFrog.mImageURL.lastIndexOf("%3D") + 3);
			assertTrue(mApplet.mAdFrog.mImageURL.startsWith(aRedirect.substring(11) + "?url=http:%2F%2F127.0.0.1%2Fimage%3Fn%3D"));
			// The click address must carry the same number as the image.
			assertEquals("http://127.0.0.1/click?n=" + aNumber, mApplet.mAdFrog.GetSponsorURL());
			assertNotNull(mApplet.mAdFrog.GetImage());
			mHost.Close();

			// An ad page without HREF gives no ad
			aScript.mPage = "<html><!-- BEGIN AD CONTENT --><img src=\"http://127.0.0.1/ad.gif\"></html>";
			PrintedWhile(new Runnable() {
				public void run() {
					// Open throws checked exceptions, so they are wrapped to fit Runnable.
					try {
						Open(new String[] { "adMethod=1", aRedirect, "adSourceUrl=http://127.0.0.1/adpage" });
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}, "Failed to get ad!!");
			assertFalse(mApplet.mAdFrog.AdReady());
			assertEquals(null, mApplet.AdBounds());
		} finally {
			aServer.stop(0);
		}
	}

	/**
	 * Finds a thread in the BLOCKED state whose top frame is AdFrog.run; since the test holds
	 * aFrog's monitor, this is taken as the fetch thread waiting to enter it.
	 */
	static boolean AdThreadBlocked() {
		Map aStacks = Thread.getAllStackTraces();
		for (Object aThread : aStacks.keySet()) {
			StackTraceElement[] aStack = (StackTraceElement[]) aStacks.get(aThread);
			if (((Thread) aThread).getState() == Thread.State.BLOCKED && aStack.length > 0
					&& aStack[0].getClassName().equals("AdFrog") && aStack[0].getMethodName().equals("run"))
				return true;
		}
		return false;
	}

	/** A new ad asked for just as the fetch thread is done with the last one, before it waits. */
	@Test
	public void AdAskedForAsTheLastOneLoadsStillComes() throws Exception {
		final RedirectScript aScript = new RedirectScript();
		// With no permits, the first image request blocks at the gate.
		aScript.mGate = new Semaphore(0);
		aScript.mPage = "<html><a href=\"http://127.0.0.1/click\"><img src=\"http://127.0.0.1/ad.gif\"></a></html>";
		HttpServer aServer = Serve(aScript);
		try {
			Open(new String[] { "adMethod=1", RedirectParameter(aServer), "adSourceUrl=http://127.0.0.1/adpage" });
			// A queued thread on the gate means the first image has been asked for.
			WaitFor(new Condition() {
				public boolean Holds() {
					return aScript.mGate.hasQueuedThreads();
				}
			});
			AdFrog aFrog = mApplet.mAdFrog;
			// Holding the frog's monitor keeps the fetch thread out of its synchronized part while
			// the ad is queued.
			synchronized (aFrog) {
				// The first image is released, so its fetch can finish and run into the held
				// monitor.
				aScript.mGate.release();
				WaitFor(new Condition() {
					public boolean Holds() {
						return AdThreadBlocked();
					}
				});
				// The new ad is queued while the fetch thread is blocked, after it is done with
				// the last ad but before it waits.
				aFrog.QueueNewAd();
				aScript.mGate.release();
			}
			// The test passes only if the queued ad's image is fetched as a second request.
			WaitFor(new Condition() {
				public boolean Holds() {
					return aScript.mImages == 2;
				}
			});
		} finally {
			aServer.stop(0);
		}
	}
}
