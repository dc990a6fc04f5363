/*
 * Checks basic play on the applet: the title screen after loading, a placed rune and its score,
 * gold squares drawn through GoldFilter, a refused move, discarding into the forge by right click
 * and by button, and a completed row. The grid is indexed [row][column], while Place takes the
 * column first, so Place(5, 3) fills mBoard[3][5]. Direct changes to the board are made while
 * holding the applet's monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends AppletTestCase {
	/**
	 * Overload that starts a game with no parameters and also checks that the applet reached the
	 * playing state.
	 */
	void StartGame() throws Exception {
		StartGame(new String[0]);
		assertEquals(Alchemy.STATE_PLAYING, mApplet.mState);
	}

	@Test
	public void TitleScreenIsUpOnceLoadingEnds() throws Exception {
		// Opening without starting a game leaves the title screen up, with no rune to drag.
		Open(new String[0]);
		assertNull(mApplet.mBoard.mDraggingPiece);
		assertTrue(mApplet.ActiveButtons().contains(mApplet.mTitleNewGameButton));
		// The cursed sun is blended into the board through the memory images
		assertEquals(0xFF8000, FramePixel(Board.mX + 160, 80));
	}

	@Test
	public void PlacedRuneLandsInTheGridAndScores() throws Exception {
		StartGame();
		// A four-way stone already sits at row 3, column 4 when the game starts, so Place(5, 3)
		// lands beside it.
		assertTrue(mApplet.mBoard.mBoard[3][4].mIsFourWay);
		Piece aRune = mApplet.mBoard.mDraggingPiece;
		Place(5, 3);
		// The dragged Piece object itself becomes the grid entry.
		assertSame(aRune, mApplet.mBoard.mBoard[3][5]);
		assertTrue(mApplet.mBoard.mIsGold[3][5]);
		// One neighbour scores 10, halved at skill 1
		assertEquals(5, mApplet.mBoard.mPoints);
		assertTrue(mApplet.mPlayed.contains(Integer.valueOf(4)));
		// mDispPoints is the shown score, which catches up with mPoints over time, so the test
		// waits rather than asserting at once.
		WaitFor(new Condition() {
			public boolean Holds() {
				return mApplet.mBoard.mDispPoints == 5;
			}
		});
	}

	@Test
	public void GoldSquaresShowTheGoldBoard() throws Exception {
		StartGame();
		synchronized (mApplet) {
			mApplet.mBoard.mIsGold[0][0] = true;
			// The square's background is redrawn so the frame shows the gold.
			mApplet.mBoard.RedrawBackground(0, 0);
		}
		// One pixel is taken from resource image 0 and put through GoldFilter; & 0xFFFFFF drops
		// the alpha because FramePixel is compared as plain RGB.
		int aBoard = Res.Grab(mApplet.mRes.mImages[0], 1, 1)[0];
		assertEquals(new GoldFilter().filterRGB(0, 0, aBoard) & 0xFFFFFF, FramePixel(Board.mX + Board.GetColX(0) + 16, Board.GetRowY(0) + 16));
	}

	@Test
	public void RefusedMovePlaysSoundTwoAndPlacesNothing() throws Exception {
		StartGame();
		// Column 0, row 0 touches no rune, so the move is refused.
		Place(0, 0);
		assertNull(mApplet.mBoard.mBoard[0][0]);
		assertEquals(0, mApplet.mBoard.mPoints);
		assertEquals(Integer.valueOf(2), mApplet.mPlayed.lastElement());
	}

	@Test
	public void RightClickAndDiscardButtonMeltRunesInTheForge() throws Exception {
		StartGame();
		MoveTo(2, 2);
		// The mouse is moved onto the square first, then right-clicked there.
		RightClick(Square(2, 2).x, Square(2, 2).y);
		// The melting piece is captured before the next rune replaces it.
		final Piece aMelting = mApplet.mBoard.mDiscardingPiece;
		assertEquals(1, mApplet.mBoard.mSkipCount);
		WaitFor(new Condition() {
			public boolean Holds() {
				return aMelting.mShrinkage > 0;
			}
		});
		// The next rune must be dealt before the discard button is pressed.
		WaitForRune();
		ClickButton(mApplet.mDiscardButton);
		assertEquals(2, mApplet.mBoard.mSkipCount);
		assertTrue(mApplet.mPlayed.contains(Integer.valueOf(6)));
	}

	@Test
	public void CompletedRowClearsAndStaysGold() throws Exception {
		StartGame();
		synchronized (mApplet) {
			// Stones fill row 3 in every column except the last one, which is left open for
			// Place(8, 3).
			for (int c = 0; c < Board.COLS - 1; c++) {
				Piece aStone = new Piece();
				aStone.mIsFourWay = true;
				mApplet.mBoard.PutPiece(aStone, c, 3);
			}
		}
		Place(8, 3);
		assertEquals(Board.STATE_CONVERTING, mApplet.mBoard.mState);
		// One neighbour and a full row: (10 + 100) halved
		assertEquals(55, mApplet.mBoard.mPoints);
		WaitForRune();
		// The cleared row is empty but stays gold.
		for (int c = 0; c < Board.COLS; c++) {
			assertNull(mApplet.mBoard.mBoard[3][c]);
			assertTrue(mApplet.mBoard.mIsGold[3][c]);
		}
	}
}
