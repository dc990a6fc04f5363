/*
 * Clickable rectangle: it inherits its bounds from Rectangle and adds an id, optional down and
 * over images, and public state flags.
 */
import java.awt.Image;
import java.awt.Rectangle;

public class Button extends Rectangle {
	int mId;
	Image mDownImage;
	Image mOverImage;
	public boolean mIsDown;
	public boolean mIsCheck;
	public boolean mIsInverted;
    public boolean mIsOver;
	public boolean mCanDragOver;
	public boolean mIsSilent;

	/**
	 * Leaves mDownImage null; the other constructor supplies it.
	 */
	public Button(int aId, int x, int y, int w, int h) {
		super(x, y, w, h);
		mId = aId;
	}

	public Button(int aId, int x, int y, int w, int h, Image aDownImage) {
		super(x, y, w, h);
		mId = aId;
		mDownImage = aDownImage;
	}
}
