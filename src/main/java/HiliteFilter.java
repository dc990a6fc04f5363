/*
 * Scales every colour channel by mFactor and clamps at 255 while keeping alpha; factor 1.5 turns
 * 100 into 150 and 200 into 255.
 */
import java.awt.image.RGBImageFilter;

public class HiliteFilter extends RGBImageFilter {
	double mFactor;

	public int filterRGB(int x, int y, int rgb) {
		int r = ((rgb >> 16) & 0xFF);
		int g = ((rgb >> 8) & 0xFF);
		int b = (rgb & 0xFF);

		r = (int) (r * mFactor);
		g = (int) (g * mFactor);
		b = (int) (b * mFactor);

		if (r > 255) r = 255;
		if (g > 255) g = 255;
		if (b > 255) b = 255;

		return (rgb & 0xFF000000) | (r << 16) | (g << 8) | b;
	}

	public HiliteFilter(double aFactor) {
		mFactor = aFactor;
		// The result ignores position, so colour-map entries may be filtered instead of pixels.
		canFilterIndexColorModel = true;
	}

}
