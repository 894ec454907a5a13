package info.zenlalor.kingandbombs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import gameserver.GameServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

// The start (README): the real MainActivity against the game-server stand-in; prints what the app shows.
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		GameServer server = new GameServer();
		ShadowLog.stream = System.out;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = MainActivityTest.launch(System.getProperty("link")).get();
		show(activity, "start");
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.equals("back")) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else if (!tap.isEmpty() && !shadowOf(activity.mXWalkView).getWebViewClient().shouldOverrideUrlLoading(activity.mXWalkView, tap)) {
				activity.mXWalkView.loadUrl(tap);
			}
			MainActivityTest.idle();
			show(activity, tap);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		show(activity, "10 s later");
		server.stop();
	}

	static void show(MainActivity activity, String step) {
		System.out.println("== " + step + "\nview: " + activity.mXWalkView.getUrl());
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println("started: " + intent.getAction() + " " + intent.getType() + " " + intent.getStringExtra(Intent.EXTRA_TEXT) + " " + intent.getData());
		}
	}
}
