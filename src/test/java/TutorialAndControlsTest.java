/*
 * Walks the tutorial from its first step to a real game, checks that a help box holds back board
 * clicks until its OK button closes it, and checks the confirm box that the controls raise while a
 * game runs. Step waits until the tutorial reaches a given number and is ready for input, meaning
 * either a Next button is shown or a rune is waiting to be placed; Next waits for that and then
 * clicks the next button's spot. Press clicks the active button with a given id, or fails the
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialAndControlsTest extends AppletTestCase {
	void Step(final int aStep) throws InterruptedException {
		WaitFor(new Condition() {
			public boolean Holds() {
				// Both parts are needed: the number can change before the step is ready to take a
				// click or a placement.
				return mApplet.mBoard.mTutorialNum == aStep && (mApplet.mBoard.mHasNextButton || mApplet.mBoard.mDraggingPiece != null);
			}
		});
	}

	void Next(int aStep) throws InterruptedException {
		Step(aStep);
		// Clicks 57, 21 into the area at Board.mX + 194, y 234, where the test expects the next
		// button.
		Click(Board.mX + 194 + 57, 234 + 21);
	}

	void Press(int aId) {
		// ActiveButtons is read afresh on each pass.
		for (int i = 0; i < mApplet.ActiveButtons().size(); i++) {
			Button aButton = (Button) mApplet.ActiveButtons().elementAt(i);
			if (aButton.mId == aId) {
				ClickButton(aButton);
				return;
			}
		}
		// An AssertionError fails the test and names the missing id.
		throw new AssertionError("No button " + aId);
	}

	@Test
	public void TutorialRunsFromItsFirstStepToAGameAtTheChosenSkill() throws Exception {
		Open(new String[0]);
		// BUTTON_SKILL + n picks skill n, as the check of skill 3 further on shows.
		Press(Alchemy.BUTTON_SKILL + 2);
		Press(Alchemy.BUTTON_TITLE_TUTORIAL);
		// The tutorial itself runs at skill 0, whatever skill was picked.
		assertEquals(0, mApplet.mSkillLevel);
		Step(Board.TUTORIAL_FIRST_PIECE);
		Place(5, 5);
		Next(Board.TUTORIAL_FIRST_PIECE_DONE);
		// Pairs of column, row.
		int[][] aSquares = { { 6, 5 }, { 5, 4 }, { 3, 5 }, { 2, 5 } };
		for (int i = 0; i < aSquares.length; i++) {
			Step(Board.TUTORIAL_MORE_PIECES);
			Place(aSquares[i][0], aSquares[i][1]);
		}
		Next(Board.TUTORIAL_MORE_PIECES_DONE);
		Step(Board.TUTORIAL_CLEAR_ROW);
		Place(8, 5);
		Next(Board.TUTORIAL_CLEAR_ROW_DONE);
		Step(Board.TUTORIAL_USE_FORGE);
		// The right-click melts the rune at the forge step.
		RightClick(Square(4, 4).x, Square(4, 4).y);
		Step(Board.TUTORIAL_COOL_FORGE);
		Place(5, 6);
		Next(Board.TUTORIAL_FORGE_DONE);
		Step(Board.TUTORIAL_BIG_MATCH);
		Place(4, 6);
		Next(Board.TUTORIAL_BIG_MATCH_DONE);
		Step(Board.TUTORIAL_FOURWAY);
		Place(4, 7);
		Step(Board.TUTORIAL_BOMB);
		Place(2, 4);
		// The bomb leaves row 4, column 2 empty.
		assertNull(mApplet.mBoard.mBoard[4][2]);
		Next(Board.TUTORIAL_BOMB_DONE);
		WaitForOtherButton();
		assertNull(mApplet.mBoxLines);
		assertEquals(Alchemy.BUTTON_START_PLAYING, mApplet.mOtherButton.mId);
		ClickButton(mApplet.mOtherButton);
		// Once playing starts, the skill picked before the tutorial applies.
		assertEquals(2, mApplet.mSkillLevel);
		assertEquals(false, mApplet.mBoard.mInTutorial);
		WaitForRune();
	}

	@Test
	public void HelpBoxHoldsBoardClicksUntilItsButtonClosesIt() throws Exception {
		Open(new String[0]);
		Press(Alchemy.BUTTON_TITLE_TUTORIAL);
		Step(Board.TUTORIAL_FIRST_PIECE);
		// A placement at 1, 1 on the first step is not accepted; it opens a box titled string 37,
		// and its two lines are string 39 split at the newline.
		Place(1, 1);
		assertEquals(mApplet.mStrings.mStrings[37], mApplet.mBoxTitle);
		assertEquals(mApplet.mStrings.mStrings[39], mApplet.mBoxLines[0] + "\n" + mApplet.mBoxLines[1]);
		Place(5, 5);
		// While the box is open the placement is held back, and the grid stays empty.
		assertNull(mApplet.mBoard.mBoard[5][5]);
		Press(Alchemy.BUTTON_BOX_OK);
		assertNull(mApplet.mBoxLines);
		Place(5, 5);
		assertNotNull(mApplet.mBoard.mBoard[5][5]);
		// Discarding is only for the forge step
		Next(Board.TUTORIAL_FIRST_PIECE_DONE);
		Step(Board.TUTORIAL_MORE_PIECES);
		// A right-click before the forge step only opens the box titled string 35 and counts no
		// discard.
		RightClick(Square(0, 0).x, Square(0, 0).y);
		assertEquals(mApplet.mStrings.mStrings[35], mApplet.mBoxTitle);
		assertEquals(0, mApplet.mBoard.mSkipCount);
	}

	@Test
	public void ControlsAskWhileAGameRunsNoKeepsItYesActs() throws Exception {
		StartGame(new String[0]);
		Place(5, 3);
		Board aBoard = mApplet.mBoard;
		// Pairs of a button id and the index of the box title that button is expected to show.
		int[][] aControls = { { Alchemy.BUTTON_NEW_GAME, 5 }, { Alchemy.BUTTON_SKILL + 3, 7 }, { Alchemy.BUTTON_TUTORIAL, 3 },
				{ Alchemy.BUTTON_QUIT, 9 } };
		for (int i = 0; i < aControls.length; i++) {
			Press(aControls[i][0]);
			assertEquals(mApplet.mStrings.mStrings[aControls[i][1]], mApplet.mBoxTitle);
			Press(Alchemy.BUTTON_NO);
			assertNull(mApplet.mBoxLines);
			assertSame(aBoard, mApplet.mBoard);
			// No keeps the same board, score and skill; the chosen skill stays at 1.
			assertEquals(5, mApplet.mBoard.mPoints);
			assertEquals(1, mApplet.mChosenSkill);
		}
		Press(Alchemy.BUTTON_NEW_GAME);
		Press(Alchemy.BUTTON_YES);
		assertTrue(aBoard != mApplet.mBoard);
		assertEquals(0, mApplet.mBoard.mPoints);
		WaitForRune();
		Place(5, 3);
		Press(Alchemy.BUTTON_SKILL + 3);
		// Yes on skill 3 starts a new game at that skill with the score back at 0.
		Press(Alchemy.BUTTON_YES);
		assertEquals(3, mApplet.mSkillLevel);
		assertEquals(0, mApplet.mBoard.mPoints);
		WaitForRune();
		Place(5, 3);
		Press(Alchemy.BUTTON_TUTORIAL);
		Press(Alchemy.BUTTON_YES);
		// Yes on the tutorial switches to skill 0 and tutorial mode.
		assertEquals(0, mApplet.mSkillLevel);
		assertTrue(mApplet.mBoard.mInTutorial);
		Step(Board.TUTORIAL_FIRST_PIECE);
		Press(Alchemy.BUTTON_QUIT);
		Press(Alchemy.BUTTON_YES);
		// Yes on quit leads to the promo.
		assertEquals(Alchemy.STATE_PROMO, mApplet.mState);
		WaitFor(new Condition() {
			public boolean Holds() {
				return mApplet.mWinAlchAd.mState == WinAlchAd.STATE_DONE;
			}
		});
		Click(WinAlchAd.RET_RECT.x + 100, WinAlchAd.RET_RECT.y + 10);
		WaitFor(new Condition() {
			public boolean Holds() {
				return mApplet.mState == Alchemy.STATE_TITLE;
			}
		});
		// With no game running a control acts at once
		Press(Alchemy.BUTTON_SKILL + 1);
		assertNull(mApplet.mBoxLines);
		assertEquals(1, mApplet.mChosenSkill);
		assertEquals(Alchemy.STATE_TITLE, mApplet.mState);
	}
}
