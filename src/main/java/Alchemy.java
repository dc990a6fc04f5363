/*
 * The applet: loads the resources while the loading text shows, then runs the title screen and
 * the game. A fixed-rate thread updates the board and composes each frame into the back buffer
 * mImage, which is then drawn to the screen. The sidebar (x 0 to 103) holds the score, the
 * controls and the forge; the board lies to its right.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.util.Random;
import java.util.Vector;

public class Alchemy extends Applet implements Runnable {
	static final int STATE_TITLE = 0;
	static final int STATE_LOADING = 1;
	static final int STATE_PLAYING = 2;

	static final int WIDTH = 434;
	static final int HEIGHT = 298;
	static final int SIDEBAR_WIDTH = 104;
	static final int UPDATE_MS = 20;

	static final int BUTTON_DISCARD = 1;
	static final int BUTTON_TITLE_NEW_GAME = 10;
	static final int BUTTON_PLAY_AGAIN = 30;
	static final int BUTTON_UPLOAD = 31;
	static final int BUTTON_NEXT_BOARD = 32;

	/** Clip names by sound id; ids 0 and 5 have none. */
	static final String[] SOUND_NAMES = { null, "click", "refuse", "skull", "place", null, "discard", "lines",
			"gameover", "cleared", "forgehot", "nextboard" };

	static final int FORGE_X = 16;
	static final int FORGE_Y = 186;

	Strings mStrings;
	Res mRes;
	Random mStartRandom;
	Board mBoard;
	Thread mThread;
	AudioClip[] mSounds;

	Image mImage;
	boolean mBoardDirty;
	boolean mSideBarDirty;

	int mState = STATE_LOADING;
	int mSkillLevel = 1;
	boolean mShaking;
	int mShakeAmount;
	int mShakeFrames;
	int doScore;
	int mHighScore = -1;
	Button mOtherButton;
	int mTotalMoveCount;

	Button mDiscardButton;
	Button mTitleNewGameButton;
	Button mPressedButton;

	Font mTextFont = new Font("SansSerif", Font.BOLD, 12);
	Font mTitleFont = new Font("SansSerif", Font.BOLD, 18);
	Font mScoreFont = new Font("SansSerif", Font.BOLD, 16);

	public void init() {
		System.out.println("Alchemy build " + BuildInfo.BUILD_NUM + ", " + BuildInfo.BUILD_DATE);
		mStrings = new Strings();
		mStartRandom = new Random();
		mImage = createImage(WIDTH, HEIGHT);
		mRes = new Res(this);
		String aDoScore = getParameter("doScore");
		if (aDoScore != null)
			doScore = Integer.parseInt(aDoScore);
		DrawFrame();
	}

	public void start() {
		mThread = new Thread(this);
		mThread.start();
	}

	public void stop() {
		mThread = null;
	}

	public void run() {
		if (mState == STATE_LOADING) {
			if (!mRes.Load())
				return;
			mSounds = new AudioClip[SOUND_NAMES.length];
			for (int i = 0; i < SOUND_NAMES.length; i++)
				if (SOUND_NAMES[i] != null)
					mSounds[i] = getAudioClip(getCodeBase(), "sounds/" + SOUND_NAMES[i] + ".wav");
			synchronized (this) {
				mDiscardButton = new Button(BUTTON_DISCARD, 8, 152, 88, 20, mRes.mImages[2]);
				mTitleNewGameButton = new Button(BUTTON_TITLE_NEW_GAME, Board.mX + 65, 190, 200, 24, mRes.mImages[2]);
				Button[] aButtons = { mDiscardButton, mTitleNewGameButton };
				for (int i = 0; i < aButtons.length; i++)
					aButtons[i].mOverImage = mRes.mImages[4];
				ShowTitle();
			}
		}
		while (mThread == Thread.currentThread()) {
			long aStart = System.currentTimeMillis();
			synchronized (this) {
				UpdateFrame();
			}
			try {
				Thread.sleep(Math.max(1, UPDATE_MS - (System.currentTimeMillis() - aStart)));
			} catch (InterruptedException e) {
			}
		}
	}

	void UpdateFrame() {
		mBoard.Update();
		if (mShakeFrames > 0) {
			--mShakeFrames;
			mShaking = mShakeFrames > 0;
			mBoardDirty = true;
		}
		if (mBoardDirty || mSideBarDirty) {
			mBoardDirty = false;
			mSideBarDirty = false;
			DrawFrame();
		}
	}

	void ShowTitle() {
		mState = STATE_TITLE;
		mOtherButton = null;
		mBoard = new Board(this);
		mBoardDirty = true;
	}

	void NewGame() {
		mState = STATE_PLAYING;
		mOtherButton = null;
		mBoard = new Board(this);
		mBoardDirty = true;
	}

	void PlaySound(int aId) {
		if (mSounds != null && mSounds[aId] != null)
			mSounds[aId].play();
	}

	void ShakeBoard(int aAmount, int aFrames) {
		mShakeAmount = aAmount;
		mShakeFrames = aFrames;
		mShaking = true;
	}

	void GiveHelp(String aTitle, String aText, String aButton) {
	}

	void TutorialOver() {
	}

	/**
	 * Board's runes have shrunk: the final score may raise the high score, and the button under
	 * Board's text plays again, or with doScore 1 first offers the upload.
	 */
	void GameOver() {
		if (mBoard.mPoints > mHighScore)
			mHighScore = mBoard.mPoints;
		mOtherButton = NewOverlayButton(doScore == 1 ? BUTTON_UPLOAD : BUTTON_PLAY_AGAIN);
	}

	void BoardCompleted() {
		mOtherButton = NewOverlayButton(BUTTON_NEXT_BOARD);
	}

	/** The button under Board's end-of-board and game-over text. */
	Button NewOverlayButton(int aId) {
		Button aButton = new Button(aId, Board.mX + 65, 244, 200, 24, mRes.mImages[2]);
		aButton.mOverImage = mRes.mImages[4];
		mBoardDirty = true;
		return aButton;
	}

	MemoryImageContext GetMemoryImageContext(Image aImage, int x, int y, int w, int h) {
		MemoryImageContext aContext = GetMemoryImageContext(w, h, false);
		aContext.mDestImage = aImage;
		PixelGrabber aGrabber = new PixelGrabber(aImage, x, y, w, h, aContext.mPixels, 0, w);
		try {
			aGrabber.grabPixels();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return aContext;
	}

	MemoryImageContext GetMemoryImageContext(int w, int h, boolean aAlpha) {
		MemoryImageContext aContext = new MemoryImageContext();
		aContext.mWidth = w;
		aContext.mHeight = h;
		aContext.mPixels = new int[w * h];
		aContext.mImageProducer = new SexyImageProducer(w, h, aContext.mPixels, aAlpha);
		aContext.mOutImage = createImage(aContext.mImageProducer);
		return aContext;
	}

	void UpdateMemoryImageContext(MemoryImageContext aContext) {
		aContext.mImageProducer.newPixels();
	}

	/**
	 * Composes the whole frame into mImage and draws it to the screen.
	 */
	void DrawFrame() {
		Graphics g = mImage.getGraphics();
		if (mState == STATE_LOADING) {
			g.setColor(Color.black);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setColor(Color.white);
			g.setFont(mTextFont);
			DrawCentered(g, mStrings.mStrings[11], 0, WIDTH, HEIGHT / 2);
		} else {
			DrawSideBar(g);
			DrawBoard(g);
		}
		g.dispose();
		Graphics aScreen = getGraphics();
		if (aScreen != null) {
			aScreen.drawImage(mImage, 0, 0, this);
			aScreen.dispose();
		}
	}

	void DrawSideBar(Graphics g) {
		g.drawImage(mRes.mImages[1], 0, 0, this);
		g.setFont(mScoreFont);
		g.setColor(new Color(0xff, 0xdc, 0x96));
		DrawCentered(g, "" + mBoard.mDispPoints, 0, SIDEBAR_WIDTH, 30);

		if (mState == STATE_PLAYING)
			DrawButton(g, mDiscardButton);

		// The forge: its lamps show the heat, and the lava stirs for a while after a discard
		g.drawImage(mRes.mImages[5], FORGE_X, FORGE_Y, this);
		g.setColor(new Color(0x80 + mBoard.mSkipCount * 0x28, 0x20, 0));
		g.fillRect(FORGE_X + 4, FORGE_Y + 44 - (mBoard.mLavaMoveDelay % 4), 64, 12 + (mBoard.mLavaMoveDelay % 4));
		Piece aMelting = mBoard.mDiscardingPiece;
		if (aMelting != null && aMelting.mShrinkage > 0 && mBoard.mDiscardingImage != null)
			g.drawImage(mBoard.mDiscardingImage, (int) aMelting.mFX, (int) aMelting.mFY, this);
		for (int i = 0; i < 3; i++) {
			g.setColor(i < mBoard.mSkipCount ? new Color(0xff, 0x60 - i * 0x30, 0) : new Color(0x40, 0x20, 0x10));
			g.fillRect(FORGE_X + 10 + i * 20, FORGE_Y + 4, 12, 8);
		}
	}

	void DrawBoard(Graphics g) {
		Graphics aBoard = g.create();
		aBoard.clipRect(Board.mX, Board.mY, Board.mWidth, Board.mHeight);
		if (mShaking)
			aBoard.translate(mStartRandom.nextInt(2 * mShakeAmount + 1) - mShakeAmount, mStartRandom.nextInt(2 * mShakeAmount + 1) - mShakeAmount);
		mBoard.Draw(aBoard);
		aBoard.dispose();

		if (mState == STATE_TITLE) {
			g.setFont(mTitleFont);
			g.setColor(new Color(0xff, 0xdc, 0x96));
			DrawCentered(g, mStrings.mStrings[12], Board.mX, Board.mWidth, 170);
			DrawButton(g, mTitleNewGameButton);
		}
		if (mOtherButton != null)
			DrawButton(g, mOtherButton);

		// The dragged rune may only leave the board over the sidebar
		Graphics aDragging = g.create();
		if (!mBoard.DraggingOverSideBar())
			aDragging.clipRect(Board.mX, Board.mY, Board.mWidth, Board.mHeight);
		mBoard.DrawDragging(aDragging);
		aDragging.dispose();
	}

	/**
	 * Draws a button's down or over image, or its outline when it is neither, with its label
	 * centred on it.
	 */
	void DrawButton(Graphics g, Button aButton) {
		Image aImage = aButton.mIsDown ? aButton.mDownImage : (aButton.mIsOver ? aButton.mOverImage : null);
		if (aImage != null)
			g.drawImage(aImage, aButton.x, aButton.y, aButton.width, aButton.height, this);
		g.setColor(Color.black);
		g.drawRect(aButton.x, aButton.y, aButton.width - 1, aButton.height - 1);
		g.setColor(Color.white);
		g.setFont(mTextFont);
		DrawCentered(g, Label(aButton.mId), aButton.x, aButton.width, aButton.y + aButton.height / 2 + 5);
	}

	String Label(int aId) {
		switch (aId) {
		case BUTTON_DISCARD:
			return "Discard";
		case BUTTON_TITLE_NEW_GAME:
			return mStrings.mStrings[13];
		case BUTTON_PLAY_AGAIN:
			return mStrings.mStrings[15];
		case BUTTON_UPLOAD:
			return mStrings.mStrings[1];
		case BUTTON_NEXT_BOARD:
			return mStrings.mStrings[16];
		}
		return "";
	}

	void DrawCentered(Graphics g, String aText, int aX, int aWidth, int aBaseline) {
		FontMetrics aMetrics = g.getFontMetrics();
		g.drawString(aText, aX + (aWidth - aMetrics.stringWidth(aText)) / 2, aBaseline);
	}

	public void paint(Graphics g) {
		g.drawImage(mImage, 0, 0, this);
	}

	public void update(Graphics g) {
		paint(g);
	}

	/** The buttons that take the mouse now. */
	Vector ActiveButtons() {
		Vector aButtons = new Vector();
		if (mState == STATE_TITLE)
			aButtons.addElement(mTitleNewGameButton);
		if (mState == STATE_PLAYING)
			aButtons.addElement(mDiscardButton);
		if (mOtherButton != null)
			aButtons.addElement(mOtherButton);
		return aButtons;
	}

	Button ButtonAt(int x, int y) {
		Vector aButtons = ActiveButtons();
		for (int i = 0; i < aButtons.size(); i++)
			if (((Button) aButtons.elementAt(i)).contains(x, y))
				return (Button) aButtons.elementAt(i);
		return null;
	}

	void ButtonPressed(int aId) {
		switch (aId) {
		case BUTTON_DISCARD:
			mBoard.Discard();
			break;
		case BUTTON_TITLE_NEW_GAME:
		case BUTTON_PLAY_AGAIN:
			NewGame();
			break;
		case BUTTON_UPLOAD:
			new ScoreThread(this, mBoard.mPoints);
			mOtherButton = NewOverlayButton(BUTTON_PLAY_AGAIN);
			break;
		case BUTTON_NEXT_BOARD:
			mOtherButton = null;
			mBoard.NextBoard();
			break;
		}
	}

	public synchronized boolean mouseMove(Event e, int x, int y) {
		if (mState == STATE_LOADING)
			return true;
		Vector aButtons = ActiveButtons();
		for (int i = 0; i < aButtons.size(); i++) {
			Button aButton = (Button) aButtons.elementAt(i);
			boolean aOver = aButton.contains(x, y) && (mPressedButton == null || mPressedButton == aButton);
			if (aOver != aButton.mIsOver) {
				aButton.mIsOver = aOver;
				mSideBarDirty = true;
			}
		}
		if (mState == STATE_PLAYING)
			mBoard.MouseMove(x - Board.mX, y);
		return true;
	}

	public boolean mouseDrag(Event e, int x, int y) {
		return mouseMove(e, x, y);
	}

	public synchronized boolean mouseDown(Event e, int x, int y) {
		if (mState == STATE_LOADING)
			return true;
		Button aButton = ButtonAt(x, y);
		if (aButton != null) {
			mPressedButton = aButton;
			aButton.mIsDown = true;
			PlaySound(1);
			mSideBarDirty = true;
		} else if (mState == STATE_PLAYING) {
			if ((e.modifiers & Event.META_MASK) != 0)
				mBoard.Discard();
			else
				mBoard.MouseClickLeft(x - Board.mX, y);
		}
		return true;
	}

	public synchronized boolean mouseUp(Event e, int x, int y) {
		Button aButton = mPressedButton;
		mPressedButton = null;
		if (aButton != null) {
			aButton.mIsDown = false;
			mSideBarDirty = true;
			if (aButton.contains(x, y))
				ButtonPressed(aButton.mId);
		}
		return true;
	}

	public synchronized boolean mouseExit(Event e, int x, int y) {
		if (mState == STATE_PLAYING)
			mBoard.MouseLeave();
		return true;
	}
}
