/*
 * Stand-in for the GIF decoder's frame: one frame's picture with its delay (hundredths of a
 * second, from its graphic control extension) and its position (from its image descriptor).
 */
package gif;

import java.awt.Image;

public class gifImage {
	Image mFrame;
	int mDelay;
	int mLeft;
	int mTop;

	gifImage(Image aFrame, int aDelay, int aLeft, int aTop) {
		mFrame = aFrame;
		mDelay = aDelay;
		mLeft = aLeft;
		mTop = aTop;
	}

	public Image frame() {
		return mFrame;
	}

	public int delay() {
		return mDelay;
	}

	public int horiz_offset() {
		return mLeft;
	}

	public int vert_offset() {
		return mTop;
	}
}
