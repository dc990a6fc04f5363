/*
 * Holds the state of one game on a 9-column by 8-row grid, turns mouse input into placements,
 * steps every animation once per Update call, and paints the board into the applet's image. The
 * constructor or NextTutorial deals a piece through NextMove. MouseMove moves it and picks the
 * square to highlight. MouseClickLeft checks the square with ValidMove and hands it to MakeMove,
 * which scores it, turns the square gold and may start a row or column conversion. Update then
 * drives mState through the conversion, clearing, reset, shrinking and game-over phases, while
 * Draw reads the same grids and flags. Squares that MakeMove changes are queued in mDirtySquares
 * and repainted into a cached background image on the next Draw. Changes are reported to the
 * applet through its mBoardDirty and mSideBarDirty flags.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

public class Board {
	/**
	 * Tutorial steps in the order they are shown; NextTutorial advances by incrementing
	 * mTutorialNum, so the values must stay consecutive.
	 */
	static final int TUTORIAL_FIRST_PIECE = 0;
	static final int TUTORIAL_FIRST_PIECE_DONE = 1;
	static final int TUTORIAL_MORE_PIECES = 2;
	static final int TUTORIAL_MORE_PIECES_DONE = 3;
	static final int TUTORIAL_CLEAR_ROW = 4;
	static final int TUTORIAL_CLEAR_ROW_DONE = 5;
	static final int TUTORIAL_USE_FORGE = 6;
	static final int TUTORIAL_COOL_FORGE = 7;
	static final int TUTORIAL_FORGE_DONE = 8;
	static final int TUTORIAL_BIG_MATCH = 9;
	static final int TUTORIAL_BIG_MATCH_DONE = 10;
	static final int TUTORIAL_FOURWAY = 11;
	static final int TUTORIAL_BOMB = 12;
	static final int TUTORIAL_BOMB_DONE = 13;
	static final int TUTORIAL_DONE = 14;	
	
	
	/**
	 * Ascending point thresholds, one per entry of the applet's rank name table. GetGameStats
	 * scans from the top, so 1200 points matches the 1000 entry at index 3 and reports 1500 as the
	 * next rank.
	 */
	int[] mRankCutoffs = { 0, 
			400, 700, 1000, 1500, 
			2000, 2500, 3000, 3500,
			4500, 5000, 6000, 7000,
			8000, 10000, 12000, 14000,
			16000, 20000, 25000, 30000,
			40000 };
	
	/**
	 * True until the first placement; while it is true, Update blinks the possible-move hints.
	 */
	boolean mFirstMove;

	/**
	 * mState selects which branch of Update and Draw runs; placements and discards are accepted
	 * only in STATE_DRAGGING.
	 */
	static final int STATE_DRAGGING = 0;
	static final int STATE_CONVERTING = 1;
	static final int STATE_SHRINKING_PIECES = 2;
	static final int STATE_GAME_OVER = 3;
	static final int STATE_CLEARING_PIECES = 4;
	static final int STATE_BOARD_COMPLETED = 5;
	static final int STATE_RESETTING_BOARD = 6;
	
	
	int mState;
	
	/**
	 * Codes that ValidMove writes into reason[0]. MouseClickLeft uses them to choose a tutorial
	 * help text.
	 */
	static final int MOVE_VALID = 0;
	static final int MOVE_NOT_TOUCHING = 1;
	static final int MOVE_NOT_MATCHING = 2; 
	static final int MOVE_NOT_EMPTY = 3;
	static final int MOVE_BOMB_EMPTY = 4;

	/**
	 * Every grid is indexed [row][col]. mIsGold is set by PutPiece and stays set when pieces are
	 * removed, and the board counts as won once every square is gold. mIsClearing marks the
	 * squares flashing in the current clearing or reset pass. mIsValidMove caches ValidMove for
	 * the held piece on each square.
	 */
	Piece[][] mBoard;
	boolean[][] mIsGold;
	boolean[][] mIsClearing;
	boolean[][] mIsValidMove;
	
	Alchemy mApplet;
	
	
	
	
	/**
	 * mDraggingPiece is the piece the player holds. It is null between a discard and the next
	 * deal, after GameOver, and while a tutorial step shows its next button. mHiliteCol and
	 * mHiliteRow are -1 when no valid square is under the piece.
	 */
	Piece mDraggingPiece;
	int mHiliteCol, mHiliteRow;
	
	/**
	 * Each discard adds 1 and each placement subtracts 1 down to 0. A placement that completes a
	 * line leaves it at 0. A discard made while it is already 3 ends the game.
	 */
	int mSkipCount;

	/**
	 * mPoints is the real score and mDispPoints the value that Update counts up toward it.
	 * mPointsVector holds the floating score labels. mUpdateCnt counts Update calls and paces the
	 * slower effects.
	 */
	int mPoints;
	int mDispPoints;
	Vector mPointsVector;
	int mUpdateCnt;
	
	/**
	 * During a conversion or clearing pass, mConvertNum runs between 0 and 100 in the direction of
	 * mConvertDir (+1 or -1). mRowConvert and mColConvert name the completed row and column, or
	 * hold -1.
	 */
	int mConvertDir;
	int mConvertNum;
	
	int mRowConvert, mColConvert;
	
	

	static final int COLS = 9; 
	static final int ROWS = 8;
	
	/**
	 * (skill level - 1) * 3, added to mBoardsCleared to give the level used by SetBoardVars and
	 * the level badge.
	 */
	int mSkillBias;
	
	int mNumIcons, mNumColors;
	double mBombChance, mFourwayChance;
	
	/**
	 * mX and mY place the board inside the applet image. Piece mX values are board-relative, and
	 * mX is added whenever the applet image is drawn. mWidth and mHeight size mBackgroundImage.
	 */
	static final int mX = 104;
	static final int mY = 0;
	static final int mWidth = 330;
	static final int mHeight = 298;
	
	
	/**
	 * Cached picture of the board with its gold squares and placed pieces. RedrawBackground
	 * repaints single squares of it, and Draw blits it whole.
	 */
	Image mBackgroundImage;
	
	
	
	/**
	 * State for the discard animation. The piece flies to the forge and then melts in the 32x32
	 * mDiscardingPixels buffer, which is pushed through mDiscardingMIC to produce
	 * mDiscardingImage.
	 */
	Piece mDiscardingPiece;
	Image mDiscardingImage;
	int[] mDiscardingPixels;
	MemoryImageContext mDiscardingMIC;

	
	/**
	 * While mShowingSun is true, mSunPosition counts from 0 to 36 and sets which gold squares show
	 * the glint.
	 */
	boolean mShowingSun;
	int mSunPosition;
	
	int mLavaMoveDelay;
	
	/**
	 * Star burst drawn at a bomb's target. mStarDist grows by 6 each tick until it passes 64.
	 */
	boolean mShowingStars;
	int mStarX, mStarY;
	int mStarDist;
	
	Font mGameStatsFont;
	Font mRankingFont;
	Font mSmallRankingFont;
	Font mTinyRankFont;
	Font mBigBoardClearFont;
	Font mTutorialFont;
	Font mLevelFont;
	
	boolean mInTutorial;
	int mTutorialNum;	
	int mTutorialPieceNum;
	
	
	/**
	 * Statistics gathered by GetGameStats and shown on the board-completed and game-over screens.
	 */
	long mGameStartTime;
	int mGameLengthSec;
	int mNoSkipCount;
	int mHighestNoSkipCount;
	int mBoardsCleared;
	
	
	String mRankName;
	int mNextRankPoints;
	
	/**
	 * mShowPossibleMoves toggles the hint highlights. mFirstBlinkCount limits the blinking before
	 * the first move to 6 toggles.
	 */
	boolean mShowPossibleMoves;
	int mFirstBlinkCount;
	
	/**
	 * mNewPieceDelay counts ticks until a new piece is dealt after a discard. The last mouse
	 * position is replayed through MouseMove then, so the new piece appears under the cursor.
	 */
	int mNewPieceDelay;	
	int mLastMouseX, mLastMouseY;
	boolean mHasNextButton;
	
	
	/**
	 * Score multiplier set from the skill level in the constructor. MakeMove applies it to every
	 * placement score, and CheckWin applies it to the board bonus.
	 */
	double mPointsMult;
	
	
	
	/**
	 * mDirtySquares holds Point(col, row) entries that Draw repaints into the background before
	 * blitting. mLastPiece lets MakeRandomPiece avoid dealing the same colour and icon twice in a
	 * row.
	 */
	Vector mDirtySquares;
	Piece mLastPiece;
	
	
	/**
	 * Handles a click: the tutorial's next button first, then an attempt to place the held piece
	 * on the square under it.
	 */
	void MouseClickLeft(int x, int y)
	{		
		
		if (mHasNextButton && InNextButton(x, y))
		{
			NextTutorial();			
			return;
		}
		
        // Clicks during animations or with no held piece do nothing.
        if (mDraggingPiece != null && mState == STATE_DRAGGING)
        {        	
        	// Updates the piece position and its mCol and mRow from the click coordinates before
        	// the validity check reads them.
        	MouseMove(x, y);
        	
        	int[] reason = new int[1];
        	if (ValidMove(mDraggingPiece, mDraggingPiece.mCol, mDraggingPiece.mRow, reason))
        	{
        		if (mDraggingPiece.mCol >= 0 && mDraggingPiece.mCol < COLS && mDraggingPiece.mRow >= 0 && mDraggingPiece.mRow < ROWS)
        		{
        			MakeMove(mDraggingPiece, mDraggingPiece.mCol, mDraggingPiece.mRow);
        		}
        		// MakeMove has normally dealt a new piece by now; this positions it under the
        		// cursor and recomputes the highlight.
        		MouseMove(x, y);
        		mApplet.mBoardDirty = true;        		
        		return;
        	}

        	{
        		// A rejected placement explains itself only in the tutorial. Out-of-range squares
        		// leave reason at MOVE_VALID, so they get no help text, only the sound below.
        		if (reason[0] == MOVE_NOT_MATCHING)
        		{
        			if (mInTutorial)
            			mApplet.GiveHelp(mApplet.mStrings.mStrings[37], mApplet.mStrings.mStrings[38], mApplet.mStrings.mStrings[0]);
        		}
        		else if (reason[0] == MOVE_NOT_TOUCHING)
        		{
        			if (mInTutorial)
        				mApplet.GiveHelp(mApplet.mStrings.mStrings[37], mApplet.mStrings.mStrings[39], mApplet.mStrings.mStrings[0]);
        		}
        		else if (reason[0] == MOVE_NOT_EMPTY)
        		{
        			if (mInTutorial)
        				mApplet.GiveHelp(mApplet.mStrings.mStrings[37], mApplet.mStrings.mStrings[40], mApplet.mStrings.mStrings[0]);
        		}
        		else if (reason[0] == MOVE_BOMB_EMPTY)
        		{
        			if (mInTutorial)
        				mApplet.GiveHelp(mApplet.mStrings.mStrings[37], mApplet.mStrings.mStrings[41], mApplet.mStrings.mStrings[0]);
        		}
        	}
        	
        	mApplet.PlaySound(2);
        }
        
        
		
	}

	
	
	
	
	/**
	 * Only reacts while a piece is held; SkipMove makes the remaining state checks.
	 */
	void Discard()
	{
		if (mDraggingPiece == null)
			return;
		
		
		
		SkipMove();
		mApplet.mBoardDirty = true;		
		
	}
		
	/**
	 * Replaces only the piece and gold grids; the caller must repaint the background for the
	 * change to show.
	 */
	void ResetBoard()
	{
		mBoard = new Piece[ROWS][COLS];
		mIsGold = new boolean[ROWS][COLS];
	}


	
	
	/**
	 * Called from CheckWin when every square is gold. Starting at 0 with direction -1 makes the
	 * first Update tick go negative at once, which picks the first batch of pieces to flash away.
	 */
	void ClearBoard()
	{
		GetGameStats();
		
		mNoSkipCount = 0;
		
		mState = STATE_CLEARING_PIECES;
		mConvertDir = -1;
		mConvertNum = 0;
		mApplet.PlaySound(9);					
	}
	
	
	
	
	
	
	/**
	 * RedrawBackground skips pieces in STATE_SHRINKING_PIECES, so the full repaint here leaves
	 * only empty squares in the background, and Draw paints the shrinking pieces on top.
	 */
	void GameOver()
	{
		GetGameStats();

		mState = STATE_SHRINKING_PIECES;
		RedrawBackground();
		mDraggingPiece = null;
		mApplet.PlaySound(8);		
	}


	/**
	 * Draws a label 16 px in from the left edge of bounds and right-aligns value 16 px in from the
	 * right edge. y is measured from the top of bounds to the top of the text, and the ascent is
	 * added to get the baseline.
	 */
	public void DrawColumn(Graphics g, Rectangle bounds, int xOffset, int y, String label, String value)
	{
		FontMetrics fmetrics = g.getFontMetrics();

		g.drawString(label, bounds.x + (20-4) + xOffset, bounds.y + y + fmetrics.getAscent());
		
		int width = fmetrics.stringWidth(value);
		
		g.drawString(value, bounds.x + xOffset + bounds.width - width - (20-4), bounds.y + y + fmetrics.getAscent());
	}




	/**
	 * Starts the reset pass: Update strips the gold in batches of 7, then raises the level and
	 * returns to STATE_DRAGGING.
	 */
	void NextBoard()
	{
		mApplet.PlaySound(11);
		mState = STATE_RESETTING_BOARD;
	}
	
	
	/**
	 * Advances every animation by one tick and sets the applet's dirty flags for whatever changed.
	 * The order below matters only where a step changes mState for a later step in the same tick.
	 */
	void Update()
	{

		++mUpdateCnt;		
		
		// The displayed score catches up faster when far behind. A gap of 250 closes by 4 per
		// tick, a gap of 120 by 3 and a gap of 30 by 1, and the clamp stops any overshoot.
		final int DSTEP = 4;		
		if (mDispPoints != mPoints)
		{
			mApplet.mSideBarDirty = true;

			if (mPoints - mDispPoints > 200)
				mDispPoints += DSTEP;
			else if (mPoints - mDispPoints > 100)
				mDispPoints += 3;
			else if (mPoints - mDispPoints > 50)
				mDispPoints += 2;
			else
				mDispPoints += 1;
			
			if (mDispPoints > mPoints)
				mDispPoints = mPoints;
		}

		



		// A glint sweep lasts 36 ticks. One starts at random with chance 0.0002 per tick, but not
		// during end states or the tutorial.
		final int SUN_END = 36;
		if (mShowingSun)
		{
			mApplet.mBoardDirty = true;
			++mSunPosition;
			if (mSunPosition >= SUN_END)
			{
				mShowingSun = false;
			}
		}
		else if (mState != STATE_SHRINKING_PIECES 
				&& mState != STATE_GAME_OVER
				&& mState != STATE_BOARD_COMPLETED
				&& !mInTutorial)
		{
			if (Math.random() <= 0.0002)
			{
				mShowingSun = true;
				mSunPosition = 0;
			}
		}
		
		
		// Every 8 ticks a held bomb switches mIcon between 0 and 1, which picks its image in
		// DrawDragging.
		if (mDraggingPiece != null && mDraggingPiece.mIsBomb)
		{
			if (mUpdateCnt % 8 == 0)
			{
				mDraggingPiece.mIcon = (mDraggingPiece.mIcon+1) % 2;
				mApplet.mBoardDirty = true;				
			}
		}
		
		// A conversion rises by 4 per tick, so it takes 25 ticks to reach 100 and 25 more to fall
		// below 0. At the peak, the pieces of the completed row and column are removed while their
		// gold stays, and the valid-move cache is rebuilt for the held piece.
		if (mState == STATE_CONVERTING)
		{
			mConvertNum += mConvertDir * 4;
			if (mConvertNum >= 100)
			{
				mConvertNum = 100;				
				mConvertDir = -1;
				
				if (mColConvert != -1)
				{
					for (int r=0; r<ROWS; ++r)
					{
						mBoard[r][mColConvert] = null;
						RedrawBackground(mColConvert, r);
					}
				}

				if (mRowConvert != -1)
				{
					for (int c=0; c<COLS; ++c)
					{
						mBoard[mRowConvert][c] = null;
						RedrawBackground(c, mRowConvert);
					}
				}

				

				DetermineValidMoves();				
			}
			else if (mConvertNum < 0)
			{
				// On a win CheckWin moves to STATE_CLEARING_PIECES itself, so play only resumes
				// when the board is not yet all gold.
				if (!CheckWin())
				{
					mState = STATE_DRAGGING;
					if (mInTutorial)
						NextTutorial();												
				}
			}
			
			mApplet.mBoardDirty = true;			
		}
		else if (mState == STATE_CLEARING_PIECES || mState == STATE_RESETTING_BOARD)
		{
			// Clearing and reset passes step by 20, so each batch takes 5 ticks to flash in and 5
			// to fade. At the peak, the flagged squares lose their piece (clearing) or their gold
			// (reset).
			mApplet.mBoardDirty = true;
			
			mConvertNum += mConvertDir * 20;
			if (mConvertNum >= 100)
			{
				mConvertNum = 100;				
				mConvertDir = -1;
				
				
				for (int r=0; r<ROWS; ++r)
				{
					for (int c=0; c<COLS; ++c)
					{
						if (mIsClearing[r][c])
						{
							if (mState == STATE_CLEARING_PIECES)
								mBoard[r][c] = null;
							else
								mIsGold[r][c] = false;
							RedrawBackground(c, r);
						}						
					}
				}
				
			}
			else if (mConvertNum < 0)
			{
				mConvertNum = 0;				
				mConvertDir = 1;
				
				// Pick a few random squares to flash away in the next pass
				Vector selpieces = new Vector();
				// Collects candidates for the next batch: occupied squares while clearing, gold
				// squares while resetting. The old flags are cleared in the same loop.
				for (int r=0; r<ROWS; ++r)
				{
					for (int c=0; c<COLS; ++c)
					{
						mIsClearing[r][c] = false;
						if (mState == STATE_CLEARING_PIECES)
						{
							if (mBoard[r][c] != null)
								selpieces.addElement(new int[] {c, r});						
						}
						else
						{
							if (mIsGold[r][c])
								selpieces.addElement(new int[] {c, r});
						}
					}					
				}
										
				if (selpieces.size() != 0)
				{
					// Each pass takes 3 pieces, or 7 gold squares during a reset. Fewer are taken
					// when fewer remain.
					int clearcnt = 3;
					if (mState != STATE_CLEARING_PIECES)
						clearcnt = 7;
					for (int i=0; i<clearcnt; ++i)
					{
						if (selpieces.size() > 0)
						{
							// The min keeps the index below size even if the random product equals
							// size.
							int sel = (int) Math.min(Math.random() * selpieces.size(), selpieces.size()-1);
							int[] pos = (int[]) selpieces.elementAt(sel);
							selpieces.removeElementAt(sel);
							mIsClearing[pos[1]][pos[0]] = true;							
						}
					}
						
				}
				else if (mState == STATE_CLEARING_PIECES)
				{
					mState = STATE_BOARD_COMPLETED;
					mApplet.BoardCompleted();
				}
				else
				{
					++mBoardsCleared;
					SetBoardVars();
					mState = STATE_DRAGGING;
				}
			}
		}
		
		
		// Every third tick each remaining piece shrinks by 2 px, and it is removed at 32. That
		// takes 16 steps, or about 48 ticks.
		if (mState == STATE_SHRINKING_PIECES)
		{
			boolean alldone = true;
			for (int r=0; r<ROWS; ++r)
			{
				for (int c=0; c<COLS; ++c)
				{
					Piece piece = mBoard[r][c];
					if (piece != null)
					{
						alldone = false;

						if (mUpdateCnt % 3 == 0)
							piece.mShrinkage += 2;														
						
						if (piece.mShrinkage >= 32)
							mBoard[r][c] = null;
					}
				}
			}

			if (alldone)
				mState = STATE_GAME_OVER;


			// This block runs once, on the tick that empties the board. It paints the closing
			// images into the background and notifies the applet.
			if (mState == STATE_GAME_OVER)
			{
				Graphics bg = mBackgroundImage.getGraphics();
				// sun
				if (!mApplet.mRes.mBrokenFilter)
					DrawAlpha(bg, mBackgroundImage, mApplet.mRes.mSpecialPixels[3], mApplet.mRes.mSpecialAlphaPixels[3], 0, 0, 97, 110);
				else
					bg.drawImage(mApplet.mRes.mSpecialImages[3], 0, 0, mApplet);    
				
				// lines to cursed sun
				if (!mApplet.mRes.mBrokenFilter)
					DrawAlpha(bg, mBackgroundImage, mApplet.mRes.mSpecialPixels[2], mApplet.mRes.mSpecialAlphaPixels[2], 88, 32, 220, 40);
				else
					bg.drawImage(mApplet.mRes.mSpecialImages[2], 88, 32, mApplet);    
				
				mApplet.GameOver();				
				
				bg.dispose();
			}
			
			mApplet.mBoardDirty = true;
		}
				
		



		// The discarding piece moves by its velocity every tick. The pixel buffer is grabbed
		// lazily for bomb and four-way pieces, whose pixels SkipMove does not set.
		if (mDiscardingPiece != null)
		{
			mApplet.mBoardDirty = true;
			mApplet.mSideBarDirty = true;
			
			mDiscardingPiece.mFX += mDiscardingPiece.mVelX;
			mDiscardingPiece.mFY += mDiscardingPiece.mVelY;
			
			if (mDiscardingMIC == null)
			{
				mDiscardingMIC = mApplet.GetMemoryImageContext(32, 32, true);
			}
			
			if (mDiscardingPixels == null)
			{
				mDiscardingPixels = Res.Grab(mDiscardingImage, 32, 32);
			}
			
			// Once the piece reaches the forge, melt it away a little each frame
			if ((mDiscardingPiece.mVelX <= 0 && mDiscardingPiece.mFX <= 36)
					|| (mDiscardingPiece.mVelX >= 0 && mDiscardingPiece.mFX >= 34))
			{				
				// Each melt frame lowers blue by 4 and green by 4 and raises red by 8, each only
				// while that channel stays in range. It then moves up to 1024 randomly chosen
				// pixels down one row; row 0 pixels become transparent.
				if (mDiscardingPiece.mShrinkage < 4096)
				{
					int alph = 4;
					int[] keysort = new int[32*32];
					for (int i=0; i<32*32; ++i)
					{
						int v = mDiscardingPixels[i];
						if ((v & 0xff) >= alph)
							v -= alph;
						if ((v & 0xff00) > 0x300)
							v -= 0x400;
						if ((v & 0xff0000) < 0xf80000)
							v += 0x80000;
						mDiscardingPixels[i] = v;
						keysort[i] = i;
					}
					
					// Swaps every position with a random one, so the first numshrink entries are a
					// random set of pixel indices.
					for (int i=0; i<keysort.length; ++i)
					{						
						int sel = (int) Math.min(Math.random() * 32 * 32, keysort.length-1);
						int temp = keysort[i];
						keysort[i] = keysort[sel];
						keysort[sel] = temp;
					}
					
					int numshrink = Math.min(mDiscardingPiece.mShrinkage, 1024);
					for (int i=0; i<numshrink; ++i)
					{
						if (keysort[i] >= 32)
						{
							mDiscardingPixels[keysort[i]] = mDiscardingPixels[keysort[i]-32];
						}
						else
							mDiscardingPixels[keysort[i]] = 0;
					}

					// The shrink count grows by 40 per frame until it reaches 4096. The piece is
					// held at x 34 and sinks 1 px for every 200 of shrinkage.
					mDiscardingPiece.mShrinkage += 40;
					
					mDiscardingPiece.mFX = 34; 
					mDiscardingPiece.mFY = mY + 178 + 24 + (mDiscardingPiece.mShrinkage/200);
					mDiscardingPiece.mVelX = 0;
					mDiscardingPiece.mVelY = 0;
					
					
				}
				else					
					mDiscardingPiece = null;
			}
				
			// Runs even on the frame that drops mDiscardingPiece, so the image shows the last
			// melted buffer.
			System.arraycopy(mDiscardingPixels, 0, mDiscardingMIC.mPixels, 0, 32*32);
			mApplet.UpdateMemoryImageContext(mDiscardingMIC);
			mDiscardingImage = mDiscardingMIC.mOutImage;            			
			
		}
		
		if (mShowingStars)
		{
			mApplet.mSideBarDirty = true;
			mApplet.mBoardDirty = true;
			mStarDist += 6;
			if (mStarDist > 64)
			{
				mShowingStars = false;				
			}			
		}
		
		// Once 200 ticks pass without a placement, the hints toggle every 20 ticks. After 6
		// toggles they end switched off.
		if (mFirstMove)
		{
			if (mUpdateCnt > 200 && mUpdateCnt % 20 == 0 && mFirstBlinkCount < 6)
			{
				mShowPossibleMoves = ! mShowPossibleMoves;
				mApplet.mBoardDirty = true;
				
				++mFirstBlinkCount;
			}
		}
		
		if (mLavaMoveDelay > 0)
			--mLavaMoveDelay;
		
		// When the delay reaches 0, the next piece is dealt and placed at the last known mouse
		// position.
		if (mNewPieceDelay > 0)
		{
			--mNewPieceDelay;
			if (mNewPieceDelay == 0)
			{
				NextMove();
				
				MouseMove(mLastMouseX, mLastMouseY);
				
				mApplet.mBoardDirty = true;
			}				
		}
		
		

		

		{
			// Labels rise 1 px every other tick until y reaches 0, and are removed when their life
			// runs out.
			Enumeration e = mPointsVector.elements();
			while (e.hasMoreElements())
			{
				mApplet.mBoardDirty = true;
				
				Points points = (Points) e.nextElement();
				if (mUpdateCnt % 2 == 0 && points.mY > 0)
					--points.mY;
				--points.mLife;
				if (points.mLife <= 0)
					mPointsVector.removeElement(points);					
			}			
		}

				
		
	}

	/**
	 * Columns are 32 px wide and start at x 21. For example, x 100 gives (100-21)/32 = 2. Any x
	 * left of 21 or at 309 or beyond gives -1.
	 */
	static int GetColAt(int x)
	{
		if (x < 16+5)
			return -1;
		final int CW = 32;
		int col = (x-(16+5)) / CW;
		if (col >= COLS)
			return -1;
		return col;
	}

	/**
	 * Rows are 32 px tall and start at y 24. For example, y 100 gives (100-24)/32 = 2. Any y above
	 * 24 or at 280 or beyond gives -1.
	 */
	static int GetRowAt(int y)
	{
		if (y < 26-2)
			return -1;
		final int RH = 32;
		
		int row = (y-(26-2)) / RH;
		
		if (row >= ROWS)
			return -1;
		
		return row;		
	}

	/**
	 * Left edge of a column in board coordinates; column 8 starts at 8*32+21 = 277.
	 */
	static int GetColX(int col)
	{
		final int CW = 32;
		return col * CW + (16+5);
	}
		
	
	/**
	 * Places a piece that ValidMove has accepted, scores it, deals the next piece and checks for a
	 * win. A completed line defers that check to the end of the conversion animation.
	 */
	void MakeMove(Piece piece, int col, int row)
	{		
		// In the clear-row tutorial step only (8, 5), the gap NextTutorial leaves at the end of
		// row 5, is accepted.
		if (mInTutorial && mTutorialNum == TUTORIAL_CLEAR_ROW && !(row == 5 && col == 8))
		{
			mApplet.GiveHelp(mApplet.mStrings.mStrings[33], mApplet.mStrings.mStrings[34], mApplet.mStrings.mStrings[0]);			
			return;
		}
		
		++mNoSkipCount;
		
		mShowPossibleMoves = false;
		mFirstMove = false;
		
		boolean checkwin = false;
		
		++mApplet.mTotalMoveCount;
		
		// A bomb removes the piece it lands on but leaves the square gold, and scores nothing.
		if (piece.mIsBomb)
		{
			mBoard[row][col] = null;

			mShowingStars = true;
			mStarX = GetColX(col) + 15;
			mStarY = GetRowY(row) + 15;
			mStarDist = 0;

			mApplet.ShakeBoard(3, 25);
			mApplet.PlaySound(3);
		}
		else
		{
			boolean converting = false;
			mColConvert = mRowConvert = -1;

			// Read before PutPiece, because PutPiece turns the square gold.
			boolean isgold = mIsGold[row][col];

			PutPiece(piece, col, row);

			
			
			int[][] dirs = new int[][] {
					{ 1, 0 },
					{ 0, 1 },
					{ -1, 0 },
					{ 0, -1 },
			};

			// Counts occupied orthogonal neighbours, 0 to 4, which indexes the score tables.
			int connect = 0;
			for (int dir=0; dir<dirs.length; ++dir)
			{
				int x2 = col + dirs[dir][0];
				int y2 = row + dirs[dir][1];

				if (y2 < 0 || x2 < 0 || x2 >= COLS || y2 >= ROWS)
					continue;

				if (mBoard[y2][x2] != null)
					++connect;
			}

			// Score depends on the number of neighbours; the second table applies on gold squares
			int[] connectpoints = new int[] { 10, 10, 30, 60, 100 };
			int[] connectpoints2 = new int[] { 2, 2, 4, 6, 8 };


			int points = connectpoints[connect];
			int points2 = connectpoints2[connect];
			
			
			// The row and column are checked after PutPiece, so the new piece counts toward
			// filling them.
			boolean fullrow = true;
			for (int i=0; i<COLS; ++i)
			{
				if (mBoard[row][i] == null)
					fullrow = false;
			}

			if (fullrow)
			{
				converting = true;
				mRowConvert = row;
				points += 100;
				points2 += 10;
			}


			boolean fullcol = true;
			for (int i=0; i<ROWS; ++i)
			{
				if (mBoard[i][col] == null)
					fullcol = false;
			}

			if (fullcol)
			{
				converting = true;
				mColConvert = col;
				points += 100;
				points2 += 10;
			}

			// Completing a row and a column at once adds 300 (30 on gold) on top of both line
			// bonuses. For example, 2 neighbours completing a row scores 30+100 = 130 on a plain
			// square, or 4+10 = 14 on gold. Either total is then scaled by mPointsMult.
			if (fullrow && fullcol)
			{
				points += 300;
				points2 += 30;
			}

			if (isgold)
				points = points2;				

			
			
			points = (int) (points * mPointsMult);

			mPoints += points;

			// The label is placed in applet coordinates, centred over the piece and 8 px above it.
			Points pt = new Points(mApplet, points, mX + piece.mX+15, piece.mY-8);
			mPointsVector.addElement(pt);
			
			if (converting)
			{
				mApplet.PlaySound(7);
				
				mState = STATE_CONVERTING;
				mConvertDir = 1;
				mConvertNum = 0;

				// Set to 1 so the decrement below leaves the skip count at 0; a completed line
				// wipes out all earlier discards.
				mSkipCount = 1;
			}
			else
				checkwin = true;
		}

		mApplet.mBoardDirty = true;

		mApplet.PlaySound(4);
		

		// Any other placement takes back one discard, for example 2 down to 1.
		if (mSkipCount > 0)
		{
			mApplet.PlaySound(6);
			--mSkipCount;
		}		
		
		mApplet.mSideBarDirty = true;

		
		// Draw paints the new piece into the background before its next blit.
		mDirtySquares.addElement(new Point(col, row));

		
		if (mInTutorial)
		{
			++mTutorialPieceNum;
			
			// In the more-pieces step, four placements advance the tutorial. The listed steps
			// advance after one placement, and the others just deal the next piece.
			switch (mTutorialNum)
			{
			case TUTORIAL_MORE_PIECES:
				if (mTutorialPieceNum == 4)
					NextTutorial();
				else
					NextMove();
				break;
			case TUTORIAL_FIRST_PIECE:
			case TUTORIAL_BIG_MATCH:
			case TUTORIAL_COOL_FORGE:
			case TUTORIAL_FOURWAY:
			case TUTORIAL_BOMB:
				NextTutorial();				
				break;
			default:
				NextMove();
				break;
			}
		}
		else
			NextMove();

		
		
		// Runs after the next piece is dealt, because a win turns the held piece into a four-way
		// piece.
		if (checkwin)
			CheckWin();
	}

	/**
	 * Used by ValidMove to allow a free first placement and by MakeRandomPiece to hold back
	 * special pieces on a nearly empty board.
	 */
	int CountPieces()
	{		
		int piececnt = 0;
		for (int r=0; r<ROWS; ++r)
		{
			for (int c=0; c<COLS; ++c)
			{
				if (mBoard[r][c] != null)
					++piececnt;
			}						
		}
		return piececnt;
	}
	
	/**
	 * Placing a piece always marks its square gold and snaps the piece's screen position to the
	 * square.
	 */
	void PutPiece(Piece piece, int col, int row)
	{
		mIsGold[row][col] = true;
		mBoard[row][col] = piece;
		piece.mInvisible = false;
		piece.mCol = col;
		piece.mRow = row;
		piece.mX = Board.GetColX(col);
		piece.mY = Board.GetRowY(row);
	}

	
	
	void RedrawBackground()
	{
		for (int r=0; r<Board.ROWS; ++r)
		{
			for (int c=0; c<Board.COLS; ++c)
			{
				RedrawBackground(c, r);
			}
		}
		
	}
	
	
	/**
	 * The clip limits drawing to this square, so the whole base image can be drawn at the origin
	 * to restore just this square. Gold and then the piece are layered on top. Pieces are left out
	 * while invisible or during the shrinking phase.
	 */
	void RedrawBackground(int col, int row)
	{
		Graphics g = mBackgroundImage.getGraphics();

		final int CW=32, RH=32;

		
		g.setClip(Board.GetColX(col), Board.GetRowY(row), CW, RH);
		
		g.drawImage(mApplet.mRes.mImages[0], 0, 0, mApplet);
		
		if (mIsGold[row][col])
			g.drawImage(mApplet.mRes.mBoardGoldImage, 0, 0, mApplet);

		Piece piece = mBoard[row][col];
		if (piece != null && ! piece.mInvisible && mState != STATE_SHRINKING_PIECES)
		{					
			// Four-way pieces, and every piece when the filter is broken, use the plain images
			// instead of alpha blending.
			if (!piece.mIsFourWay && !mApplet.mRes.mBrokenFilter)
				DrawAlpha(g, mBackgroundImage, mApplet.mRes.mIconPixels[piece.mIcon][piece.mColor], mApplet.mRes.mAlphaPixels[piece.mIcon], piece.mX, piece.mY, 32, 32);
			else
				DrawAliasedPiece(g, piece, piece.mX, piece.mY);
		}
		
		g.dispose();
	}


	
	
	/**
	 * Advances to the next tutorial step. A fresh background is built for each step, which drops
	 * the previous step's text. The step's board and text are set up, and either a piece is dealt
	 * or a next button is shown. mTutorialNum starts at -1 so the first call shows
	 * TUTORIAL_FIRST_PIECE.
	 */
	void NextTutorial()
	{
		++mTutorialNum;
		
		mDirtySquares.removeAllElements();
				
		mApplet.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		
		mBackgroundImage = mApplet.createImage(mWidth, mHeight);
		Graphics g = mBackgroundImage.getGraphics();
		
		g.drawImage(mApplet.mRes.mImages[0], 0, 0, mApplet);

		
		String text = "";
		boolean hasnextbutton = false;
		
		switch (mTutorialNum)
		{
		case TUTORIAL_FIRST_PIECE:
			text = mApplet.mStrings.mStrings[18];
			
			Piece piece = new Piece();			
			piece.mIsFourWay = true;			
			PutPiece(piece, 4, 5);
			
			break;
		case TUTORIAL_FIRST_PIECE_DONE:
			text = mApplet.mStrings.mStrings[19];
			hasnextbutton = true;
			break;
		case TUTORIAL_MORE_PIECES:
			text = mApplet.mStrings.mStrings[20];
			break;
		case TUTORIAL_MORE_PIECES_DONE:
			text = mApplet.mStrings.mStrings[21];
			hasnextbutton = true;
			break;
			
		case TUTORIAL_CLEAR_ROW:
			
			text = mApplet.mStrings.mStrings[22];
			
			ResetBoard();

			// Fills row 5 in columns 0 to 7. Column 8 is left for the scripted piece (colour 5,
			// icon 7), which matches its colour-5 neighbour at column 7 and completes the row.
			int[] colors = new int[] { 3, 3, 3, 4, 4, 5, 5, 5 };
			int[] icons = new int[] { 4, 2, 3, 3, 4, 4, 5, 6 };
			
			for (int i=0; i<8; ++i)
			{
				piece = new Piece();
				piece.mColor = colors[i];
				piece.mIcon = icons[i];
				PutPiece(piece, i, 5);								
			}			
			break;
			
		case TUTORIAL_CLEAR_ROW_DONE:
			
			text = mApplet.mStrings.mStrings[23];
			hasnextbutton = true;
			
			break;
		case TUTORIAL_USE_FORGE:
			text = mApplet.mStrings.mStrings[24];
			
			ResetBoard();

			piece = new Piece();			
			piece.mColor = 2;
			piece.mIcon = 2;
			
			PutPiece(piece, 4, 6);
			break;
			
		case TUTORIAL_COOL_FORGE:
			text = mApplet.mStrings.mStrings[25];
			break;
			
		case TUTORIAL_FORGE_DONE:
			text = mApplet.mStrings.mStrings[26];
			hasnextbutton = true;
			break;
			
		case TUTORIAL_BIG_MATCH:
		{
			text = mApplet.mStrings.mStrings[27];
			
			ResetBoard();

			int[][] tilecolors = new int[][] {
					{ 1, -1, 4, 2, 0, },
					{ 0, 3, 3, 5, -1, },
					{ -1, 1, -1, 3, 2, },
					{ 2, 1, -1, 6, 4, },
			};

			// -1 leaves the square empty
			int[][] tileicons = new int[][] {
					{ 0, -1, 1, 2, 6 },
					{ 2, 2, 0, 7, -1 },
					{ -1, 5, -1, 5, 4 },
					{ 4, 2, -1, 3, 3 },
			};


			// The four-by-five patterns are copied to columns 2 to 6 and rows 4 to 7.
			for (int r=0; r<tileicons.length; ++r)
			{
				for (int c=0; c<tilecolors[0].length; ++c)
				{
					if (tileicons[r][c] != -1)
					{
						piece = new Piece();
						piece.mColor = tilecolors[r][c];
						piece.mIcon = tileicons[r][c];
						PutPiece(piece, c+2, r+4);
					}
				}
			}			


			{

				// All of row 6 is made gold, so the player can see the lower gold-square scores.
				for (int c=0; c<Board.COLS; ++c)
				{
					mIsGold[6][c] = true;
				}
			}
	
			break;
		}
		case TUTORIAL_BIG_MATCH_DONE:
			
			text = mApplet.mStrings.mStrings[28];
			hasnextbutton = true;
			
			break;
			
		case TUTORIAL_FOURWAY:
			
			text = mApplet.mStrings.mStrings[29];
			break;

		case TUTORIAL_BOMB:
			
			text = mApplet.mStrings.mStrings[30];
			break;
			
		case TUTORIAL_BOMB_DONE:
			
			text = mApplet.mStrings.mStrings[31];
			hasnextbutton = true;
			break;
			
		case TUTORIAL_DONE:
			
			text = mApplet.mStrings.mStrings[32];
			
			ResetBoard();			
			mApplet.TutorialOver();
			break;
		}
		
		
		g.setFont(mTutorialFont);
		FontMetrics fmetrics = g.getFontMetrics();
		
		// Word-wrap the tutorial text to 200 pixels
		int tpos = 0;
		Vector stringlist = new Vector();
		String line = "";
		// Each pass takes one word together with the spaces before it. If adding it would make the
		// line wider than 200 px, the line so far is stored and the word starts a new line without
		// those spaces.
		while (tpos < text.length())
		{
			int start = tpos;
			while (tpos < text.length() && text.charAt(tpos) == ' ')
				++tpos;

			int word = text.indexOf(" ", tpos);
			if (word == -1)
				word = text.length();

			String test = line + text.substring(start, word);
			int width = fmetrics.stringWidth(test);

			if (width > 200)
			{
				stringlist.addElement(line);
				line = text.substring(tpos, word);
			}
			else
				line = test;

			tpos = word;
		}

		if (! line.equals(""))
			stringlist.addElement(line);
		
		
		
		
		g.setColor(Color.black);
		// The text box grows 14 px per line plus 16 px of padding; 5 lines give a height of 86.
		g.fillRect(32, 26, 274, stringlist.size() * 14 + 16);

		g.setColor(new Color(0xff, 0xdc, 0x96));		
		
		for (int i=0; i<stringlist.size(); ++i)
		{	
			line = (String)stringlist.elementAt(i);
			g.drawString(line, 96, 26 + 18 + i*14);			
		}
		
		if (!mApplet.mRes.mBrokenFilter)
			DrawAlpha(g, mBackgroundImage, mApplet.mRes.mSpecialPixels[3], mApplet.mRes.mSpecialAlphaPixels[3], 0, 0, 97, 110);
		else
			g.drawImage(mApplet.mRes.mSpecialImages[3], 0, 0, mApplet);    
		
		
		// Repaints every square that has a piece or gold into the new background, since it starts
		// from the bare base image.
		mTutorialPieceNum = 0;
		for (int r=0; r<Board.ROWS; ++r)
		{
			for (int c=0; c<Board.COLS; ++c)
			{
				if (mBoard[r][c] != null || mIsGold[r][c])
					RedrawBackground(c, r);
			}
		}			
		
		if (hasnextbutton)
		{
			if (!mApplet.mRes.mBrokenFilter)
				DrawAlpha(g, mBackgroundImage, mApplet.mRes.mSpecialPixels[4], mApplet.mRes.mSpecialAlphaPixels[4], 194, 234, 114, 43);
			else
				g.drawImage(mApplet.mRes.mSpecialImages[4], 194, 234, mApplet);    				
		}
		
		g.dispose();

		// A step with a next button, or the final step, leaves no piece to place. Every other step
		// deals one.
		if (mTutorialNum == TUTORIAL_DONE || hasnextbutton)
			mDraggingPiece = null;

		else 
			NextMove();

		mHasNextButton = hasnextbutton;		
	}

	/**
	 * Hides the held piece when the pointer leaves; the next MouseMove makes it visible again.
	 */
	void MouseLeave()
	{		
		if (mDraggingPiece == null)
			return;
		
		if (! mDraggingPiece.mInvisible)
		{
			mApplet.mBoardDirty = true;
			mDraggingPiece.mInvisible = true;						
		}		
	}

	/**
	 * True while the visible held piece's left edge is at or left of board x 16.
	 */
	boolean DraggingOverSideBar()
	{
		if (mDraggingPiece != null && !mDraggingPiece.mInvisible && mDraggingPiece.mX <= 16)
			return true;
		return false;
	}

	
	
	/**
	 * Fills the hint cache for the held piece. It is called after every deal and after a
	 * conversion removes pieces.
	 */
	void DetermineValidMoves()
	{
		for (int r=0; r<ROWS; ++r)
		{
			for (int c=0; c<COLS; ++c)
			{				
				mIsValidMove[r][c] = ValidMove(mDraggingPiece, c, r, null);
			}
		}
				
	}
	
	/**
	 * Top edge of a row in board coordinates; row 7 starts at 7*32+22 = 246.
	 */
	static int GetRowY(int row)
	{
		final int RH = 32;
		return row*RH+26-4;
	}
	
	
	
	/**
	 * Draws the held piece only while the player can place it. It adds a 48x48 glow centred on the
	 * piece, using the second light image when a valid square is highlighted, then the piece image
	 * for bomb, four-way or plain. A slow or broken filter falls back to plain images.
	 */
	void DrawDragging(Graphics g)
	{
	    boolean pieceselected = (mDraggingPiece != null && !mDraggingPiece.mInvisible && !mApplet.mShaking && mState == STATE_DRAGGING);
	    if (pieceselected)
	    {
	        boolean hilite;
	        
	        hilite = false;
	        if (mHiliteCol != -1)
	            hilite = true;

	        final int SIZE = 32;
	        
	        boolean drawadditive = (!mApplet.mRes.mBrokenFilter && !mApplet.mRes.mSlowFilter);
	        	
	        if (drawadditive)
	            DrawAdditive(g, mApplet.mImage, mApplet.mRes.mLightPixels[mDraggingPiece.mColor][hilite ? 1 : 0], mX + mDraggingPiece.mX-8, mDraggingPiece.mY-8, SIZE+16, SIZE+16);
	        
	        if (mDraggingPiece.mIsBomb)
	        {
	        	if (drawadditive)
	            	DrawAlpha(g, mApplet.mImage, mApplet.mRes.mSpecialPixels[mDraggingPiece.mIcon], mApplet.mRes.mSpecialAlphaPixels[mDraggingPiece.mIcon], mX + mDraggingPiece.mX, mDraggingPiece.mY, SIZE, SIZE);
	            else 
	            	g.drawImage(mApplet.mRes.mSpecialImages[mDraggingPiece.mIcon],  mX + mDraggingPiece.mX, mDraggingPiece.mY, SIZE, SIZE, mApplet);
	        }
	        else if (mDraggingPiece.mIsFourWay)
	        {
				g.drawImage(mApplet.mRes.mImages[3],  mX + mDraggingPiece.mX, mDraggingPiece.mY, mApplet);
	        }		
	        else
	        {	            
	        	if (drawadditive)
	            	DrawAlpha(g, mApplet.mImage, mApplet.mRes.mIconPixels[mDraggingPiece.mIcon][mDraggingPiece.mColor], mApplet.mRes.mAlphaPixels[mDraggingPiece.mIcon], mX + mDraggingPiece.mX, mDraggingPiece.mY, SIZE, SIZE);
	            else
	            	DrawAliasedPiece(g, mDraggingPiece, mX + mDraggingPiece.mX, mDraggingPiece.mY);
	        }
	    }
	}
	

	


	
	
	
	/**
	 * Checks in order: the square must be on the board; a bomb must hit an occupied square; any
	 * other piece needs an empty square. On an empty board any square is accepted. Otherwise every
	 * occupied neighbour must share the colour or the icon unless either piece is four-way, and at
	 * least one neighbour must exist. A null reason is replaced by a scratch array.
	 */
	boolean ValidMove(Piece piece, int col, int row, int[] reason)
	{
		if (reason == null)
			reason = new int[1];
		
		reason[0] = MOVE_VALID;
		
		if (col < 0 || row < 0 || col >= COLS || row >= ROWS)
			return false;

		if (piece.mIsBomb)
		{
			if (mBoard[row][col] != null)
				return true;
			
			reason[0] = MOVE_BOMB_EMPTY;
			return false;
		}
		
		
		if (mBoard[row][col] != null)
		{
			reason[0] = MOVE_NOT_EMPTY;
			return false;
		}
		
		if (CountPieces() == 0)
		{
			return true;
		}
		
		int[][] dirs = new int[][] {
				{ 1, 0 },
				{ 0, 1 },
				{ -1, 0 },
				{ 0, -1 },
		};
		
		// Every neighbour must share the colour or the icon, unless one side is a four-way piece
		boolean connect = false;
		for (int dir=0; dir<dirs.length; ++dir)
		{
			int x2 = col + dirs[dir][0];
			int y2 = row + dirs[dir][1];
			
			if (y2 < 0 || x2 < 0 || x2 >= COLS || y2 >= ROWS)
				continue;
					
			if (mBoard[y2][x2] != null)
			{
				connect = true;				
				
				Piece piece2 = mBoard[y2][x2];
				// For example, a colour 3 icon 5 piece may sit beside colour 3 icon 2 or colour 1
				// icon 5, but not beside colour 2 icon 2.
				if (!piece2.mIsFourWay && !piece.mIsFourWay)
				{
					if (piece.mColor != piece2.mColor && piece.mIcon != piece2.mIcon)
					{
						reason[0] = MOVE_NOT_MATCHING;
						return false;
					}
				}
			}
		}		

		if (!connect)
		{
			reason[0] = MOVE_NOT_TOUCHING;
		}

		return connect;		
	}
	
	
	 
	/**
	 * Builds the next piece. Tutorial steps script the colour, icon or kind. Normal play gives a
	 * chance of a four-way piece and then of a bomb, both only when more than 2 pieces are on the
	 * board. Otherwise the icon and colour are random within the current level's ranges.
	 */
	Piece MakeRandomPiece()
	{		
		Piece piece;
		
		do
		{
			piece = new Piece();
			
			if (mInTutorial)
			{
				switch (mTutorialNum)
				{
				case TUTORIAL_FIRST_PIECE:
					break;
				case TUTORIAL_MORE_PIECES:
				{
					// mTutorialPieceNum counts the placements already made in the current step, so
					// each of the four pieces in this step is fixed.
					switch (mTutorialPieceNum)
					{
					case 0:
						piece.mColor = 1;
						break;
					case 1:
						piece.mIcon = 1;
						break;
					case 2:
						piece.mColor = 2;
						piece.mIcon = 2;
						break;
					case 3:
						piece.mColor = 3;
						piece.mIcon = 2;
					}
					break;
				}
				case TUTORIAL_CLEAR_ROW:
				{
					piece.mColor = 5;
					piece.mIcon = 7;
					break;
				}
				
				case TUTORIAL_BIG_MATCH:
				{
					piece.mColor = 3;
					piece.mIcon = 5;
					break;
				}
				
				case TUTORIAL_COOL_FORGE:
				{
					
					piece.mColor = 4;
					piece.mIcon = 2;						
					break;
				}
				
				case TUTORIAL_FOURWAY:
				{
					piece.mIsFourWay = true;
					piece.mColor = 7;
					break;
				}

				case TUTORIAL_BOMB:
				{
					piece.mIsBomb = true;
					piece.mColor = 7;
					break;
				}
				case TUTORIAL_BIG_MATCH_DONE:
				case TUTORIAL_CLEAR_ROW_DONE:
					break;

				case TUTORIAL_DONE:
					break;
				}
			}
			else
			{
				if (Math.random() < mFourwayChance && CountPieces() > 2)
				{
					piece.mIsFourWay = true;
					piece.mColor = 7;
				}
				else if (Math.random() < mBombChance && CountPieces() > 2)
				{
					piece.mIsBomb = true;
					piece.mColor = 7;
				}
				else
				{
					// The min keeps the result below the count even if the random product reaches
					// it.
					piece.mIcon = (int) Math.min(Math.random() * mNumIcons, mNumIcons-1);
					piece.mColor = (int) Math.min(Math.random() * mNumColors, mNumColors-1);
				}
			}
			
		} while (!mInTutorial && mLastPiece != null && mLastPiece.mColor == piece.mColor && mLastPiece.mIcon == piece.mIcon);
		
		// Outside the tutorial, the loop above re-rolls any piece equal in colour and icon to the
		// previous one before it is recorded here.
		mLastPiece = piece;
		return piece;		
	}
	
	/**
	 * The board is won when all 72 squares are gold. The bonus is (1000 + 250 per board cleared)
	 * times the multiplier; the third board at multiplier 2 adds 3000. The held piece then becomes
	 * a four-way piece, which fits on any square of the next board.
	 */
	boolean CheckWin()
	{
		boolean win = true;
		for (int r=0; r<ROWS; ++r)
		{
			for (int c=0; c<COLS; ++c)
			{
				if (! mIsGold[r][c])
					win = false;
			}
		}
		
		if (win)
		{
			mPoints += (1000 + mBoardsCleared*250) * mPointsMult;
			ClearBoard();
			
			mDraggingPiece.mColor = 7;
			mDraggingPiece.mIsBomb = false;
			mDraggingPiece.mIsFourWay = true;			
		}
		
		return win;		
	}
	
	
	/**
	 * Paints one frame: first the queued squares into the background, then the background, and
	 * then overlays in order. The overlays are level badge, shrinking pieces, hints, hover square,
	 * glint, flashes, stars, discard, score labels and end-of-board text.
	 */
	void Draw(Graphics g)
	{
        boolean useAdditive = !mApplet.mRes.mBrokenFilter;
        
		while (mDirtySquares.size() > 0)
		{
			Point pt = (Point)mDirtySquares.firstElement();
			RedrawBackground(pt.x, pt.y);
			mDirtySquares.removeElementAt(0);
		}		
        
        

		
		g.drawImage(mBackgroundImage, Board.mX, Board.mY, mApplet);
		
		
        // The badge shows only above level 1. For example, skill 2 (bias 3) on its first board
        // shows 4.
        if (mBoardsCleared+mSkillBias > 0)
        {        	
            String levelstring = "" + (mBoardsCleared+mSkillBias+1);
        	
            g.drawImage(mApplet.mRes.mImages[30], 406, 0, mApplet);
            g.setFont(mLevelFont);
            FontMetrics fmetrics = g.getFontMetrics();
            int width = fmetrics.stringWidth(levelstring);
            
			g.setColor(new Color(0xff, 0xff, 0xff));            
            
            g.drawString(levelstring, 406+15-width/2, 18);
        }
        
        
		if (mState == STATE_SHRINKING_PIECES)
		{			
			for (int r=0; r<ROWS; ++r)
			{
				for (int c=0; c<COLS; ++c)
				{
					Piece piece = mBoard[r][c];
					
					if (piece != null)
					{					
						// Shrinking pieces are drawn centred, offset by half the shrinkage and
						// sized 32 minus it.
						DrawAliasedPiece(g, piece, mX + piece.mX+piece.mShrinkage/2, piece.mY+piece.mShrinkage/2, 32-piece.mShrinkage, 32-piece.mShrinkage);
					}
				}
			}			
		}
		
        boolean pieceselected = (mDraggingPiece != null && !mDraggingPiece.mInvisible && !mApplet.mShaking && mState == STATE_DRAGGING);
		
		
		if (mDraggingPiece != null && !mDraggingPiece.mIsBomb)
		{			
			if (mShowPossibleMoves)
			{
				for (int r=0; r<ROWS; ++r)
				{
					for (int c=0; c<COLS; ++c)
					{
						if (mIsValidMove[r][c])
						{							
							Image img = mApplet.mRes.mBoardHiliteImage;
                            if (mIsGold[r][c])
                                img = mApplet.mRes.mBoardGoldHiliteImage;
                            				            
	                        // The highlight image covers the whole board and is clipped to one
	                        // square, so each square shows its own part of it.
	                        Graphics clip = g.create();
	                        clip.clipRect(mX + GetColX(c), GetRowY(r), 32, 32);
	                        clip.drawImage(img, mX, 0, mApplet);
	                        clip.dispose();
										
						}					
					}
				}
			}
		}
		
		
		if (mHiliteCol != -1 && pieceselected)
		{		
            Image img = mApplet.mRes.mBoardHiliteImage;
            if (mIsGold[mHiliteRow][mHiliteCol])
                img = mApplet.mRes.mBoardGoldHiliteImage;
                
            
            Graphics clip = g.create();
            clip.clipRect(mX + GetColX(mHiliteCol), GetRowY(mHiliteRow), 32, 32);
            clip.drawImage(img, mX, 0, mApplet);
            clip.dispose();
		}
		
		if (mShowingSun)
		{
			// The sun glint sweeps diagonally across the gold squares
			for (int r=0; r<ROWS; ++r)
			{
				for (int c=0; c<COLS; ++c)
				{
					if (mIsGold[r][c])
					{
						// dx is 0 at the bottom-left square and 15 at the top-right. A gold square
						// is lit while mSunPosition - 2*dx is between 0 and 5, and that value
						// picks a 32 px frame from the glint strip. The top-right square is lit at
						// positions 30 to 35, just before the sweep ends at 36.
						int dx = (c + (7-r));
						int num = mSunPosition - dx*2;
						if (num >= 0 && num < 6)
						{
                            Graphics clip = g.create();
                        	clip.clipRect(mX + GetColX(c), GetRowY(r), 32, 32);
                        	clip.drawImage(mApplet.mRes.mImages[21], mX + GetColX(c)-num*32, GetRowY(r), mApplet);
                        	clip.dispose();

                        	Piece piece = mBoard[r][c];
                        	if (piece != null)
                        		DrawAliasedPiece(g, piece, mX + piece.mX, piece.mY);
														
						}
					}
				}						
			}			
		}
		
		
        // The flashes and score labels are clipped to the board area.
        Graphics clip = g.create();
        clip.clipRect(Board.mX, 0, Board.mWidth, Board.mHeight);
        
		if (mState == STATE_CONVERTING)
		{
			for (int z=0; z<2; ++z)
			{					
				if ( (z == 0 && mColConvert == -1) || (z == 1 && mRowConvert == -1) )
					continue;					
				
				int x, y, w, h;
				if (z == 0)
				{
					x = GetColX(mColConvert);
					y = GetRowY(0);
					w = 32;
					h = 8*32;
				}
				else
				{
					x = GetColX(0);
					y = GetRowY(mRowConvert);
					w=9*32;
					h=32;
				}
				
				// The colour rises from black at 0 to (255, 200, 64) at 75 and stays capped above
				// that. Without additive drawing, a solid fill appears only from 50 on.
				int r = Math.min(mConvertNum * 255 / 75, 255);
				int g2 = Math.min(mConvertNum * 200 / 75, 255);
				int b2 = Math.min(mConvertNum * 64 / 75, 255);
				
				Color color = new Color(r, g2, b2);
				
				
				if (useAdditive)
					DrawAdditive(clip, mApplet.mImage, color, mX + x, y, w, h);
				else if (mConvertNum >= 50)
				{
					clip.setColor(color);						
					clip.fillRect(mX + x, y, w, h);
				}
					
			}
							
		}
		else if (mState == STATE_CLEARING_PIECES || mState == STATE_RESETTING_BOARD)
		{
			int r = Math.min(mConvertNum * 255 / 75, 255);
			int g2 = Math.min(mConvertNum * 200 / 75, 255);
			int b2 = Math.min(mConvertNum * 64 / 75, 255);
			
			Color color = new Color(r, g2, b2);
			
			for (int row=0; row<ROWS; ++row)
			{
				for (int col=0; col<COLS; ++col)
				{
					if (mIsClearing[row][col])
					{
						if (useAdditive)
							DrawAdditive(clip, mApplet.mImage, color, mX + GetColX(col), GetRowY(row), 32, 32);
						else if (mConvertNum >= 50)
						{
							clip.setColor(color);
							clip.fillRect(mX + GetColX(col), GetRowY(row), 32, 32);
						}
					}
				}
			}
			
		}
		
		
		if (mShowingStars)
		{
			// Eight stars fly out from the bomb's target: four straight directions and four
			// diagonals scaled to 0.35.
			double[][] ODIST = new double[][] {
				{ 1, 0 },
				{ 0, 1 },
				{ -1, 0 },
				{ 0, -1 },
				{ 0.35, 0.35 },
				{ -0.35, 0.35 },
				{ -0.35, -0.35 },
				{ 0.35, -0.35 },
			};
			for (int i=0; i<ODIST.length; ++i)
			{
				int x = mStarX + (int)(ODIST[i][0] * mStarDist);
				int y = mStarY + (int)(ODIST[i][1] * mStarDist);
				
				g.drawImage(mApplet.mRes.mImages[28], mX + x-12, y-10, mApplet);								
			}
		}
		
		if (mDiscardingPiece != null && mDiscardingPiece.mShrinkage == 0 && mDiscardingImage != null)
            g.drawImage(mDiscardingImage, (int)mDiscardingPiece.mFX, (int)mDiscardingPiece.mFY, mApplet);
		
		{
			Enumeration e = mPointsVector.elements();
			while (e.hasMoreElements())
			{				
				Points points = (Points) e.nextElement();
				points.Draw(clip);
			}			
		}

		clip.dispose();
		
		
		if (mState == STATE_GAME_OVER)
		{

			// Every line is drawn 25 times at offsets from -2 to 2. The 24 black passes form an
			// outline, and the final (0, 0) pass, where x and y are both 4, draws the coloured
			// face.
			Rectangle bounds = new Rectangle(120, 16, 298, 266);
			
			// The text is drawn at each offset as an outline; the last pass (0, 0) is the coloured face
			int[] xpositions = new int[] { -2, -1, 1, 2, 0 };
			int[] ypositions = new int[] { -2, -1, 1, 2, 0 };
			
			for (int y=0; y<5; ++y)
			{
				for (int x=0; x<5; ++x)
				{
					g.setFont(mGameStatsFont);
					
					if (x == 4 && y == 4)
						g.setColor(new Color(0xff, 0xa0, 0x3c));
					else
						g.setColor(Color.black);
					
					
					// The time is shown as minutes and seconds; 125 seconds reads 2:05.
					DrawColumn(g, bounds, xpositions[x], 90+ypositions[y], mApplet.mStrings.mStrings[42], (mGameLengthSec/60)+":"+((mGameLengthSec%60)/10)+""+((mGameLengthSec%10)));
					DrawColumn(g, bounds, xpositions[x], 110+ypositions[y], mApplet.mStrings.mStrings[43], "" + mBoardsCleared);
					DrawColumn(g, bounds, xpositions[x], 130+ypositions[y], mApplet.mStrings.mStrings[44], "" + mHighestNoSkipCount);

					int offset = 2;
					// When doScore is 2, the high score is shown if one is known. When it is 0,
					// the points are shown. In both cases the lines below move down 20 px.
					if (mApplet.doScore == 2)
					{
						offset += 20;
						if (mApplet.mHighScore != -1)
							DrawColumn(g, bounds, xpositions[x], 150+ypositions[y], mApplet.mStrings.mStrings[53], "" + mApplet.mHighScore);
					}
					else if (mApplet.doScore == 0)
					{
						DrawColumn(g, bounds, xpositions[x], 150+ypositions[y], mApplet.mStrings.mStrings[45], "" + mPoints);					
						offset += 20;
					}


					if (x == 4 && y == 4)
						g.setColor(new Color(252, 100, 52));
					
					DrawCentered(g, bounds, xpositions[x], 150+offset+ypositions[y], mApplet.mStrings.mStrings[46]);
					
					g.setFont(mRankingFont);
					
					if (x == 4 && y == 4)
						g.setColor(new Color(250, 187, 102));
					
					DrawCentered(g, bounds, xpositions[x], 170+offset+ypositions[y], mRankName);

					g.setFont(mGameStatsFont);

					
					
					if (x == 4 && y == 4)
						g.setColor(Color.white);
					else
						g.setColor(Color.black);
					
					if (mApplet.mOtherButton != null)
					{
						if (mApplet.mOtherButton.mId != Alchemy.BUTTON_PLAY_AGAIN)
							DrawCentered(g, bounds, xpositions[x], 206+ypositions[y], mApplet.mStrings.mStrings[52]);
					}
				}				
			}			
		}		
		else if (mState == STATE_BOARD_COMPLETED)
		{
			
			Rectangle bounds = new Rectangle(120, 16, 298, 266);
			
			int[] xpositions = new int[] { -2, -1, 1, 2, 0 };
			int[] ypositions = new int[] { -2, -1, 1, 2, 0 };
			
			for (int y=0; y<5; ++y)
			{
				for (int x=0; x<5; ++x)
				{				
					g.setColor(Color.black);
					g.setFont(mBigBoardClearFont);
					
					if (x == 4 && y == 4)					
						g.setColor(new Color(0xff, 0xdc, 0x60));
					
					
					DrawCentered(g, bounds, xpositions[x], 16+ypositions[y], (mBoardsCleared+mSkillBias+1)+Strings.OrderSuffix(mSkillBias+mBoardsCleared+1)+" "+mApplet.mStrings.mStrings[51]);
					g.setFont(mGameStatsFont);
					
					if (x == 4 && y == 4)
						g.setColor(new Color(0xff, 0xa0, 0x3c));
					
					DrawColumn(g, bounds, xpositions[x], 60+ypositions[y], mApplet.mStrings.mStrings[49], ""+(mGameLengthSec/60)+":"+((mGameLengthSec%60)/10)+""+((mGameLengthSec%10)));
					// mBoardsCleared is only increased at the end of the reset pass, so the board
					// just completed is added here.
					DrawColumn(g, bounds, xpositions[x], 80+ypositions[y], mApplet.mStrings.mStrings[43], "" + (mBoardsCleared+1));
					DrawColumn(g, bounds, xpositions[x], 100+ypositions[y], mApplet.mStrings.mStrings[44], "" + mHighestNoSkipCount);

					DrawColumn(g, bounds, xpositions[x], 120+ypositions[y], mApplet.mStrings.mStrings[50], "" + mPoints);

					
					
					if (x == 4 && y == 4)
						g.setColor(new Color(252, 100, 52));
					
					String curranktext = mApplet.mStrings.mStrings[47];
					String nextranktext = mApplet.mStrings.mStrings[48];

					DrawColumn(g, bounds, xpositions[x], 160+ypositions[y], curranktext, nextranktext);
					
					FontMetrics fmetrics = g.getFontMetrics();
					int currankwidth = fmetrics.stringWidth(curranktext);
					int nextrankwidth = fmetrics.stringWidth(nextranktext);
					
					g.setFont(mSmallRankingFont);
					if (x == 4 && y == 4)
						g.setColor(new Color(250, 187, 102));
					fmetrics = g.getFontMetrics();

					// Fall back to smaller fonts when the rank name is too wide
					int namewidth = fmetrics.stringWidth(mRankName);
					// The rank name falls back from the 18 pt font to 14 pt, then to 12 pt, while
					// it is wider than 168 px.
					if (namewidth > 168)
					{
						g.setFont(mGameStatsFont);
						fmetrics = g.getFontMetrics();
						namewidth = fmetrics.stringWidth(mRankName);
						if (namewidth > 168)
						{
							g.setFont(mTinyRankFont);
							fmetrics = g.getFontMetrics();
							namewidth = fmetrics.stringWidth(mRankName);														
						}						
					}
							
					
					// The name is centred under the current-rank label when it is narrower than
					// the label, otherwise it is left-aligned at 16 px.
					g.drawString(mRankName, bounds.x + 16 + Math.max(0, (currankwidth-namewidth)/2) + xpositions[x], bounds.y + ypositions[y] + 160+20 + fmetrics.getAscent());
					
					String nextrankstr;
					// 0 means no higher rank exists, which is shown as a dash.
					if (mNextRankPoints != 0)
						nextrankstr = mNextRankPoints + "";
					else
						nextrankstr = "-";
					
					int nextrankstrwidth = fmetrics.stringWidth(nextrankstr);
					
					// The next-rank value is centred under its label but never goes closer than 16
					// px to the right edge.
					g.drawString(nextrankstr, bounds.x + xpositions[x] + Math.min(bounds.width - nextrankwidth - 16 + (nextrankwidth-nextrankstrwidth)/2, bounds.width - nextrankstrwidth - 16), bounds.y + ypositions[y]+160+20 + fmetrics.getAscent());
				}				
			}			
		}

	}

	


	/**
	 * Sets up empty grids, the multiplier, fonts and background for the applet's current skill
	 * level. Skill 1 gives a 0.5 multiplier, 2 gives 1.0 and 3 gives 2.0; any other value keeps
	 * 1.0. The game then starts in one of three ways: the title screen, the tutorial at skill 0,
	 * or normal play with a four-way piece at column 4, row 3.
	 */
	public Board(Alchemy applet)
	{
		mFirstMove = true;
		
		mState = STATE_DRAGGING;
		mBoard = new Piece[ROWS][COLS];
		mIsGold = new boolean[ROWS][COLS];
		mIsClearing = new boolean[ROWS][COLS];
		mIsValidMove = new boolean[ROWS][COLS];
		
		mHiliteCol = -1;
		mHiliteRow = -1;
		
		
		mPointsVector = new Vector();
		
		mRowConvert = mColConvert = -1;
		
		// A glint sweep runs when the board first appears.
		mShowingSun = true;
		mShowingStars = false;
		
		mPointsMult = 1.0;
		
		mDirtySquares = new Vector();
		
		mApplet = applet;
		
		
		
		switch (mApplet.mSkillLevel)
		{
		case 1:
			mPointsMult = 0.5;
			break;
		case 2:
			mPointsMult = 1.0;
			break;
		case 3:
			mPointsMult = 2.0;
			break;
		}
		
		
		mGameStartTime = System.currentTimeMillis();
		
		mTinyRankFont = new Font("SansSerif", Font.BOLD, 12);
		mGameStatsFont = new Font("SansSerif", Font.BOLD, 14);
		mRankingFont = new Font("SansSerif", Font.BOLD, 22);
		mSmallRankingFont = new Font("SansSerif", Font.BOLD, 18);
		mBigBoardClearFont = new Font("SansSerif", Font.BOLD, 24);
		mTutorialFont = new Font("SansSerif", Font.PLAIN, 12);
		mLevelFont = new Font("SansSerif", Font.BOLD, 14);

		
		mBackgroundImage = mApplet.createImage(mWidth, mHeight);
		Graphics g = mBackgroundImage.getGraphics();
		
		g.drawImage(mApplet.mRes.mImages[0], 0, 0, mApplet);
		
		g.dispose();
				

		
		
		// Skill 1 gives bias 0, 2 gives 3 and 3 gives 6, which sets the starting level in
		// SetBoardVars.
		mSkillBias = (mApplet.mSkillLevel-1)*3;
		SetBoardVars();
	
		
		// On the title screen, only the background with the sun is prepared. No piece is dealt.
		if (mApplet.mState == Alchemy.STATE_TITLE)			
		{
			mBackgroundImage = mApplet.createImage(mWidth, mHeight);
			g = mBackgroundImage.getGraphics();
			
			g.drawImage(mApplet.mRes.mImages[0], 0, 0, mApplet);
			
			// cursed sun
			if (!mApplet.mRes.mBrokenFilter)
				DrawAlpha(g, mBackgroundImage, mApplet.mRes.mSpecialPixels[3], mApplet.mRes.mSpecialAlphaPixels[3], 112, 32, 97, 110);
			else
				g.drawImage(mApplet.mRes.mSpecialImages[3], 112, 32, mApplet);    
			
			
			g.dispose();			
			return;
		}
		else if (mApplet.mSkillLevel == 0)
		{
			mInTutorial = true;
			mTutorialNum = -1;
			NextTutorial();
		}
		else
		{
			Piece piece = new Piece();
			piece.mRow = 3;
			piece.mCol = 4;
			
			piece.mX = GetColX(piece.mCol);
			piece.mY = GetRowY(piece.mRow);			
			
			piece.mIsFourWay = true;
			
			mBoard[piece.mRow][piece.mCol] = piece;
			mIsGold[piece.mRow][piece.mCol] = true;			
			RedrawBackground(piece.mCol, piece.mRow);
		}
		
		
		NextMove();
	}

	
	// Saturating per-channel add of the halved destination and source pixels
	void DrawAdditive(Graphics g, Image destimg, int[] other, int destx, int desty, int w, int h)
	{
		// Mixes other into the area of destimg at (destx, desty) by halving both pixels per
		// channel, adding them, saturating and doubling. The 0x7F mask keeps each halved byte from
		// taking the low bit of the byte above. For example, 200 and 100 give 100+50 = 150, which
		// saturates to 127 and doubles to 254. 60 and 40 give 30+20 = 50, doubled to 100.
		MemoryImageContext mic = mApplet.GetMemoryImageContext(destimg, destx, desty, w, h);
		
		int[] pixels = mic.mPixels;
		
		for (int i=0; i<pixels.length; ++i)
		{
			int p1 = pixels[i];
			int p2 = other[i];
						

			int p2d = (p1 >> 1) & 0x7F7F7F7F;
			int p2s = (p2 >> 1) & 0x7F7F7F7F;
			
			int res = p2d + p2s;
			
			if ((res & 0x00000080) != 0)
				res = (res & 0xFFFFFF00) | 0x7F;
			if ((res & 0x00008000) != 0)
				res = (res & 0xFFFF00FF) | 0x7F00;
			if ((res & 0x00800000) != 0)
				res = (res & 0xFF00FFFF) | 0x7F0000;

			// The doubling drops the low bit, and the forced alpha makes the result opaque.
			res = (res << 1) | 0xFF000000;
			
			pixels[i] = res;			
		}	
		
		mApplet.UpdateMemoryImageContext(mic);
		g.drawImage(mic.mOutImage, destx, desty, mApplet);		
		
	}
	
	void DrawAdditive(Graphics g, Image destimg, Color acolor, int destx, int desty, int w, int h)
	{
		// Same blend as the pixel-array version, with one colour added over the whole area; the
		// colour is halved once outside the loop.
		MemoryImageContext mic = mApplet.GetMemoryImageContext(destimg, destx, desty, w, h);
		
		int[] pixels = mic.mPixels;
		

		int p2 = acolor.getRGB();
		
		int p2s = (p2 >> 1) & 0x7F7F7F7F;
		
		
		for (int i=0; i<pixels.length; ++i)
		{
			int p1 = pixels[i];
						

			int p2d = (p1 >> 1) & 0x7F7F7F7F;

			
			int res = p2d + p2s;
			
			if ((res & 0x00000080) != 0)
				res = (res & 0xFFFFFF00) | 0x7F;
			if ((res & 0x00008000) != 0)
				res = (res & 0xFFFF00FF) | 0x7F00;
			if ((res & 0x00800000) != 0)
				res = (res & 0xFF00FFFF) | 0x7F0000;

			res = (res << 1) | 0xFF000000;
			
			pixels[i] = res;			
		}	
		
		mApplet.UpdateMemoryImageContext(mic);
		g.drawImage(mic.mOutImage, destx, desty, mApplet);		
		
	}
	
	
	
	/**
	 * Records the best placement streak, the elapsed seconds and the rank. The scan stops at the
	 * highest cutoff the score reaches, and mNextRankPoints holds the cutoff just above it. At
	 * 40000 points or more it stays 0.
	 */
	void GetGameStats()
	{
		
        if (mNoSkipCount > mHighestNoSkipCount)
            mHighestNoSkipCount = mNoSkipCount;
		
		mGameLengthSec = (int) (System.currentTimeMillis() - mGameStartTime) / 1000;

		mNextRankPoints = 0;
		for (int i=mRankCutoffs.length-1; i >= 0; --i)
		{
			if (mPoints >= mRankCutoffs[i])
			{
				mRankName = mApplet.mStrings.mRankNames[i];	
				break;
			}
			
			mNextRankPoints = mRankCutoffs[i];
			
		}						
	}

	
	
	
	
	/**
	 * The new piece starts invisible and appears on the next MouseMove. The hint cache is filled
	 * for it at once.
	 */
	void NextMove()
	{
		mDraggingPiece = MakeRandomPiece();
		mDraggingPiece.mInvisible = true;
				
		DetermineValidMoves();		
	}
	
	
	/**
	 * Sends the held piece into the forge animation. In the tutorial only the forge step accepts a
	 * discard; the other steps hide the piece and give help instead.
	 */
	void SkipMove()
	{		
		
		if (mState != STATE_DRAGGING)
			return;
		
		if (mDraggingPiece == null)
			return;
		
		if (mInTutorial && mTutorialNum != TUTORIAL_USE_FORGE)
		{
			mDraggingPiece.mInvisible = true;
			
			if (mState != TUTORIAL_DONE)
				mApplet.GiveHelp(mApplet.mStrings.mStrings[35], mApplet.mStrings.mStrings[36], mApplet.mStrings.mStrings[0]);
			
			return;
		}
		
        // A discard ends the current placement streak, so the streak is recorded before it is
        // reset.
        if (mNoSkipCount > mHighestNoSkipCount)
            mHighestNoSkipCount = mNoSkipCount;
		
		mNoSkipCount = 0;
		
		
		mLavaMoveDelay = 15;
		
		mDiscardingPiece = mDraggingPiece;
		
		mDiscardingPiece.mFX = mX + mDiscardingPiece.mX;
		mDiscardingPiece.mFY = mDiscardingPiece.mY;
		
		final int DISCARD_TIMEX = 10;
		final int DISCARD_TIMEY = 10;
		
		// The velocity covers one tenth of the gap to (35, 202) per tick, so the piece reaches the
		// forge in about ten ticks.
		mDiscardingPiece.mVelX = (35-mDiscardingPiece.mFX)/DISCARD_TIMEX;
		mDiscardingPiece.mVelY = (178+24-mDiscardingPiece.mFY)/DISCARD_TIMEY;
		
		mDiscardingImage = null;
	    mDiscardingPixels = null;
		
		if (mDiscardingPiece.mIsBomb)
			mDiscardingImage = mApplet.mRes.mSpecialImages[0];
		else if (mDiscardingPiece.mIsFourWay)
			mDiscardingImage = mApplet.mRes.mImages[3];
		else
		{
		    // Plain pieces copy their pixels here. Bomb and four-way pieces only set the image,
		    // and Update grabs their pixels later.
		    mDiscardingPixels = mApplet.mRes.mIconPixelsWithTrans[mDiscardingPiece.mIcon][mDiscardingPiece.mColor].clone();			
		}
		
		
		if (mInTutorial && mTutorialNum == TUTORIAL_USE_FORGE)
		{
			NextTutorial();
		}
		
		// A discard made while three are already counted ends the game. Otherwise the count goes
		// up, and the third discard plays a warning sound. With no placements in between, the
		// fourth consecutive discard calls GameOver.
		if (mSkipCount == 3)
			GameOver();		
		
		else
		{			
			
			// The next piece is dealt 25 ticks later by Update.
			mNewPieceDelay = 25;
			
			++mSkipCount;
			mApplet.PlaySound(6);		
			

			
			mDraggingPiece = null;
			
			if (mSkipCount == 3)
				mApplet.PlaySound(10);
			
		}
		
		
		
		mApplet.mSideBarDirty = true;		
	}

	
	// Blends the source pixels over the destination using the per-pixel alpha values
	void DrawAlpha(Graphics g, Image destimg, int[] sourcepix, int[] alphapix, int destx, int desty, int w, int h)
	{
		// Copies source pixels with alpha of 0xF8 or more and leaves those with alpha of 8 or
		// less. Anything in between is blended by channel.
		MemoryImageContext mic = mApplet.GetMemoryImageContext(destimg, destx, desty, w, h);
		
		int[] pixels = mic.mPixels;
		
		for (int i=0; i<pixels.length; ++i)
		{
			int p1 = pixels[i];
						
			if (alphapix[i] >= 0xF8)
				pixels[i] = sourcepix[i]; 
			else if (alphapix[i] > 8)
			{			
				int p2 = sourcepix[i];

				int alpha = alphapix[i];
				int incalpha = 255-alphapix[i];

	            // Each channel is src*a/256 + dst*(255-a)/256. For a=128, src 200 and dst 100,
	            // that is 100 + 49 = 149. The sum stays below 256, so channels never spill into
	            // each other.
	            pixels[i] = 0xff000000 | 
	            		(((((p2 >> 16) & 0xff) * alpha >> 8) + (((p1 >> 16) & 0xff) * incalpha >> 8)) << 16) |  
	            		(((((p2 >> 8) & 0xff) * alpha >> 8) + (((p1 >> 8) & 0xff) * incalpha >> 8)) << 8) |  
	            		(((p2 & 0xff) * alpha >> 8) + ((p1 & 0xff) * incalpha >> 8));
			}
		}
		
		mApplet.UpdateMemoryImageContext(mic);
		
		g.drawImage(mic.mOutImage, destx, desty, null);				
	}	
	
	
	/**
	 * Draws a piece without blending. Plain pieces come from a per-colour strip of 32 px icons,
	 * shifted left by icon*32 and clipped to one square.
	 */
	void DrawAliasedPiece(Graphics g, Piece piece, int x, int y)
	{
		if (piece.mIsBomb)
        {
			g.drawImage(mApplet.mRes.mImages[0], x, y, mApplet);
        }
        else if (piece.mIsFourWay)
			g.drawImage(mApplet.mRes.mImages[3], x, y, mApplet);
        else
        {
        	Graphics clip = g.create();
            clip.clipRect(x, y, 32, 32);
            clip.drawImage(mApplet.mRes.mIconsImage[piece.mColor], x-piece.mIcon*32, y, mApplet);
            clip.dispose();
        }		
	}

	/**
	 * Scaled variant used for shrinking pieces; the icon offset is scaled by w/32 so the chosen
	 * icon falls inside the w by h clip.
	 */
	void DrawAliasedPiece(Graphics g, Piece piece, int x, int y, int w, int h)
	{
		if (piece.mIsBomb)
			g.drawImage(mApplet.mRes.mImages[0], x, y, w, h, mApplet);
        else if (piece.mIsFourWay)
			g.drawImage(mApplet.mRes.mImages[3], x, y, w, h, mApplet);
        else
        {
        	Graphics clip = g.create();
            clip.clipRect(x, y, w, h);
            clip.drawImage(mApplet.mRes.mIconsImage[piece.mColor], x-(piece.mIcon*32*w/32), y, w*22, h, mApplet);
            clip.dispose();
        }		
	}

	
	/**
	 * Matches the 114x43 button image that NextTutorial draws at (194, 234).
	 */
	boolean InNextButton(int x, int y)
	{		
		final int left = 194, width = 114;
		final int top = 234;
		final int bottom = 277;
		
		if (x >= left && y >= top && x < left+width && y < bottom)
			return true;
		return false;
	}
	
	/**
	 * Difficulty for the current level (mSkillBias + mBoardsCleared). Colours are 5 + level/3, up
	 * to 9. Icons are 8 + level, up to 22. The bomb chance is 0.035 - 0.005*level, with 0 as the
	 * floor, and the four-way chance equals it. Level 3 gives 6 colours, 11 icons and a chance of
	 * 0.02. From level 8 on the chance is 0.
	 */
	void SetBoardVars()
	{		
		mNumColors = Math.min(5+(mSkillBias+mBoardsCleared)/3, 9);
		mNumIcons = Math.min(8+mSkillBias+mBoardsCleared, 22);		

		mBombChance = Math.max(0.035-(mSkillBias+mBoardsCleared)*0.005, 0.0);
		mFourwayChance = mBombChance;
		
		
		System.out.println("Colors: " + mNumColors);
		System.out.println("Icons: " + mNumIcons);
		System.out.println("Bomb Chance: " + mBombChance);
		System.out.println("Grey Tile Chance: " + mFourwayChance);
		
	}


	/**
	 * Centres text horizontally in bounds, shifted by xOffset. y is measured from the top of
	 * bounds, and the ascent is added for the baseline.
	 */
	public void DrawCentered(Graphics g, Rectangle bounds, int xOffset, int y, String text)
	{
		FontMetrics fmetrics = g.getFontMetrics();
		int width = fmetrics.stringWidth(text);
		g.drawString(text, bounds.x + xOffset + (bounds.width - width) / 2, bounds.y + y + fmetrics.getAscent());
	}


	void MouseMove(int mx, int my)
	{
		
	    // The cursor switches to a hand over the next button. This happens only while the button
	    // is shown and mx is positive.
	    if (mHasNextButton)
	    {
	    	if (mx > 0)
	    	{
			    if (InNextButton(mx, my))
	    			mApplet.setCursor(new Cursor(Cursor.HAND_CURSOR));
	    		else
	    			mApplet.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));	    		
	    	}
	    	
	    }
		
		mLastMouseX = mx;
		mLastMouseY = my;
		
		if (mDraggingPiece == null)
			return;
		
		// Column and row come from the piece position stored by the previous call, before this
		// call moves it. The lookup point is 18 px into the piece, 6 px left of and above that
		// earlier mouse point.
		int col = GetColAt(mDraggingPiece.mX + 32/2 + 2);
		int row = GetRowAt(mDraggingPiece.mY + 32/2 + 2);
        
        if (ValidMove(mDraggingPiece, col, row, null) && !mDraggingPiece.mIsBomb)
        {
            mHiliteCol = col;
            mHiliteRow = row;
        }
        else
        {
            mHiliteCol = -1;
            mHiliteRow = -1;
        }
        
        
        int oldx = mDraggingPiece.mX;
        
        mDraggingPiece.mInvisible = false;
        
        mDraggingPiece.mCol = col;
        mDraggingPiece.mRow = row;            
        // The piece's top-left corner is set 24 px up and left of the pointer.
        mDraggingPiece.mX = mx - 32/2-8;
        
        
        // The side bar is repainted when the piece's left edge moves to or from the area left of
        // board x 16.
        if (oldx < 16 || mDraggingPiece.mX < 16)
        	mApplet.mSideBarDirty = true;
        
        mDraggingPiece.mY = my - 32/2-8;
        
        mApplet.mBoardDirty = true;
		
	}
	
	
	
	
}
