/*
 * Fetches an advert GIF on a background thread and animates it, frame by frame, into an offscreen
 * image for an applet. The constructor starts the thread, which waits until QueueNewAd sets
 * mWantNewAd and notifies. The thread then builds the image and click URLs according to mAdMethod,
 * decodes the GIF with gifReader and sets mAdReady. The caller drives the animation with
 * TimeElapse and reads the result through GetImage, GetWidth and GetHeight. Failures past
 * MAX_FAIL_COUNT set mFailed, and Shutdown ends the thread.
 */
import gif.gifImage;
import gif.gifReader;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AdFrog implements Runnable {
	/**
	 * run tolerates this many consecutive failed fetches before it gives up, sleeping FAIL_DELAY
	 * milliseconds between attempts.
	 */
	static final int MAX_FAIL_COUNT = 8;
	static final int FAIL_DELAY = 1500;

	gifReader mGifReader;
	Image mImage;
	Applet mApplet;
	String mRedirUrl;
	String mAdUrl;
	int mHeight;
	int mWidth;
	int mAdMethod;
	boolean mFailed;
	int mFailCount;
	boolean mAdReady;
	boolean mWantNewAd;
	boolean mShutdown;
	int mFrameNum;
	int mTimerAcc;
	String mAdClickUrlBase;
	String mImageURL;
	String mClickURL;

	/**
	 * Percent-encodes backslash, ?, &, space, / and = as two uppercase hex digits taken from the
	 * character's low byte, so '/' (0x2F) becomes %2F; every other character passes through
	 * unchanged.
	 */
	public String AddSlashes(String str) {
		String s = "";
		char aHexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
						'C', 'D', 'E', 'F' };

		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c=='\\' || c=='?' || c=='&' ||
				c==' ' || c=='/' || c=='=') {
				s += "%" + aHexDigits[(c >> 4) & 0xF] + "" + aHexDigits[c & 0xF];
			}
			else {
				s += c;
			}
		}

		return s;
	}

	synchronized void Shutdown() {
		mShutdown = true;
		notify();
	}

	/**
	 * Adds aTicks to the accumulator and advances while the current frame's delay is covered,
	 * drawing each new frame onto mImage at its offset, and returns true if any frame was drawn.
	 * For example, a delay of 10 with 25 ticks accumulated advances two frames and leaves 5. A
	 * delay of 0 or less stops advancement, and nothing happens until an ad is ready.
	 */
	synchronized boolean TimeElapse(int aTicks) {
		boolean ret = false;
		if ((!mAdReady) || (mGifReader == null))
			return false;

		mTimerAcc += aTicks;

		while (true) {
			boolean done = true;

			gifImage anImage = null;
			if (mFrameNum != -1) {
				anImage = mGifReader.getFrame(mFrameNum);
				if (mTimerAcc >= anImage.delay() && anImage.delay() > 0) {
					mTimerAcc -= anImage.delay();
					done = false;
				}
			} else {
				// No frame shown yet, so advance to the first one
				done = false;
			}

			if (done)
				return ret;

			ret = true;
			// Wraps to frame 0 after the last frame so the animation loops; from -1 it lands on
			// frame 0.
			mFrameNum = (mFrameNum+1)%mGifReader.getFrameCount();
			anImage = mGifReader.getFrame(mFrameNum);
			Graphics g = mImage.getGraphics();
			g.drawImage(anImage.frame(), anImage.horiz_offset(), anImage.vert_offset(), mApplet);
			g.dispose();
		}
	}

	public AdFrog(Applet aApplet, String aRedirUrl, String aAdUrl) {
		mRedirUrl = aRedirUrl;
		mAdUrl = aAdUrl;
		mApplet = aApplet;

		// The fetch thread starts here and blocks in run until QueueNewAd or Shutdown notifies it.
		new Thread(this).start();
	}

	synchronized void QueueNewAd() {
		mFailCount = 0;
		mFailed = false;
		mWantNewAd = true;
		notify();
	}

	synchronized Image GetImage() {
		return mImage;
	}

	synchronized int GetHeight() {
		return mHeight;
	}

	synchronized boolean Failed() {
		return mFailed;
	}

	synchronized int GetWidth() {
		return mWidth;
	}

	synchronized String GetSponsorURL() {
		return mClickURL;
	}

	public void run() {
		while (!mShutdown) {
			synchronized(this) {
				if ((!mWantNewAd) && (!mShutdown)) {
					try {
						wait();
					} catch (Exception e) {
					}
				}
			}

			// mWantNewAd is checked again after waking because wait can return without a request,
			// and Shutdown also wakes the thread.
			if ((!mWantNewAd) || (mShutdown))
				continue;

			try {
				// Clears the previous ad, so AdReady reports false and the getters return null
				// until this fetch completes.
				synchronized(this) {
					mAdReady = false;
					mImage = null;
					mClickURL = null;
					mImageURL = null;
				}

				switch (mAdMethod) {
				case 1:
					// A random ord value makes each request URL differ, and caching is also
					// disabled on the connection.
					String aParams = ";ord=" + ((int) (Math.random() * 1000000));
					URL url = new URL(mApplet.getCodeBase(), mRedirUrl + "?url=" + mAdUrl + aParams);
					URLConnection conn = url.openConnection();
					conn.setUseCaches(false);
					InputStream istream = conn.getInputStream();
					String s = "";
					int aRead;
					do {
						aRead = istream.read();
						if (aRead != -1)
							s += (char) aRead;
					} while (aRead != -1);
					istream.close();
					if (s.length() == 0)
						throw new Exception("No data returned");

					String aUpStr = s.toUpperCase();

					// Tags are searched in the upper-cased copy, so matching ignores case, while
					// URLs are sliced from the original text so they keep their case.
					int aStart = aUpStr.indexOf("<!-- BEGIN AD CONTENT -->");
					if (aStart < 0)
						aStart = 0;

					// Parse ad click URL
					int aClickStart = aUpStr.indexOf("HREF=", aStart);
					if (aClickStart == -1)
						throw new Exception("Failed to find 'href='");
					// Skips 'HREF=' plus its opening quote (6 characters); the URL runs up to the
					// next double quote.
					aClickStart += 6;
					mClickURL = s.substring(aClickStart, s.indexOf("\"", aClickStart));

					System.out.println("ADCLICK: " + mClickURL);

					// Parse ad image URL
					int aImageStart = aUpStr.indexOf("SRC=", aStart);
					if (aImageStart == -1)
						throw new Exception("Failed to find 'src='");
					// Skips 'SRC=' plus its quote (5 characters); the image is then fetched
					// through mRedirUrl rather than directly.
					aImageStart += 5;
					int aEnd = s.indexOf("\"", aImageStart);
					mImageURL = mRedirUrl + "?url=" + AddSlashes(s.substring(aImageStart, aEnd));

					System.out.println("ADIMAGE: " + mImageURL);
					break;

				case 2:
					int aNum = (int) (Math.random() * 1000000);
					mImageURL = mRedirUrl + "?url=" + AddSlashes(mAdUrl + aNum);
					mClickURL = mAdClickUrlBase + aNum;

					System.out.println("ADIMAGE: " + mImageURL);
					break;

				case 4:
					int aNumAds = 0;
					for (;;)
						if (mApplet.getParameter("adImage" + (aNumAds+1))==null)
							break;
						else
							aNumAds++;

					if (aNumAds > 0) {
						// Ads adImage1..adImageN are counted up to the first missing one; the draw
						// yields 1..aNumAds+1 and Math.min folds the top value into aNumAds, so
						// with 3 ads a draw of 4 selects ad 3.
						int aAdNum = ((int) (Math.random() * (aNumAds + 1))) + 1;
						aAdNum = Math.min(aAdNum, aNumAds);
						mImageURL = mApplet.getParameter("adImage" + aAdNum);
						mClickURL = mApplet.getParameter("adClick" + aAdNum);

						System.out.println("ADIMAGE: " + mImageURL);
					}
				}

				// With no image URL, the GIF step is skipped but the ad is still marked ready.
				if (mImageURL != null) {
					mGifReader = new gifReader(mApplet.getCodeBase(), mImageURL);
					mGifReader.readAll();
					// A GIF with no frames is treated as a failure and goes down the retry path.
					if (mGifReader.getFrameCount() == 0)
  					throw new Exception("Invalid image!");
					mImage = mApplet.createImage(mGifReader.screenWidth(), mGifReader.screenHeight());
					mWidth = mGifReader.screenWidth();
					mHeight = mGifReader.screenHeight();
				}

				// -1 makes the next TimeElapse draw frame 0 at once, whatever the tick count.
				mFrameNum = -1;
				mTimerAcc = 0;
				mAdReady = true;
				mWantNewAd = false;
				mFailCount = 0;
				System.out.println("Image decoded");
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Failed to get ad!!");
				mFailCount++;
				// Retries stop here until QueueNewAd resets the count; otherwise the loop retries
				// after FAIL_DELAY because mWantNewAd is still true.
				if (mFailCount >= MAX_FAIL_COUNT) {
					System.out.println("Failed too many times!");
					mWantNewAd = false;
					mFailed = true;
				} else {
					try {
						Thread.sleep(FAIL_DELAY);
					} catch (Exception e2) {
					}
				}
			}
		}

		System.out.println("Ad thread exiting");
	}

	synchronized boolean AdReady() {
		return mAdReady;
	}
}
