/*
 * Stand-in for the GIF decoder: reads every frame of a GIF at a URL, with its delay and offsets,
 * and the logical screen size. The decoding is handed on to javax.imageio's GIF reader.
 */
package gif;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

public class gifReader {
	URL mUrl;
	Vector mFrames = new Vector();
	int mScreenWidth;
	int mScreenHeight;

	public gifReader(URL aBase, String aSpec) throws IOException {
		mUrl = new URL(aBase, aSpec);
	}

	public void readAll() throws IOException {
		InputStream aStream = mUrl.openStream();
		try {
			ImageInputStream aInput = ImageIO.createImageInputStream(aStream);
			Iterator aReaders = ImageIO.getImageReadersByFormatName("gif");
			ImageReader aReader = (ImageReader) aReaders.next();
			aReader.setInput(aInput);
			Node aScreen = Child(aReader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
			mScreenWidth = Attribute(aScreen, "logicalScreenWidth");
			mScreenHeight = Attribute(aScreen, "logicalScreenHeight");
			int aCount = aReader.getNumImages(true);
			for (int i = 0; i < aCount; i++) {
				IIOMetadata aMeta = aReader.getImageMetadata(i);
				Node aTree = aMeta.getAsTree("javax_imageio_gif_image_1.0");
				Node aDescriptor = Child(aTree, "ImageDescriptor");
				Node aControl = Child(aTree, "GraphicControlExtension");
				mFrames.addElement(new gifImage(aReader.read(i), aControl == null ? 0 : Attribute(aControl, "delayTime"),
						Attribute(aDescriptor, "imageLeftPosition"), Attribute(aDescriptor, "imageTopPosition")));
			}
			aReader.dispose();
		} finally {
			aStream.close();
		}
	}

	static Node Child(Node aNode, String aName) {
		for (Node aChild = aNode.getFirstChild(); aChild != null; aChild = aChild.getNextSibling())
			if (aChild.getNodeName().equals(aName))
				return aChild;
		return null;
	}

	static int Attribute(Node aNode, String aName) {
		return Integer.parseInt(aNode.getAttributes().getNamedItem(aName).getNodeValue());
	}

	public int getFrameCount() {
		return mFrames.size();
	}

	public gifImage getFrame(int aIndex) {
		return (gifImage) mFrames.elementAt(aIndex);
	}

	public int screenWidth() {
		return mScreenWidth;
	}

	public int screenHeight() {
		return mScreenHeight;
	}
}
