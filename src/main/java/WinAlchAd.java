/*
 * Runs an animated promotional panel for the applet: images load on a background thread started by
 * GetImages, and Update and Draw do nothing until that thread sets mImagesLoaded. Each Update
 * moves a state machine that slides the top banner and bottom bar, then the middle section, then
 * the buttons into place, marks the panel dirty, and rotates the screenshot every 100 updates. The
 * host polls PopDirty and repaints with Draw when it returns true. Mouse handlers act only in
 * STATE_DONE: a press records which button is held, and the release opens the download page or
 * sets the flag read by IsReadyToReturn. Reset restores the off-screen starting offsets so the
 * slide-in plays again.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;

public class WinAlchAd implements Runnable
{
		int mWidth = 434;
		int mHeight = 298;

		// Resource loader
		Res mRes;
    
		static final int STATE_SHOW_TOP			=0;
		static final int STATE_SHOW_MIDDLE		=1;
		static final int STATE_SHOW_BUTTONS		=2;
		static final int STATE_DONE				=3;
		int mState;
		boolean mDirty = true;
    
		/**
		 * Volatile because run writes it on the loader thread while Update and Draw read it on
		 * another thread.
		 */
		volatile boolean mImagesLoaded;

		static final int IMAGE_TOP = 0;
		static final int IMAGE_BULLET = 1;
		static final int IMAGE_SCREEN_1 = 2;
		static final int IMAGE_SCREEN_2 = 3;
		static final int IMAGE_SCREEN_3 = 4;
		
		/**
		 * Final button positions; Draw offsets copies, but hit tests use these unshifted
		 * rectangles, which match because mouse input is handled only once mButtonsOffset is 0.
		 */
		static final Rectangle DL_RECT							= new Rectangle (5,271,209,22);
		static final Rectangle RET_RECT							= new Rectangle (219,271,209,22);
	
		static final String[] mImageNames =
		{"ad_top.gif", "ad_bullet.gif", "ad_screen1.gif", "ad_screen2.gif", "ad_screen3.gif"};
	
		Image mImages[];
		Alchemy mApplet;
		int mUpdateCnt;
		int mScreenNum;
	
		Font mBulletFont;
		Font mButtonFont;

		boolean mDownloadOver;
		boolean mReturnOver;
	
		boolean mDownloadDown;
		boolean mReturnDown;
		boolean mReadyToReturn;
	
		/**
		 * Pixel displacements from each part's resting place; Update moves each one toward 0 and
		 * clamps it there.
		 */
		int mMiddleOffset;
		int mButtonsOffset;
		int mTopOffset;
		int mBottomOffset;
	
		// Update
		public void Update()
		{
			if(!mImagesLoaded)
				return;
	    
	    mUpdateCnt++;
			
			switch(mState)
			{
	    	case STATE_SHOW_TOP:
					// MoveTo top offset
					if(mTopOffset < 0)
					{
						// From -94 at 6 per update, the 15th update gives -4 and the 16th gives 2,
						// clamped to 0; bottom goes 48 to 0 in exactly 16 steps, so both finish
						// together.
						mTopOffset +=6;
						if(mTopOffset > 0)
							mTopOffset = 0;
						
						mDirty = true;
					}
	        
					// MoveTo bottom offset
					if(mBottomOffset > 0)
					{
						mBottomOffset -=3;
						if(mBottomOffset < 0)
							mBottomOffset = 0;
						
						mDirty = true;
					}
					
					// Check to see if we are done with this state
					if(mTopOffset == 0 && mBottomOffset == 0)
						mState = STATE_SHOW_MIDDLE;
					break;
	        
	    	case STATE_SHOW_MIDDLE:
					// MoveTo middle offset
					if(mMiddleOffset < 0)
					{
						// -240 plus 16 per update reaches exactly 0 after 15 updates.
						mMiddleOffset += 16;
						if(mMiddleOffset > 0)
							mMiddleOffset = 0;
						
						mDirty = true;
					}
	        
					// Check to see if we are done with this state
					if(mMiddleOffset == 0)
						mState = STATE_SHOW_BUTTONS;
					break;
	        
	    	case STATE_SHOW_BUTTONS:
					// MoveTo buttons offset
					if(mButtonsOffset < 0)
					{
						// -220 plus 24 per update reaches -4 after 9 updates and is clamped from
						// 20 to 0 on the 10th.
						mButtonsOffset += 24;
	
						if(mButtonsOffset > 0)
							mButtonsOffset = 0;
		
						mDirty = true;
					}
		      
					// Check to see if we're done
					if(mButtonsOffset == 0)
						mState = STATE_DONE;
					break;
	    }
	    
	    // Every 100th frames change the screenshot
	    if((mUpdateCnt % 100) == 0)
			{
				mScreenNum++;
				mScreenNum = mScreenNum % 3;
				mDirty = true;
	    }
		}
	
		// Draw
		public void Draw(Graphics g)
		{
			if(!mImagesLoaded)
	    	return;
	    
			// Draw background
			g.setColor(new Color(0,0,0));
			g.fillRect(0,0,mWidth,mHeight);

			g.drawImage(mImages[IMAGE_TOP],0,mTopOffset,null);
			// Adding mMiddleOffset brings the screenshot in from the left, while the text below
			// subtracts it and comes in from the right, e.g. 240 pixels right at the start.
			g.drawImage(mImages[IMAGE_SCREEN_1+mScreenNum],9+mMiddleOffset,71,null);
			
			g.setFont(mBulletFont);
			
	    g.setColor(new Color(0,0,0));
			
			g.drawString("Play it offline, anytime!",298-mMiddleOffset,13);
	    
	    g.setColor(new Color(252,148,4));
			g.drawString("Now the magic is available for",254-mMiddleOffset,32);
			g.drawString("all Windows PCs! Play when",254-mMiddleOffset,49);
			g.drawString("you like, whether or not you're",254-mMiddleOffset,66);
			g.drawString("connected to the Internet!  Plus",254-mMiddleOffset,83);
			g.drawString("you get enhanced graphics,",246-mMiddleOffset,100);
			g.drawString("killer sound, and even more:",237-mMiddleOffset,117);
			
			g.setColor(new Color(4,180,60));
			g.drawImage(mImages[IMAGE_BULLET],200-mMiddleOffset,129,null);
			g.drawString("New TimeTrial mode",214-mMiddleOffset,136);
			g.drawImage(mImages[IMAGE_BULLET],200-mMiddleOffset,146,null);
			g.drawString("Hint-on-demand for those tricky spots",214-mMiddleOffset,153);
			g.drawImage(mImages[IMAGE_BULLET],200-mMiddleOffset,163,null);
			g.drawString("Spectacular 3-d effects!",214-mMiddleOffset,170);
			g.drawImage(mImages[IMAGE_BULLET],200-mMiddleOffset,180,null);
			g.drawString("Mysical new soundtrack by Tonewright",214-mMiddleOffset,187);
			g.drawImage(mImages[IMAGE_BULLET],200-mMiddleOffset,197,null);
			g.drawString("Save your high scores...",214-mMiddleOffset,204);
			g.drawImage(mImages[IMAGE_BULLET],200-mMiddleOffset,214,null);
			g.drawString("and upload them to the web to compete",214-mMiddleOffset,221);
			g.drawString("with players around the world!",254-mMiddleOffset,237);
			g.drawImage(mImages[IMAGE_BULLET],200-mMiddleOffset,247,null);
			g.drawString("Less than 2mb! Download in 5 minutes!",214-mMiddleOffset,254);
	
			g.setColor(new Color(236,60,4));			
			// Starts at y 314 after Reset, below the 298-pixel panel, and rises to 266.
			g.fillRect(0,266+mBottomOffset,mWidth,32);
	
			Rectangle aRect = new Rectangle(DL_RECT);
			aRect.x += mButtonsOffset;
			// Look index: 2 when held and hovered, 1 when held with the pointer off or hovered
			// without a press, 0 otherwise.
			DrawButton(g, aRect, "Click to Download Free Trial", mDownloadDown ? (mDownloadOver ? 2 : 1) : (mDownloadOver ? 1 : 0));
	
			aRect = new Rectangle(RET_RECT);
			// Subtracting the offset makes this button slide in from the right, mirroring the
			// download button.
			aRect.x -= mButtonsOffset;
			DrawButton(g, aRect, "Click Here to Return to Game", mReturnDown ? (mReturnOver ? 2 : 1) : (mReturnOver ? 1 : 0));
		}
	
		public WinAlchAd(Alchemy theAlchemy, Res theRes)
		{
			mApplet = theAlchemy;
			mRes = theRes;
			mBulletFont = new Font("SansSerif",Font.BOLD,11);
	    mButtonFont = new Font("SansSerif",Font.BOLD,12);
		}
	
		public void MouseUp(int x, int y)
		{
			if(mState !=STATE_DONE)
				return;
			
	    // The press must have started on the download button, and the release is tested against an
	    // area reaching 9 pixels above and 1 pixel left of DL_RECT.
	    if(mDownloadDown && new Rectangle (4,262,210,31).inside(x,y))
			{
				try
				{
					// An adUrl applet parameter overrides the built-in address; any exception
					// while opening the page is printed, not thrown.
					String aUrlStr = mApplet.getParameter("adUrl");
					if(aUrlStr == null)
						aUrlStr = "http://www.gamemaker.example/alchemy.php";
					
					mApplet.getAppletContext().showDocument(new URL(aUrlStr),"_blank");
	    	}
					catch(Exception e)
					{
						e.printStackTrace();
					}
	    }
	    
	    if(mReturnDown && RET_RECT.inside(x,y))
				mReadyToReturn = true;
	    
	    // Both press flags are cleared before MouseMove recomputes hover, so the cursor and button
	    // looks match the pointer again.
	    mDownloadDown = false;
	    mReturnDown = false;
	    mDirty = true;
	
	    MouseMove(x,y);
		}
	
		public void GetImages()
		{
			if(!mImagesLoaded)
	    	(new Thread(this)).start();
		}
	
		public void Reset()
		{
			mState = STATE_SHOW_TOP;
			mUpdateCnt = 0;
			mReadyToReturn = false;
	    
			// Each part begins off its resting place; Update slides them back in the state order.
			mTopOffset = -94;
			mBottomOffset = 48;
			mMiddleOffset = -240;
			mButtonsOffset = -220;
		}
	
		public boolean IsLoaded()
		{
			return mImagesLoaded;
		}
	
		public boolean IsReadyToReturn()
		{
			return mReadyToReturn;
		}
	
		void DrawButton(Graphics g, Rectangle theRect, String theString, int theState)
		{
			g.setColor(new Color(0,0,0));
			// drawRect covers width+1 pixels, so width-1 keeps the outline inside the rectangle.
			g.drawRect(theRect.x,theRect.y,theRect.width-1,theRect.height-1);
	    
			if(theState==2)
	      g.setColor(new Color(255,156,125));
	 		else if(theState==1)
	   	  g.setColor(new Color(255,94,45));
	    else
	      g.setColor(new Color(236,60,4));
	
			g.fillRect(theRect.x+1,theRect.y+1,theRect.width-2,theRect.height-2);
	    
			g.setFont(mButtonFont);
			g.setColor(new Color(0,0,0));
	    
			// Centers the text horizontally using the current font's width; the baseline sits a
			// fixed 15 pixels below the top.
			g.drawString(theString,theRect.x + (theRect.width-g.getFontMetrics().stringWidth(theString))/2, theRect.y+15);
		}
	
		public void MouseDown(int x, int y, int clickCount)
		{
			if(mState != STATE_DONE)
				return;
	    
			// A press outside a button clears that button's held flag, so only a press that lands
			// on a button can later trigger its action.
			if(DL_RECT.inside(x,y))
			{
				mApplet.PlaySound(1);
				mDownloadDown = true;
			}
			else
				mDownloadDown = false;
			
			if(RET_RECT.inside(x,y))
			{
				mApplet.PlaySound(1);
				mReturnDown = true;
			}
			else
				mReturnDown = false;
		}
	
		public boolean PopDirty()
		{
			// Read-and-clear, so each batch of changes asks for a single repaint.
			boolean aDirty = mDirty;
			mDirty = false;
			return aDirty;
		}
	
		public void run()
		{
			mImages = new Image[mImageNames.length];
			for (int i = 0; i < mImageNames.length; i++)
				mImages[i] = mRes.MonitoredGetImage("images/" + mImageNames[i]);
						
			for (int i = 0; i < mImageNames.length; i++)
				if (!mRes.WaitForImage(mImages[i]))
					System.out.println("Failed to load AdImage: " + mImageNames[i]);
	    
			// Written after the array is filled, so a reader that sees true through the volatile
			// flag also sees the images.
			mImagesLoaded = true;	
	  }
	
	  public void MouseDrag(int x, int y)
	  {
	  	MouseMove(x, y);
	  }
	
		public void MouseMove(int x, int y)
		{
			if(mState != STATE_DONE)
				return;
	    
			// Hovering one button does not count while the other is held down.
			boolean overDownload = DL_RECT.inside(x,y) && !mReturnDown;
	    boolean overReturn = RET_RECT.inside(x,y) && !mDownloadDown;
	
			// The cursor is replaced only when a hover state actually changes, not on every move.
			if(overDownload != mDownloadOver 
					|| overReturn != mReturnOver)
			{
				mDownloadOver = overDownload;
				mReturnOver = overReturn;
				if(mDownloadOver || mReturnOver)
					mApplet.setCursor(new Cursor(Cursor.HAND_CURSOR));
		    else
					mApplet.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
}
