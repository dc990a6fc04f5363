/*
 * Groups an image's size, pixels, producer and two images.
 */
import java.awt.Image;

public class MemoryImageContext {
	int mWidth;
	int mHeight;
	SexyImageProducer mImageProducer;
	int[] mPixels;
	Image mDestImage;
	Image mOutImage;
}
