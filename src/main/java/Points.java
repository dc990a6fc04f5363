/*
 * Draws a number as digit images from mApplet's resources, 10 pixels per digit, centred on a
 * point.
 */
import java.awt.Graphics;

class Points {
	public int mX, mY;
	public int mLife;
	String mNumString;
	Alchemy mApplet;

	void Draw(Graphics g) {
		for(int i=0; i<mNumString.length(); i++)
			g.drawImage(mApplet.mRes.mNumberImages[mNumString.charAt(i)-'0'], mX + i * Res.DIGIT_WIDTH, mY, null);
	}

	public Points(Alchemy aAlchemy, int aNum, int aX, int aY) {
		mApplet = aAlchemy;
		mNumString = "" + aNum;
		// 250 has three digits, so it shifts left 15.
		mX = aX - (mNumString.length() * Res.DIGIT_WIDTH) / 2;
		mY = aY - 8;
		mLife = 50;
	}
}
