/*
 * Recolours images to one warm hue: each pixel's channel average runs through a precomputed
 * brightness curve, then is scaled per channel while alpha is kept.
 */
import java.awt.image.RGBImageFilter;

public class GoldFilter extends RGBImageFilter {
	
	int[] mTable = new int[256];

	public int filterRGB(int x, int y, int rgb) {
		int r = ((rgb >> 16) & 0xFF);
		int g = ((rgb >> 8) & 0xFF);
		int b = (rgb & 0xFF);
		int avg = (r + g + b) / 3;

		// For example, avg 64 maps to 107 in the table, giving 106, 91 and 3 in bits 16, 8 and 0.
		return (rgb & 0xFF000000) | ((mTable[avg] * 255>>8) << 16) | ((mTable[avg] * 220>>8) << 8) | (mTable[avg] * 8>>8);
	}

	public GoldFilter() {
		for(int i=0; i<256; i++) {
			double v = 1.75;
			int d;

			if (i <= 128) {
				double pow = 0.75;
				d = (int) (128 / Math.pow(128.0, 1/pow) * Math.pow(i * v, 1/pow));
			}
			else {
				double pow = 1.5;
				d = (int) ((int) (128 / Math.pow(128.0, 1/pow) * Math.pow((i - 128) * v, 1/pow)) + 128 * v);
			}

			if (d > 255)
				d = 255;
			mTable[i] = d;
		}
	}
}
