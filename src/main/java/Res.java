/*
 * Loads the applet's art from its code base and prepares what Board draws with: the gold and
 * highlighted boards, the rune strip recoloured for each colour, the runes' pixels with and
 * without their alpha, the glow behind a dragged rune, the special images and the digits. It
 * also measures whether filtered pixels come back as the filter computes them and whether the
 * memory-image path is fast enough.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.PixelGrabber;
import java.util.Vector;

public class Res {
	/**
	 * Board uses 0 (board), 3 (grey stone), 21 (sun glint), 28 (star) and 30 (level badge); the
	 * sidebar uses 1 (its background), 2 and 4 (a button pressed and under the pointer) and 5 (the
	 * forge).
	 */
	static final String[] IMAGE_NAMES = { "board.png", "sidebar.png", "button_down.png", "stone.png",
			"button_over.png", "forge.png", null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, "sunglint.png", null, null, null, null, null, null, "star.png",
			null, "level.png" };

	/** Skull frames, the lines to the cursed sun, the sun and the tutorial's Next button. */
	static final String[] SPECIAL_NAMES = { "skull1", "skull2", "lines", "sun", "next" };

	static final int NUM_ICONS = 22;
	static final int ICON_SIZE = 32;
	static final int LIGHT_SIZE = 48;
	static final int DIGIT_WIDTH = 10;

	/** Red, green and blue scales out of 256 that TileColorFilter gives each rune colour; 7 is grey. */
	static final int[][] COLOR_SCALES = { { 300, 60, 60 }, { 60, 290, 60 }, { 80, 120, 330 },
			{ 300, 290, 40 }, { 300, 60, 300 }, { 40, 290, 300 }, { 320, 150, 30 }, { 256, 256, 256 },
			{ 170, 80, 290 } };

	static final double HILITE_FACTOR = 1.5;

	/** A trial of this many memory-image round trips that takes longer than SLOW_TRIAL_MS is slow. */
	static final int TRIAL_COUNT = 20;
	static final int SLOW_TRIAL_MS = 200;

	Alchemy mApplet;
	MediaTracker mTracker;
	Vector mTracked = new Vector();

	Image[] mImages = new Image[IMAGE_NAMES.length];
	Image[] mIconsImage = new Image[COLOR_SCALES.length];
	int[][][] mIconPixels = new int[NUM_ICONS][COLOR_SCALES.length][];
	int[][] mAlphaPixels = new int[NUM_ICONS][];
	int[][][] mIconPixelsWithTrans = new int[NUM_ICONS][COLOR_SCALES.length][];
	int[][][] mLightPixels = new int[COLOR_SCALES.length][2][];
	Image[] mSpecialImages = new Image[SPECIAL_NAMES.length];
	int[][] mSpecialPixels = new int[SPECIAL_NAMES.length][];
	int[][] mSpecialAlphaPixels = new int[SPECIAL_NAMES.length][];
	Image mBoardGoldImage;
	Image mBoardHiliteImage;
	Image mBoardGoldHiliteImage;
	Image[] mNumberImages = new Image[10];
	boolean mBrokenFilter;
	boolean mSlowFilter;

	public Res(Alchemy aApplet) {
		mApplet = aApplet;
		mTracker = new MediaTracker(aApplet);
	}

	Image MonitoredGetImage(String aName) {
		return Track(mApplet.getImage(mApplet.getCodeBase(), aName));
	}

	Image Track(Image aImage) {
		synchronized (mTracked) {
			mTracker.addImage(aImage, mTracked.size());
			mTracked.addElement(aImage);
		}
		return aImage;
	}

	/**
	 * Waits until the image has loaded; false when it failed.
	 */
	boolean WaitForImage(Image aImage) {
		int aId = mTracked.indexOf(aImage);
		try {
			mTracker.waitForID(aId);
		} catch (InterruptedException e) {
			return false;
		}
		return !mTracker.isErrorID(aId);
	}

	/**
	 * Loads every image and prepares the derived ones; false when an image failed to load.
	 */
	boolean Load() {
		for (int i = 0; i < IMAGE_NAMES.length; i++)
			if (IMAGE_NAMES[i] != null)
				mImages[i] = MonitoredGetImage("images/" + IMAGE_NAMES[i]);
		Image aIcons = MonitoredGetImage("images/icons.png");
		Image aIconsAlpha = MonitoredGetImage("images/icons_alpha.png");
		Image aLight = MonitoredGetImage("images/light.png");
		Image aNumbers = MonitoredGetImage("images/numbers.png");
		Image[] aSpecialAlpha = new Image[SPECIAL_NAMES.length];
		for (int i = 0; i < SPECIAL_NAMES.length; i++) {
			mSpecialImages[i] = MonitoredGetImage("images/" + SPECIAL_NAMES[i] + ".png");
			aSpecialAlpha[i] = MonitoredGetImage("images/" + SPECIAL_NAMES[i] + "_alpha.png");
		}
		for (int i = 0; i < mTracked.size(); i++) {
			if (!WaitForImage((Image) mTracked.elementAt(i))) {
				System.out.println("Failed to load image " + i);
				return false;
			}
		}

		mBoardGoldImage = Filter(mImages[0], new GoldFilter());
		mBoardHiliteImage = Filter(mImages[0], new HiliteFilter(HILITE_FACTOR));
		mBoardGoldHiliteImage = Filter(mBoardGoldImage, new HiliteFilter(HILITE_FACTOR));

		int aStripWidth = NUM_ICONS * ICON_SIZE;
		int[] aIconPixels = Grab(aIcons, aStripWidth, ICON_SIZE);
		int[] aAlpha = Grab(aIconsAlpha, aStripWidth, ICON_SIZE);
		for (int i = 0; i < NUM_ICONS; i++) {
			mAlphaPixels[i] = Cut(aAlpha, aStripWidth, i * ICON_SIZE, ICON_SIZE, ICON_SIZE);
			for (int p = 0; p < mAlphaPixels[i].length; p++)
				mAlphaPixels[i][p] &= 0xFF;
		}

		for (int c = 0; c < COLOR_SCALES.length; c++) {
			TileColorFilter aFilter = new TileColorFilter(COLOR_SCALES[c][0], COLOR_SCALES[c][1], COLOR_SCALES[c][2]);
			mIconsImage[c] = Filter(aIcons, aFilter);
			int[] aStrip = Grab(mIconsImage[c], aStripWidth, ICON_SIZE);
			for (int p = 0; p < aStrip.length; p++)
				if (aStrip[p] != aFilter.filterRGB(p % aStripWidth, p / aStripWidth, aIconPixels[p]))
					mBrokenFilter = true;

			for (int i = 0; i < NUM_ICONS; i++) {
				int[] aOpaque = Cut(aStrip, aStripWidth, i * ICON_SIZE, ICON_SIZE, ICON_SIZE);
				int[] aWithTrans = new int[aOpaque.length];
				for (int p = 0; p < aOpaque.length; p++) {
					aWithTrans[p] = (aOpaque[p] & 0xFFFFFF) | (mAlphaPixels[i][p] << 24);
					aOpaque[p] |= 0xFF000000;
				}
				mIconPixels[i][c] = aOpaque;
				mIconPixelsWithTrans[i][c] = aWithTrans;
			}

			Image aColoredLight = Filter(aLight, aFilter);
			mLightPixels[c][0] = Grab(aColoredLight, LIGHT_SIZE, LIGHT_SIZE);
			mLightPixels[c][1] = Grab(Filter(aColoredLight, new HiliteFilter(HILITE_FACTOR)), LIGHT_SIZE, LIGHT_SIZE);
		}

		for (int i = 0; i < SPECIAL_NAMES.length; i++) {
			int aWidth = mSpecialImages[i].getWidth(null);
			int aHeight = mSpecialImages[i].getHeight(null);
			mSpecialPixels[i] = Grab(mSpecialImages[i], aWidth, aHeight);
			mSpecialAlphaPixels[i] = Grab(aSpecialAlpha[i], aWidth, aHeight);
			for (int p = 0; p < mSpecialPixels[i].length; p++) {
				mSpecialPixels[i][p] |= 0xFF000000;
				mSpecialAlphaPixels[i][p] &= 0xFF;
			}
		}

		int aDigitHeight = aNumbers.getHeight(null);
		for (int i = 0; i < mNumberImages.length; i++)
			mNumberImages[i] = Filter(aNumbers, new CropImageFilter(i * DIGIT_WIDTH, 0, DIGIT_WIDTH, aDigitHeight));

		mSlowFilter = TimeMemoryImages() > SLOW_TRIAL_MS;
		System.out.println("Broken filter: " + mBrokenFilter + ", slow filter: " + mSlowFilter);
		return true;
	}

	/**
	 * Milliseconds that TRIAL_COUNT grabs, updates and draws of a glow-sized memory image take.
	 */
	long TimeMemoryImages() {
		Image aScratch = mApplet.createImage(LIGHT_SIZE, LIGHT_SIZE);
		Graphics g = aScratch.getGraphics();
		long aStart = System.currentTimeMillis();
		for (int i = 0; i < TRIAL_COUNT; i++) {
			MemoryImageContext aContext = mApplet.GetMemoryImageContext(mImages[0], i, i, LIGHT_SIZE, LIGHT_SIZE);
			mApplet.UpdateMemoryImageContext(aContext);
			g.drawImage(aContext.mOutImage, 0, 0, null);
		}
		g.dispose();
		return System.currentTimeMillis() - aStart;
	}

	/**
	 * A filtered image is produced on another thread; it is waited for here, since Board bakes
	 * some of them into its background once and a draw before they are ready leaves nothing.
	 */
	Image Filter(Image aImage, ImageFilter aFilter) {
		Image aFiltered = Track(mApplet.createImage(new FilteredImageSource(aImage.getSource(), aFilter)));
		WaitForImage(aFiltered);
		return aFiltered;
	}

	static int[] Grab(Image aImage, int aWidth, int aHeight) {
		return Grab(aImage, 0, 0, aWidth, aHeight, new int[aWidth * aHeight]);
	}

	/** Grabs the aWidth by aHeight area at x, y of aImage into aPixels, and returns them. */
	static int[] Grab(Image aImage, int x, int y, int aWidth, int aHeight, int[] aPixels) {
		PixelGrabber aGrabber = new PixelGrabber(aImage, x, y, aWidth, aHeight, aPixels, 0, aWidth);
		try {
			aGrabber.grabPixels();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return aPixels;
	}

	static int[] Cut(int[] aPixels, int aScan, int aX, int aWidth, int aHeight) {
		int[] aPart = new int[aWidth * aHeight];
		for (int y = 0; y < aHeight; y++)
			System.arraycopy(aPixels, y * aScan + aX, aPart, y * aWidth, aWidth);
		return aPart;
	}
}
