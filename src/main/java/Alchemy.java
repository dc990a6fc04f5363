/*
 * The applet: loads the resources while the loading text shows, then runs the title screen and
 * the game. A fixed-rate thread updates the board and composes each frame into the back buffer
 * mImage, which is then drawn to the screen. The sidebar (x 0 to 103) holds the score, the
 * controls and the forge; the board lies to its right.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The frame thread and the mouse handlers all synchronize on the applet, so a mouse event never
 * changes the board or the buttons while a frame is being updated or composed.
 */
public class Alchemy extends Applet implements Runnable {
	/**
	 * mState starts at STATE_LOADING and leaves it once the resources load; after that it moves
	 * only among TITLE, PLAYING and PROMO, and LOADING is never entered again.
	 */
	static final int STATE_TITLE = 0;
	static final int STATE_LOADING = 1;
	static final int STATE_PLAYING = 2;
	static final int STATE_PROMO = 3;

	/**
	 * Size of the back buffer mImage and of the black loading fill.
	 */
	static final int WIDTH = 434;
	static final int HEIGHT = 298;
	static final int SIDEBAR_WIDTH = 104;
	/**
	 * Frame period: the run loop sleeps whatever is left of these 20 ms, and UpdateFrame hands
	 * UPDATE_MS / 10, that is 2, to the ad's TimeElapse each frame.
	 */
	static final int UPDATE_MS = 20;

	/**
	 * Only skills 1 to 3 get buttons, so their ids are 3 to 5; BUTTON_SKILL alone shares its value
	 * with BUTTON_NEW_GAME and never names a skill button.
	 */
	static final int BUTTON_DISCARD = 1;
	static final int BUTTON_NEW_GAME = 2;
	/** Skill n's button has the id BUTTON_SKILL + n. */
	static final int BUTTON_SKILL = 2;
	static final int BUTTON_TUTORIAL = 6;
	static final int BUTTON_QUIT = 7;
	static final int BUTTON_TITLE_NEW_GAME = 10;
	static final int BUTTON_TITLE_TUTORIAL = 11;
	static final int BUTTON_PLAY_AGAIN = 30;
	static final int BUTTON_UPLOAD = 31;
	static final int BUTTON_NEXT_BOARD = 32;
	static final int BUTTON_START_PLAYING = 33;
	static final int BUTTON_BOX_OK = 40;
	static final int BUTTON_YES = 41;
	static final int BUTTON_NO = 42;

	/** Clip names by sound id; ids 0 and 5 have none. */
	static final String[] SOUND_NAMES = { null, "click", "refuse", "skull", "place", null, "discard", "lines",
			"gameover", "cleared", "forgehot", "nextboard" };

	/**
	 * Top-left of the forge image; the lava strip and the three heat lamps are placed relative to
	 * it.
	 */
	static final int FORGE_X = 16;
	static final int FORGE_Y = 186;
	/**
	 * Top of the message box; ShowBox puts its buttons 40 pixels below this plus 16 per text line.
	 */
	static final int BOX_Y = 90;
	/** The sponsor ad is centred in the sidebar below this line. */
	static final int AD_Y = 246;

	Strings mStrings;
	Res mRes;
	/**
	 * Serves only as the random source for the shake offsets in DrawBoard.
	 */
	Random mStartRandom;
	Board mBoard;
	WinAlchAd mWinAlchAd;
	AdFrog mAdFrog;
	/**
	 * The run loop continues only while this is its own thread, so stop ends it by setting this to
	 * null.
	 */
	Thread mThread;
	AudioClip[] mSounds;

	Image mImage;
	/**
	 * Set by state changes and events, and cleared by UpdateFrame, which recomposes the whole
	 * frame when either flag is set.
	 */
	boolean mBoardDirty;
	boolean mSideBarDirty;

	int mState = STATE_LOADING;
	int mSkillLevel = 1;
	/** The skill in force for the next game; mSkillLevel is 0 while the tutorial runs. */
	int mChosenSkill = 1;
	boolean mShaking;
	int mShakeAmount;
	/**
	 * Counts down once per frame; mShaking drops when it reaches 0.
	 */
	int mShakeFrames;
	/**
	 * Read from the doScore parameter; 1 makes game over offer the score upload before play again.
	 */
	int doScore;
	/**
	 * Starts at -1 so that a first final score of 0 or more becomes the high score.
	 */
	int mHighScore = -1;
	/**
	 * The single overlay button under the board text (start playing, play again, upload or next
	 * board); null while none shows.
	 */
	Button mOtherButton;
	int mTotalMoveCount;

	Button mDiscardButton;
	/**
	 * Indexed by skill 1 to 3; index 0 stays empty.
	 */
	Button[] mSkillButtons = new Button[4];
	/**
	 * New game, the three skills, tutorial and quit; discard is held apart because it only shows
	 * while playing.
	 */
	Vector mSideBarButtons = new Vector();
	Button mTitleNewGameButton;
	Button mTitleTutorialButton;
	/**
	 * The button pressed and not yet released; while it is set, only it can show the hover image.
	 */
	Button mPressedButton;

	/** The message box over the board: its title, lines and buttons; mBoxLines is null while none shows. */
	String mBoxTitle;
	String[] mBoxLines;
	Button[] mBoxButtons;
	String mBoxOkLabel;
	/** The control whose action a YES carries out. */
	int mBoxAction;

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
		mAdFrog = new AdFrog(this, getParameter("adRedirUrl"), getParameter("adSourceUrl"));
		String aAdMethod = getParameter("adMethod");
		if (aAdMethod != null)
			mAdFrog.mAdMethod = Integer.parseInt(aAdMethod);
		mAdFrog.mAdClickUrlBase = getParameter("adClickBase");
		// mState is still LOADING, so this frame is the black screen with the loading text.
		DrawFrame();
	}

	public void start() {
		mAdFrog.QueueNewAd();
		mThread = new Thread(this);
		mThread.start();
	}

	public void stop() {
		mThread = null;
	}

	public void destroy() {
		mAdFrog.Shutdown();
	}

	/**
	 * The loading branch runs only on the first start, because the state leaves LOADING; if an
	 * image fails to load, the thread ends and the loading screen stays.
	 */
	public void run() {
		if (mState == STATE_LOADING) {
			if (!mRes.Load())
				return;
			mSounds = new AudioClip[SOUND_NAMES.length];
			for (int i = 0; i < SOUND_NAMES.length; i++)
				if (SOUND_NAMES[i] != null)
					mSounds[i] = getAudioClip(getCodeBase(), "sounds/" + SOUND_NAMES[i] + ".wav");
			// The buttons are built under the lock, and ShowTitle switches the state inside it, so
			// the mouse handlers, which ignore LOADING, never see a state whose buttons are still
			// missing.
			synchronized (this) {
				mSideBarButtons.addElement(NewButton(BUTTON_NEW_GAME, 8, 44, 88, 18));
				for (int i = 1; i <= 3; i++) {
					mSkillButtons[i] = NewButton(BUTTON_SKILL + i, 8 + (i - 1) * 30, 66, 28, 18);
					mSideBarButtons.addElement(mSkillButtons[i]);
				}
				// The chosen skill's button is drawn held down.
				mSkillButtons[mChosenSkill].mIsDown = true;
				mSideBarButtons.addElement(NewButton(BUTTON_TUTORIAL, 8, 88, 88, 18));
				mSideBarButtons.addElement(NewButton(BUTTON_QUIT, 8, 110, 88, 18));
				mDiscardButton = NewButton(BUTTON_DISCARD, 8, 152, 88, 20);
				mTitleNewGameButton = NewButton(BUTTON_TITLE_NEW_GAME, Board.mX + 65, 190, 200, 24);
				mTitleTutorialButton = NewButton(BUTTON_TITLE_TUTORIAL, Board.mX + 65, 224, 200, 24);
				mWinAlchAd = new WinAlchAd(this, mRes);
				ShowTitle();
			}
		}
		while (mThread == Thread.currentThread()) {
			long aStart = System.currentTimeMillis();
			synchronized (this) {
				UpdateFrame();
			}
			try {
				// An update that took 5 ms sleeps 15; one that took 25 ms still sleeps 1, so the
				// thread always yields.
				Thread.sleep(Math.max(1, UPDATE_MS - (System.currentTimeMillis() - aStart)));
			} catch (InterruptedException e) {
			}
		}
	}

	void UpdateFrame() {
		// A true result means the ad changed, which lies in the sidebar.
		if (mAdFrog.TimeElapse(UPDATE_MS / 10))
			mSideBarDirty = true;
		// While the promo runs the board is neither updated nor drawn, and the frame is recomposed
		// only when the promo reports a change.
		if (mState == STATE_PROMO) {
			mWinAlchAd.Update();
			if (mWinAlchAd.IsReadyToReturn())
				ShowTitle();
			else if (mWinAlchAd.PopDirty())
				DrawFrame();
			return;
		}
		mBoard.Update();
		// The board is redrawn on each shaking frame; the last one clears mShaking, so the board
		// is drawn once more at rest.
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
		// The promo screen may leave its hand cursor behind
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		mState = STATE_TITLE;
		mOtherButton = null;
		// The title screen draws a fresh board behind its text and buttons.
		mBoard = new Board(this);
		mBoardDirty = true;
	}

	void NewGame() {
		StartBoard(mChosenSkill);
	}

	void StartBoard(int aSkillLevel) {
		// 0 runs the tutorial; 1 to 3 are the game skills.
		mSkillLevel = aSkillLevel;
		mState = STATE_PLAYING;
		mOtherButton = null;
		mBoard = new Board(this);
		mBoardDirty = true;
	}

	void PlaySound(int aId) {
		// mSounds stays null until loading is done, and ids 0 and 5 have no clip, so such calls
		// play nothing.
		if (mSounds != null && mSounds[aId] != null)
			mSounds[aId].play();
	}

	/**
	 * Each shaken frame offsets the board by up to aAmount pixels on each axis; with 3, offsets
	 * run from -3 to 3.
	 */
	void ShakeBoard(int aAmount, int aFrames) {
		mShakeAmount = aAmount;
		mShakeFrames = aFrames;
		mShaking = true;
	}

	/**
	 * Shows a message box over the board with one button; board clicks wait until it is closed.
	 */
	void GiveHelp(String aTitle, String aText, String aButton) {
		mBoxOkLabel = aButton;
		// The y of 0 is a placeholder; ShowBox sets it from the number of text lines.
		ShowBox(aTitle, aText, new Button[] { NewButton(BUTTON_BOX_OK, Board.mX + 125, 0, 80, 20) });
	}

	/**
	 * Asks YES or NO before a sidebar control ends a running game; where none runs, the control
	 * acts at once.
	 */
	void Confirm(int aAction, int aTitle, int aText) {
		// Stored before branching, because the direct path also reaches DoAction(mBoxAction)
		// through ButtonPressed(BUTTON_YES).
		mBoxAction = aAction;
		if (GameRunning())
			ShowBox(mStrings.mStrings[aTitle], mStrings.mStrings[aText], new Button[] {
					NewButton(BUTTON_YES, Board.mX + 70, 0, 80, 20), NewButton(BUTTON_NO, Board.mX + 180, 0, 80, 20) });
		else
			ButtonPressed(BUTTON_YES);
	}

	boolean GameRunning() {
		// Shrinking runes and game over count as not running, since no game is left to lose; the
		// tutorial runs in STATE_PLAYING, so it counts as running.
		return mState == STATE_PLAYING && mBoard.mState != Board.STATE_SHRINKING_PIECES && mBoard.mState != Board.STATE_GAME_OVER;
	}

	void ShowBox(String aTitle, String aText, Button[] aButtons) {
		// StringTokenizer merges consecutive newlines, so blank lines in aText are dropped.
		StringTokenizer aTokens = new StringTokenizer(aText, "\n");
		mBoxLines = new String[aTokens.countTokens()];
		for (int i = 0; i < mBoxLines.length; i++)
			mBoxLines[i] = aTokens.nextToken();
		mBoxTitle = aTitle;
		mBoxButtons = aButtons;
		for (int i = 0; i < aButtons.length; i++)
			aButtons[i].y = BOX_Y + 40 + mBoxLines.length * 16;
		mBoardDirty = true;
	}

	void TutorialOver() {
		mOtherButton = NewOverlayButton(BUTTON_START_PLAYING);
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
		mBoardDirty = true;
		return NewButton(aId, Board.mX + 65, 244, 200, 24);
	}

	Button NewButton(int aId, int x, int y, int w, int h) {
		// Image 2 is handed to the button as its pressed image; image 4 shows under the pointer.
		Button aButton = new Button(aId, x, y, w, h, mRes.mImages[2]);
		aButton.mOverImage = mRes.mImages[4];
		return aButton;
	}

	MemoryImageContext GetMemoryImageContext(Image aImage, int x, int y, int w, int h) {
		// Copies the w by h area at x, y of aImage into the context's pixels; without alpha, the
		// 24-bit colour model ignores the top byte.
		MemoryImageContext aContext = GetMemoryImageContext(w, h, false);
		aContext.mDestImage = aImage;
		Res.Grab(aImage, x, y, w, h, aContext.mPixels);
		return aContext;
	}

	MemoryImageContext GetMemoryImageContext(int w, int h, boolean aAlpha) {
		MemoryImageContext aContext = new MemoryImageContext();
		aContext.mWidth = w;
		aContext.mHeight = h;
		// The producer shares this array, so writing mPixels and then calling
		// UpdateMemoryImageContext changes mOutImage in place.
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
		} else if (mState == STATE_PROMO) {
			mWinAlchAd.Draw(g);
		} else {
			DrawSideBar(g);
			DrawBoard(g);
		}
		g.dispose();
		Graphics aScreen = getGraphics();
		// getGraphics gives null while the applet is not showing; the frame then stays in mImage
		// until paint copies it.
		if (aScreen != null) {
			aScreen.drawImage(mImage, 0, 0, this);
			aScreen.dispose();
		}
	}

	void DrawSideBar(Graphics g) {
		// The sidebar background covers the whole previous sidebar, so nothing stale remains under
		// the score or the buttons.
		g.drawImage(mRes.mImages[1], 0, 0, this);
		g.setFont(mScoreFont);
		g.setColor(new Color(0xff, 0xdc, 0x96));
		DrawCentered(g, "" + mBoard.mDispPoints, 0, SIDEBAR_WIDTH, 30);

		for (int i = 0; i < mSideBarButtons.size(); i++)
			DrawButton(g, (Button) mSideBarButtons.elementAt(i));
		if (mState == STATE_PLAYING)
			DrawButton(g, mDiscardButton);

		// The forge: its lamps show the heat, and the lava stirs for a while after a discard
		g.drawImage(mRes.mImages[5], FORGE_X, FORGE_Y, this);
		// The lava reddens with each skip: 0 skips give red 0x80, and 3 give 0x80 + 3 * 0x28 =
		// 0xF8.
		g.setColor(new Color(0x80 + mBoard.mSkipCount * 0x28, 0x20, 0));
		// The strip's bottom stays at FORGE_Y + 56 while its top rises with mLavaMoveDelay % 4; a
		// delay of 6 gives a top at FORGE_Y + 42 and a height of 14.
		g.fillRect(FORGE_X + 4, FORGE_Y + 44 - (mBoard.mLavaMoveDelay % 4), 64, 12 + (mBoard.mLavaMoveDelay % 4));
		Piece aMelting = mBoard.mDiscardingPiece;
		if (aMelting != null && aMelting.mShrinkage > 0 && mBoard.mDiscardingImage != null)
			g.drawImage(mBoard.mDiscardingImage, (int) aMelting.mFX, (int) aMelting.mFY, this);
		Rectangle aAd = AdBounds();
		if (aAd != null)
			g.drawImage(mAdFrog.GetImage(), aAd.x, aAd.y, this);
		for (int i = 0; i < 3; i++) {
			// Lamps below mSkipCount glow, their green falling from 0x60 to 0x30 to 0; the others
			// stay dark.
			g.setColor(i < mBoard.mSkipCount ? new Color(0xff, 0x60 - i * 0x30, 0) : new Color(0x40, 0x20, 0x10));
			g.fillRect(FORGE_X + 10 + i * 20, FORGE_Y + 4, 12, 8);
		}
	}

	/** Where the sponsor ad shows; null while there is none. */
	Rectangle AdBounds() {
		if (!mAdFrog.AdReady() || mAdFrog.GetImage() == null)
			return null;
		int aWidth = mAdFrog.GetWidth();
		int aHeight = mAdFrog.GetHeight();
		// An ad of 88 by 40 lands at x (104 - 88) / 2 = 8 and y 246 + (298 - 246 - 40) / 2 = 252.
		return new Rectangle((SIDEBAR_WIDTH - aWidth) / 2, AD_Y + (HEIGHT - AD_Y - aHeight) / 2, aWidth, aHeight);
	}

	void DrawBoard(Graphics g) {
		// A clipped copy keeps the board and its shake offset inside the board area, while g stays
		// unshifted for the overlays.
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
			DrawButton(g, mTitleTutorialButton);
		}
		if (mOtherButton != null)
			DrawButton(g, mOtherButton);

		// The dragged rune may only leave the board over the sidebar
		Graphics aDragging = g.create();
		// The dragged rune is drawn after the overlays so it lies over them, and the clip is
		// lifted only while it is over the sidebar, where the forge is.
		if (!mBoard.DraggingOverSideBar())
			aDragging.clipRect(Board.mX, Board.mY, Board.mWidth, Board.mHeight);
		mBoard.DrawDragging(aDragging);
		aDragging.dispose();

		if (mBoxLines != null) {
			// Height grows by 16 per line so the buttons ShowBox placed fit inside the border.
			int aHeight = 72 + mBoxLines.length * 16;
			g.setColor(Color.black);
			g.fillRect(Board.mX + 35, BOX_Y, 260, aHeight);
			g.setColor(new Color(0xff, 0xa0, 0x3c));
			g.drawRect(Board.mX + 35, BOX_Y, 259, aHeight - 1);
			g.setFont(mTitleFont);
			DrawCentered(g, mBoxTitle, Board.mX, Board.mWidth, BOX_Y + 24);
			g.setFont(mTextFont);
			g.setColor(Color.white);
			for (int i = 0; i < mBoxLines.length; i++)
				DrawCentered(g, mBoxLines[i], Board.mX, Board.mWidth, BOX_Y + 46 + i * 16);
			for (int i = 0; i < mBoxButtons.length; i++)
				DrawButton(g, mBoxButtons[i]);
		}
	}

	/**
	 * Draws a button's down or over image, or its outline when it is neither, with its label
	 * centred on it.
	 */
	void DrawButton(Graphics g, Button aButton) {
		// Pressed or held down beats hover; the button being pressed shows its pressed image even
		// when the pointer has left it.
		Image aImage = aButton.mIsDown || aButton == mPressedButton ? aButton.mDownImage : (aButton.mIsOver ? aButton.mOverImage : null);
		if (aImage != null)
			g.drawImage(aImage, aButton.x, aButton.y, aButton.width, aButton.height, this);
		g.setColor(Color.black);
		g.drawRect(aButton.x, aButton.y, aButton.width - 1, aButton.height - 1);
		g.setColor(Color.white);
		g.setFont(mTextFont);
		// For an 18-pixel button at y 44, the baseline is 44 + 9 + 5 = 58.
		DrawCentered(g, Label(aButton.mId), aButton.x, aButton.width, aButton.y + aButton.height / 2 + 5);
	}

	String Label(int aId) {
		// Ids without a case get an empty label; YES and UPLOAD share string 1.
		switch (aId) {
		case BUTTON_DISCARD:
			return "Discard";
		case BUTTON_NEW_GAME:
			return mStrings.mStrings[5];
		case BUTTON_TUTORIAL:
			return "Tutorial";
		case BUTTON_QUIT:
			return mStrings.mStrings[9];
		case BUTTON_TITLE_NEW_GAME:
			return mStrings.mStrings[13];
		case BUTTON_TITLE_TUTORIAL:
			return mStrings.mStrings[14];
		case BUTTON_START_PLAYING:
			return mStrings.mStrings[17];
		case BUTTON_BOX_OK:
			return mBoxOkLabel;
		case BUTTON_NO:
			return mStrings.mStrings[2];
		case BUTTON_SKILL + 1:
		case BUTTON_SKILL + 2:
		case BUTTON_SKILL + 3:
			return "" + (aId - BUTTON_SKILL);
		case BUTTON_PLAY_AGAIN:
			return mStrings.mStrings[15];
		case BUTTON_UPLOAD:
		case BUTTON_YES:
			return mStrings.mStrings[1];
		case BUTTON_NEXT_BOARD:
			return mStrings.mStrings[16];
		}
		return "";
	}

	void DrawCentered(Graphics g, String aText, int aX, int aWidth, int aBaseline) {
		FontMetrics aMetrics = g.getFontMetrics();
		// Integer division floors the offset, and text wider than aWidth starts left of aX.
		g.drawString(aText, aX + (aWidth - aMetrics.stringWidth(aText)) / 2, aBaseline);
	}

	public void paint(Graphics g) {
		// Only copies the back buffer; all composing happens in DrawFrame.
		g.drawImage(mImage, 0, 0, this);
	}

	public void update(Graphics g) {
		// Calls paint without clearing the area first, since mImage covers the whole applet.
		paint(g);
	}

	/** The buttons that take the mouse now. */
	Vector ActiveButtons() {
		Vector aButtons = new Vector();
		if (mState == STATE_PROMO)
			return aButtons;
		if (mBoxLines != null) {
			for (int i = 0; i < mBoxButtons.length; i++)
				aButtons.addElement(mBoxButtons[i]);
			return aButtons;
		}
		for (int i = 0; i < mSideBarButtons.size(); i++)
			aButtons.addElement(mSideBarButtons.elementAt(i));
		if (mState == STATE_TITLE) {
			aButtons.addElement(mTitleNewGameButton);
			aButtons.addElement(mTitleTutorialButton);
		}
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
		case BUTTON_NEW_GAME:
			Confirm(aId, 5, 6);
			break;
		case BUTTON_SKILL + 1:
		case BUTTON_SKILL + 2:
		case BUTTON_SKILL + 3:
			// Pressing the skill already chosen does nothing.
			if (aId - BUTTON_SKILL != mChosenSkill)
				Confirm(aId, 7, 8);
			break;
		case BUTTON_TUTORIAL:
			Confirm(aId, 3, 4);
			break;
		case BUTTON_QUIT:
			Confirm(aId, 9, 10);
			break;
		case BUTTON_BOX_OK:
		case BUTTON_NO:
			// OK and NO only close the box; a YES also carries out the stored action.
			mBoxLines = null;
			mBoardDirty = true;
			break;
		case BUTTON_YES:
			mBoxLines = null;
			mBoardDirty = true;
			DoAction(mBoxAction);
			break;
		case BUTTON_TITLE_NEW_GAME:
		case BUTTON_PLAY_AGAIN:
		case BUTTON_START_PLAYING:
			NewGame();
			break;
		case BUTTON_TITLE_TUTORIAL:
			StartBoard(0);
			break;
		case BUTTON_UPLOAD:
			// Starts the upload with the final score, and the overlay button becomes play again,
			// so the score is sent at most once per press.
			new ScoreThread(this, mBoard.mPoints);
			mOtherButton = NewOverlayButton(BUTTON_PLAY_AGAIN);
			break;
		case BUTTON_NEXT_BOARD:
			mOtherButton = null;
			// The overlay button is cleared first, so clicks between boards go to nothing.
			mBoard.NextBoard();
			break;
		}
	}

	/** Carries out a sidebar control once it is confirmed. */
	void DoAction(int aAction) {
		switch (aAction) {
		case BUTTON_NEW_GAME:
			NewGame();
			break;
		case BUTTON_SKILL + 1:
		case BUTTON_SKILL + 2:
		case BUTTON_SKILL + 3:
			// Moves the held-down look from the old skill button to the new one; a running game
			// restarts at once, and otherwise the skill applies to the next NewGame.
			mSkillButtons[mChosenSkill].mIsDown = false;
			mChosenSkill = aAction - BUTTON_SKILL;
			mSkillButtons[mChosenSkill].mIsDown = true;
			if (GameRunning())
				NewGame();
			break;
		case BUTTON_TUTORIAL:
			StartBoard(0);
			break;
		case BUTTON_QUIT:
			// The promo's images and state are prepared before the switch, so its first frame has
			// what it draws.
			mWinAlchAd.GetImages();
			mWinAlchAd.Reset();
			mState = STATE_PROMO;
			break;
		}
	}

	public synchronized boolean mouseMove(Event e, int x, int y) {
		if (mState == STATE_PROMO)
			mWinAlchAd.MouseMove(x, y);
		if (mState == STATE_LOADING || mState == STATE_PROMO)
			return true;
		Vector aButtons = ActiveButtons();
		for (int i = 0; i < aButtons.size(); i++) {
			Button aButton = (Button) aButtons.elementAt(i);
			// While a button is pressed, hover shows only on that button, so dragging over others
			// does not light them.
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

	public synchronized boolean mouseDrag(Event e, int x, int y) {
		if (mState == STATE_PROMO) {
			mWinAlchAd.MouseDrag(x, y);
			return true;
		}
		// Outside the promo a drag acts as a move, so the dragged rune follows the pointer with a
		// button held.
		return mouseMove(e, x, y);
	}

	public synchronized boolean mouseDown(Event e, int x, int y) {
		if (mState == STATE_PROMO)
			mWinAlchAd.MouseDown(x, y, e.clickCount);
		if (mState == STATE_LOADING || mState == STATE_PROMO)
			return true;
		Rectangle aAd = AdBounds();
		// A click on the ad opens the sponsor's address in a new window and goes no further.
		if (aAd != null && aAd.contains(x, y)) {
			try {
				getAppletContext().showDocument(new URL(mAdFrog.GetSponsorURL()), "_blank");
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
			return true;
		}
		Button aButton = ButtonAt(x, y);
		if (aButton != null) {
			// A press only records the button and clicks; its action waits for mouseUp.
			mPressedButton = aButton;
			PlaySound(1);
			mSideBarDirty = true;
		} else if (mState == STATE_PLAYING && mBoxLines == null) {
			// In these events a right-button press carries META_MASK, so a right click discards
			// the rune.
			if ((e.modifiers & Event.META_MASK) != 0)
				mBoard.Discard();
			else
				mBoard.MouseClickLeft(x - Board.mX, y);
		}
		return true;
	}

	public synchronized boolean mouseUp(Event e, int x, int y) {
		if (mState == STATE_PROMO)
			mWinAlchAd.MouseUp(x, y);
		Button aButton = mPressedButton;
		mPressedButton = null;
		if (aButton != null) {
			mSideBarDirty = true;
			// The action runs only if the pointer is released still inside the pressed button, so
			// sliding off cancels it.
			if (aButton.contains(x, y))
				ButtonPressed(aButton.mId);
		}
		return true;
	}

	public synchronized boolean mouseExit(Event e, int x, int y) {
		// Lets the board react to the pointer leaving the applet while a game is played.
		if (mState == STATE_PLAYING)
			mBoard.MouseLeave();
		return true;
	}
}
