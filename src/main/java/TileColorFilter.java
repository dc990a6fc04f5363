/*
 * Tints an image by scaling each colour channel by its own factor and leaving alpha unchanged.
 */
import java.awt.image.RGBImageFilter;

public class TileColorFilter extends RGBImageFilter {
	int mR, mG, mB;
	public int filterRGB(int x, int y, int rgb)
	{
		int A = (rgb >> 24 & 0xff); 
		int R = (rgb >> 16 & 0xff); 
		int G = (rgb >> 8 & 0xff) ; 
		int B = (rgb & 0xff);
		// Scale each channel by mR/mG/mB out of 256, clamped to 255
		R = R * mR >> 8;
		G = G * mG >> 8;
		B = B * mB >> 8;
		// A factor above 256 can overflow the channel, for example 200*384>>8 = 300, which clamps
		// to 255.
		if (R > 255) R = 255;
		if (G > 255) G = 255;
		if (B > 255) B = 255;
		return (A << 24) | (R << 16) | (G << 8) | B;
	}
    TileColorFilter(int r, int g, int b)
    {   
        mR = r;
        mG = g;
        mB = b;
        // filterRGB ignores x and y, so it can safely be applied to palette entries.
        canFilterIndexColorModel = true;
    }   
}
