/*
 * Checks how a board ends, through the applet's fields: discarding until game over, the game-over
 * button and high score that the doScore parameter decides, the signed score address that the
 * upload button opens, and a fully gold board that leads on to the next board. Each test starts a
 * game with the AppletTestCase helpers, places one rune at column 5, row 3, and then asserts on
 * mApplet and mApplet.mBoard. Grid fields that the tests write directly are changed while holding
 * the applet's monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.junit.Test;

public class EndOfBoardTest extends AppletTestCase {
	@Test
	public void FourthDiscardEndsTheGameAndPlayAgainStartsAfresh() throws Exception {
		StartGame(new String[0]);
		Place(5, 3);
		DiscardUntilGameOver();
		assertEquals(Board.STATE_GAME_OVER, mApplet.mBoard.mState);
		// mPlayed records the sound numbers that were played, and number 8 must be among them once
		// the game is over.
		assertTrue(mApplet.mPlayed.contains(Integer.valueOf(8)));
		assertEquals(Alchemy.BUTTON_PLAY_AGAIN, mApplet.mOtherButton.mId);
		// The old board is kept so the test can check that Play Again built a new Board object
		// rather than resetting the old one.
		Board aOld = mApplet.mBoard;
		ClickButton(mApplet.mOtherButton);
		assertNotSame(aOld, mApplet.mBoard);
		assertNull(mApplet.mOtherButton);
		assertEquals(0, mApplet.mBoard.mPoints);
		WaitForRune();
	}

	@Test
	public void DoScoreDecidesTheGameOverButtonAndHighScore() throws Exception {
		// Indexed by doScore: 0 and 2 expect Play Again, and only 1 expects the upload button.
		int[] aButtons = { Alchemy.BUTTON_PLAY_AGAIN, Alchemy.BUTTON_UPLOAD, Alchemy.BUTTON_PLAY_AGAIN };
		for (int aDoScore = 0; aDoScore <= 2; aDoScore++) {
			StartGame(new String[] { "doScore=" + aDoScore });
			// -1 means no high score yet, so a newly opened applet starts without one.
			assertEquals(-1, mApplet.mHighScore);
			Place(5, 3);
			DiscardUntilGameOver();
			assertEquals(aButtons[aDoScore], mApplet.mOtherButton.mId);
			// The single placement scores 5, and this becomes the high score.
			assertEquals(5, mApplet.mHighScore);
			// The last pass, with doScore=2, stays open so its Play Again button can be clicked
			// below.
			if (aDoScore < 2)
				mHost.Close();
		}
		// A later, lower score leaves the high score as it was
		ClickButton(mApplet.mOtherButton);
		WaitForRune();
		DiscardUntilGameOver();
		assertEquals(5, mApplet.mHighScore);
	}

	@Test
	public void UploadOpensTheSignedScoreUrl() throws Exception {
		StartGame(new String[] { "doScore=1" });
		Place(5, 3);
		DiscardUntilGameOver();
		// The host stub prints each showDocument call as "showDocument <address> <target>", so the
		// click's output holds the address that opens.
		String aPrinted = PrintedWhile(new Runnable() {
			public void run() {
				ClickButton(mApplet.mOtherButton);
			}
		}, "_blank");
		// After an upload the button turns into Play Again.
		assertEquals(Alchemy.BUTTON_PLAY_AGAIN, mApplet.mOtherButton.mId);
		String aLine = aPrinted.substring(aPrinted.indexOf("showDocument "));
		String aPrefix = "showDocument " + mApplet.getDocumentBase() + "?game=ALCH&score=5&time=";
		assertTrue(aLine, aLine.startsWith(aPrefix));
		// The address lies between "showDocument " and the " _blank" target.
		String aUrl = aLine.substring("showDocument ".length(), aLine.indexOf(" _blank"));
		// The signed part runs from '?' up to, but not including, "&ds=".
		String aQuery = aUrl.substring(aUrl.indexOf('?'), aUrl.indexOf("&ds="));
		// The time has the form h:mm:ss, then %20, then AM or PM; the date has the form m/d/yy,
		// followed by a numeric rnd.
		assertTrue(aQuery, aQuery.matches("\\?game=ALCH&score=5&time=\\d+:\\d\\d:\\d\\d%20[AP]M&date=\\d+/\\d+/\\d\\d&rnd=\\d+"));
		// The signature is the MD5 of the query with %20 turned back into a space, followed by a
		// fixed suffix, as US-ASCII bytes.
		byte[] aDigest = MessageDigest.getInstance("MD5").digest((aQuery.replace("%20", " ") + "SCORE_SALT_PLACEHOLDER").getBytes("US-ASCII"));
		String aHex = "";
		for (int i = 0; i < aDigest.length; i++)
			aHex += String.format("%02x", Integer.valueOf(aDigest[i] & 0xFF));
		assertEquals(aHex, aUrl.substring(aUrl.indexOf("&ds=") + 4));
	}

	@Test
	public void GoldBoardClearsAndGoesOnToTheNextBoard() throws Exception {
		StartGame(new String[0]);
		synchronized (mApplet) {
			for (int r = 0; r < Board.ROWS; r++)
				for (int c = 0; c < Board.COLS; c++)
					mApplet.mBoard.mIsGold[r][c] = !(r == 3 && c == 5);
		}
		Place(5, 3);
		// The board bonus of 1000 and the rune's 10, halved at skill 1
		assertEquals(505, mApplet.mBoard.mPoints);
		WaitForOtherButton();
		assertEquals(Board.STATE_BOARD_COMPLETED, mApplet.mBoard.mState);
		assertEquals(Alchemy.BUTTON_NEXT_BOARD, mApplet.mOtherButton.mId);
		// Sound 9 must have played when the board was completed.
		assertTrue(mApplet.mPlayed.contains(Integer.valueOf(9)));
		ClickButton(mApplet.mOtherButton);
		assertNull(mApplet.mOtherButton);
		WaitForRune();
		assertEquals(1, mApplet.mBoard.mBoardsCleared);
		// The next board deals from one more rune shape
		assertEquals(9, mApplet.mBoard.mNumIcons);
		// Sound 11 must have played when the new board started.
		assertTrue(mApplet.mPlayed.contains(Integer.valueOf(11)));
		// The next board starts with no gold squares.
		for (int r = 0; r < Board.ROWS; r++)
			for (int c = 0; c < Board.COLS; c++)
				assertFalse(mApplet.mBoard.mIsGold[r][c]);
		assertTrue(mApplet.mBoard.mDraggingPiece.mIsFourWay);
	}
}
