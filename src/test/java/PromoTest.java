/*
 * Runs the quit flow twice, once with an adUrl parameter and once without one. Each pass quits
 * through the confirm box, waits for the promo to finish, checks which address the download area
 * opens, and returns to the title through the return area. The applet is then closed so the next
 * pass opens a fresh one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PromoTest extends AppletTestCase {
	@Test
	public void QuitShowsThePromoWhoseButtonsDownloadAndReturn() throws Exception {
		String[][] aParameters = { { "adUrl=http://localhost/download" }, {} };
		// The expected addresses match aParameters by index: the adUrl value, or the fixed address
		// used when adUrl is absent.
		String[] aOpened = { "http://localhost/download", "http://www.gamemaker.example/alchemy.php" };
		for (int i = 0; i < aParameters.length; i++) {
			StartGame(aParameters[i]);
			// Quit is the last side-bar button, and the box's first button confirms it.
			ClickButton((Button) mApplet.mSideBarButtons.lastElement());
			ClickButton(mApplet.mBoxButtons[0]);
			assertEquals(Alchemy.STATE_PROMO, mApplet.mState);
			// Clicks are made only after the promo's state reaches STATE_DONE.
			WaitFor(new Condition() {
				public boolean Holds() {
					return mApplet.mWinAlchAd.mState == WinAlchAd.STATE_DONE;
				}
			});
			String aPrinted = PrintedWhile(new Runnable() {
				public void run() {
					Click(WinAlchAd.DL_RECT.x + 100, WinAlchAd.DL_RECT.y + 10);
				}
			}, "_blank");
			assertTrue(aPrinted, aPrinted.contains("showDocument " + aOpened[i] + " _blank"));
			assertEquals(Alchemy.STATE_PROMO, mApplet.mState);
			Click(WinAlchAd.RET_RECT.x + 100, WinAlchAd.RET_RECT.y + 10);
			WaitFor(new Condition() {
				public boolean Holds() {
					return mApplet.mState == Alchemy.STATE_TITLE;
				}
			});
			ClickButton(mApplet.mTitleNewGameButton);
			WaitForRune();
			mHost.Close();
		}
	}
}
