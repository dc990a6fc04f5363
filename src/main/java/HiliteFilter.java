/*
 * Scales every colour channel by mFactor and clamps at 255 while keeping alpha; factor 1.5 turns
 * 100 into 150 and 200 into 255.
 */
import java.awt.image.RGBImageFilter;

public class HiliteFilter extends RGBImageFilter {
	double mFactor;

	public int filterRGB(int x, int y, int rgb) {
		int b = ((rgb >> 16) & 0xFF);
		int g = ((rgb >> 8) & 0xFF);
		int r = (rgb & 0xFF);

		b = (int) (b * mFactor);
		g = (int) (g * mFactor);
		r = (int) (r * mFactor);

		if (b > 255) b = 255;
		if (g > 255) g = 255;
		if (r > 255) r = 255;

		return (rgb & 0xFF000000) | (b << 16) | (g << 8) | r;
	}

	public HiliteFilter(double aFactor) {
		mFactor = aFactor;
		// The result ignores position, so colour-map entries may be filtered instead of pixels.
		canFilterIndexColorModel = true;
	}

}
