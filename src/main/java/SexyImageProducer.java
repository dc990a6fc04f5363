/*
 * Produces an image from a MemoryImageContext's pixel array and sends the pixels again each time
 * newPixels is called, so one image keeps showing the array as it changes.
 */
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

public class SexyImageProducer extends MemoryImageSource {
	public SexyImageProducer(int aWidth, int aHeight, int[] aPixels, boolean aAlpha) {
		super(aWidth, aHeight, aAlpha ? ColorModel.getRGBdefault() : new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF), aPixels, 0, aWidth);
		setAnimated(true);
		setFullBufferUpdates(true);
	}
}
