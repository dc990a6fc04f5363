/**
 * Plain record for one piece: grid cell, position, velocity and flags.
 */
public class Piece {
	int mX, mY, mCol, mRow, mIcon, mColor;
	boolean mInvisible;
	int mShrinkage;
	double mFX, mFY, mVelX, mVelY;
	boolean mIsBomb;
	boolean mIsFourWay;	
	boolean mFourWayNum;
	boolean mFourWayRot;
}
