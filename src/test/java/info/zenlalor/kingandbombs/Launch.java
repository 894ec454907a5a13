/*
 * Runs as a test that drives the app from system properties: link, if set, becomes the start
 * intent's URI, and taps is a comma-separated list of links in which back presses the back key.
 * After each step, and again after ten more seconds of main-looper time, it prints the view's URL
 * and the latest toast.
 */
package info.zenlalor.kingandbombs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The start (README): MainActivity against the game-server stand-in, printing what it shows.
public class Launch extends MainActivityTest {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		start(System.getProperty("link"));
		System.out.println("view: " + activity.mXWalkView.getUrl());
		for (String link : System.getProperty("taps", "").split(",")) {
			if (link.equals("back")) {
				back();
			} else if (!link.isEmpty()) {
				String shown = tap(link);
				System.out.println(link + " → " + shown);
				// Links the client declines are loaded into the view, as the page itself would
				// load them.
				if (shown.startsWith("false")) {
					activity.mXWalkView.loadUrl(link);
				}
			}
			idle();
			System.out.println("view: " + activity.mXWalkView.getUrl() + "\ntoast: " + ShadowToast.getTextOfLatestToast());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		System.out.println("10 s later, view: " + activity.mXWalkView.getUrl() + "\ntoast: " + ShadowToast.getTextOfLatestToast());
	}
}
