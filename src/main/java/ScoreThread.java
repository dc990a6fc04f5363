/*
 * Builds a score-upload query for the running applet and opens it on a background thread that the
 * constructor starts at once. The query holds the score, local 12-hour time, date, a random number
 * and a digest of those fields. It first asks the page's JavaScript to open the query and falls
 * back to the applet context if that call throws.
 */
import java.net.URL;
import java.util.Date;
import java.util.Random;

import netscape.javascript.JSObject;

public class ScoreThread implements Runnable {
	Alchemy mApplet;
	int mScore;

	public ScoreThread(Alchemy applet, int score) {
		mApplet = applet;
		mScore = score;
		(new Thread(this)).start();
	}

	public void run() {
		Random rand = new Random();
		// The remainder is taken before Math.abs, so the value is already between -999999999 and
		// 999999999, the sign flip cannot overflow, and rnd stays in 0..999999999.
		int rnd = Math.abs((rand.nextInt() + mApplet.mStartRandom.nextInt() + mScore) % 1000000000);
		Date date = new Date();
		String URLToGet = "?game=ALCH&score=" + mScore;
		int t = date.getHours();
		// Converts to a 12-hour clock: hour 13 gives 1, and midnight (0) gives 12.
		if (t > 12) t -= 12;
		if (t == 0) t = 12;
		URLToGet += "&time=" + t + ":";
		if(date.getMinutes() < 10) URLToGet += "0";
		URLToGet += date.getMinutes() + ":";
		if(date.getSeconds() < 10) URLToGet += "0";
		URLToGet += date.getSeconds();
		if(date.getHours() >= 12) URLToGet += " PM";
		else URLToGet += " AM";
		URLToGet += "&date=" + (date.getMonth()+1) + "/" + date.getDate() + "/";
		// getYear counts from 1900, so 2005 gives 105, which becomes "05".
		if ((date.getYear()%100) < 10) URLToGet += "0";
		URLToGet += date.getYear()%100;
		URLToGet += "&rnd=" + rnd;
		// The digest covers every field assembled so far plus a fixed suffix, so "ds" must be
		// appended after hashing.
		String hashText = URLToGet + "SCORE_SALT_PLACEHOLDER";
		MD5 m = new MD5(hashText);
		URLToGet += "&ds=" + m.GetDigestString();
//Encode the first space (before AM/PM) as %20
		int SpaceLoc = URLToGet.indexOf(" ");
		// The AM/PM separator is the only space this method adds.
		if (SpaceLoc > 0) {
			URLToGet = URLToGet.substring(0,SpaceLoc) + "%20" + URLToGet.substring(SpaceLoc+1);
		}
		try {
			JSObject win = JSObject.getWindow(mApplet);
			String args[] = new String[1];
			args[0] = URLToGet;
			win.call("OpenScoreWindow", args);
		} catch (Exception e) {
			try {
				// This runs for any failure of the JavaScript route and opens the query relative
				// to the document base in a new window.
				mApplet.getAppletContext().showDocument(new URL(mApplet.getDocumentBase(), URLToGet), "_blank");
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}
}
