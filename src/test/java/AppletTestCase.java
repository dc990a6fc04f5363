/*
 * Opens the applet in the host stand-in, as the program runs it, and drives it with mouse events
 * sent through the applet's own event handling. The applet records the sounds it plays.
 */
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.After;

public abstract class AppletTestCase {
	static class RecordingAlchemy extends Alchemy {
		Vector mPlayed = new Vector();

		void PlaySound(int aId) {
			mPlayed.addElement(Integer.valueOf(aId));
			super.PlaySound(aId);
		}
	}

	interface Condition {
		boolean Holds();
	}

	AppletHost mHost;
	RecordingAlchemy mApplet;

	RecordingAlchemy Open(String[] aParameters) throws Exception {
		mApplet = new RecordingAlchemy();
		mHost = AppletHost.Open(mApplet, aParameters);
		WaitFor(new Condition() {
			public boolean Holds() {
				return mApplet.mState == Alchemy.STATE_TITLE && mApplet.mBoard != null;
			}
		});
		return mApplet;
	}

	@After
	public void Close() {
		if (mHost != null)
			mHost.Close();
	}

	static void WaitFor(Condition aCondition) throws InterruptedException {
		long aEnd = System.currentTimeMillis() + 20000;
		while (!aCondition.Holds()) {
			if (System.currentTimeMillis() > aEnd)
				throw new AssertionError("Timed out waiting");
			Thread.sleep(10);
		}
	}

	void Mouse(int aId, int x, int y, int aModifiers) {
		mApplet.dispatchEvent(new MouseEvent(mApplet, aId, System.currentTimeMillis(), aModifiers, x, y, 1, false,
				aModifiers == InputEvent.BUTTON3_DOWN_MASK ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
	}

	void Click(int x, int y) {
		Mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
		Mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK);
		Mouse(MouseEvent.MOUSE_RELEASED, x, y, 0);
	}

	void RightClick(int x, int y) {
		Mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON3_DOWN_MASK);
		Mouse(MouseEvent.MOUSE_RELEASED, x, y, 0);
	}

	void ClickButton(Button aButton) {
		Click(aButton.x + aButton.width / 2, aButton.y + aButton.height / 2);
	}

	/** Where the pointer puts the dragged rune on the square at aCol, aRow. */
	static Point Square(int aCol, int aRow) {
		return new Point(Board.mX + Board.GetColX(aCol) + 22, Board.GetRowY(aRow) + 24);
	}

	/** Moves the dragged rune over a square, as a player does before clicking. */
	void MoveTo(int aCol, int aRow) {
		Point aPoint = Square(aCol, aRow);
		Mouse(MouseEvent.MOUSE_MOVED, aPoint.x, aPoint.y, 0);
		Mouse(MouseEvent.MOUSE_MOVED, aPoint.x, aPoint.y, 0);
	}

	void Place(int aCol, int aRow) {
		MoveTo(aCol, aRow);
		Point aPoint = Square(aCol, aRow);
		Mouse(MouseEvent.MOUSE_PRESSED, aPoint.x, aPoint.y, InputEvent.BUTTON1_DOWN_MASK);
		Mouse(MouseEvent.MOUSE_RELEASED, aPoint.x, aPoint.y, 0);
	}

	void WaitForRune() throws InterruptedException {
		WaitFor(new Condition() {
			public boolean Holds() {
				return mApplet.mBoard.mDraggingPiece != null && mApplet.mBoard.mState == Board.STATE_DRAGGING;
			}
		});
	}

	/** Runs aAction and returns what was printed until aExpected showed. */
	static String PrintedWhile(Runnable aAction, final String aExpected) throws InterruptedException {
		PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true));
		try {
			aAction.run();
			WaitFor(new Condition() {
				public boolean Holds() {
					return aBytes.toString().contains(aExpected);
				}
			});
		} finally {
			System.setOut(aOut);
		}
		return aBytes.toString();
	}

	/** Discards runes until the game ends and its button shows. */
	void DiscardUntilGameOver() throws InterruptedException {
		while (mApplet.mBoard.mState == Board.STATE_DRAGGING) {
			WaitForRune();
			ClickButton(mApplet.mDiscardButton);
		}
		WaitForOtherButton();
	}

	void WaitForOtherButton() throws InterruptedException {
		WaitFor(new Condition() {
			public boolean Holds() {
				return mApplet.mOtherButton != null;
			}
		});
	}

	/** The colour at x, y of a frame composed now. */
	int FramePixel(int x, int y) {
		synchronized (mApplet) {
			mApplet.DrawFrame();
			return Res.Grab(mApplet.mImage, x, y, 1, 1, new int[1])[0] & 0xFFFFFF;
		}
	}

	void StartGame(String[] aParameters) throws Exception {
		Open(aParameters);
		ClickButton(mApplet.mTitleNewGameButton);
		WaitForRune();
	}
}
