package info.zenlalor.kingandbombs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.webkit.WebView;

import gameserver.GameServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String ROOT = "http://game-host.example/king_and_bombs/backend";
	GameServer server;
	String userID;

	@Before
	public void startServer() throws Exception {
		server = new GameServer();
		userID = server.register("JPN");
		server.register("FRA");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	ActivityController<MainActivity> controller(String savedID, String link) {
		if (savedID != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences("MYPREF", Context.MODE_PRIVATE)
					.edit().putString("userID", savedID).commit();
		}
		Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	MainActivity start() {
		return controller(userID, null).get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean tap(MainActivity activity, String url) {
		WebView view = activity.mXWalkView;
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	static Intent sent(MainActivity activity, String text) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT), intent.getStringExtra(Intent.EXTRA_TEXT).contains(text));
		return intent;
	}

	@Test
	public void firstStartRegistersAndLoadsTop() {
		MainActivity activity = controller(null, null).get();
		assertEquals("player3", activity.getSharedPreferences("MYPREF", Context.MODE_PRIVATE).getString("userID", ""));
		assertEquals(ROOT + "/top.php?userID=player3", activity.mXWalkView.getUrl());
	}

	@Test
	public void returningStartLoadsTop() {
		assertEquals(ROOT + "/top.php?userID=" + userID, start().mXWalkView.getUrl());
		assertEquals(2, server.stars.size());
	}

	@Test
	public void deepLinksAtStartLoadTheirPages() {
		String link = "http://game-host.example/king_and_bombs/invitation.php?";
		assertEquals(ROOT + "/waiting_friend.php?userID=" + userID + "&waitingID=7",
				controller(userID, link + "waitingID=7").get().mXWalkView.getUrl());
		assertEquals(ROOT + "/challenge.php?userID=" + userID + "&challenge_key=k",
				controller(userID, link + "challenge_key=k").get().mXWalkView.getUrl());
		assertEquals(ROOT + "/challenge.php?userID=" + userID + "&challenger=c",
				controller(userID, link + "challenge_receive=1&challenger=c").get().mXWalkView.getUrl());
	}

	@Test
	public void deepLinkWhileRunningLoadsItsPageButNotDuringABattle() {
		ActivityController<MainActivity> controller = controller(userID, null);
		Uri link = Uri.parse("http://game-host.example/king_and_bombs/invitation.php?waitingID=7");
		controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
		assertEquals(ROOT + "/waiting_friend.php?userID=" + userID + "&waitingID=7", controller.get().mXWalkView.getUrl());
		controller.get().mXWalkView.load(ROOT + "/field.php", null);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
		assertEquals(ROOT + "/field.php", controller.get().mXWalkView.getUrl());
	}

	@Test
	public void inviteSendsTheLinkAndOpensTheWaitingRoomOnReturn() {
		MainActivity activity = start();
		assertTrue(tap(activity, ROOT + "/aaa"));
		IntentForResult invitation = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(2, invitation.requestCode);
		sent(activity, "invitation.php?waitingID=" + userID);
		shadowOf(activity).receiveResult(invitation.intent, Activity.RESULT_OK, null);
		assertEquals(ROOT + "/waiting_friend.php?userID=" + userID, activity.mXWalkView.getUrl());
	}

	@Test
	public void adLinkShowsTheCutInUntilFinish() {
		MainActivity activity = start();
		assertFalse(tap(activity, ROOT + "/ad.php?from=top"));
		Dialog cutin = ShadowDialog.getLatestDialog();
		assertTrue(cutin.isShowing());
		activity.finish();
		assertFalse(cutin.isShowing());
	}

	@Test
	public void shareLinksSendText() {
		MainActivity activity = start();
		assertTrue(tap(activity, ROOT + "/share/http://game-host.example/c?id=1"));
		sent(activity, "Challenge me.\nhttp://game-host.example/c?id=1\n");
		assertTrue(tap(activity, ROOT + "/up_rank/Bomber"));
		sent(activity, "You got the title [Bomber]");
		assertTrue(tap(activity, ROOT + "/try_to_play"));
		sent(activity, "Try to play");
	}

	@Test
	public void battleVibratesAndVibeIsSwallowed() {
		MainActivity activity = start();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(tap(activity, ROOT + "/vibe?on=1"));
		assertNull(shadowOf(vibrator).getPattern());
		assertFalse(tap(activity, ROOT + "/field.php?room=1"));
		assertArrayEquals(new long[] {0, 300, 100, 300, 100, 300}, shadowOf(vibrator).getPattern());
	}

	@Test
	public void externalLinkOpensOutside() {
		MainActivity activity = start();
		tap(activity, "http://other.example/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://other.example/news", intent.getDataString());
	}

	@Test
	public void loginInfoIsToastedEveryTenSecondsUnlessEmpty() {
		start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(userID + " joined from JPN", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("player2 joined from FRA", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	String afterBack(MainActivity activity, String page) {
		activity.mXWalkView.load(ROOT + page, null);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return activity.mXWalkView.getUrl();
	}

	@Test
	public void backKeyCancelsWaitingOrGoesBack() {
		MainActivity activity = start();
		shadowOf(activity.mXWalkView).setCanGoBack(true);
		assertEquals(ROOT + "/field.php", afterBack(activity, "/field.php"));
		assertEquals("Fight!!", ShadowToast.getTextOfLatestToast());
		assertEquals(ROOT + "/cancel.php?userID=" + userID, afterBack(activity, "/waiting.php"));
		assertEquals(ROOT + "/cancel_friend.php?userID=" + userID, afterBack(activity, "/waiting_friend.php"));
		assertEquals(ROOT + "/cancel_challenge.php?userID=" + userID, afterBack(activity, "/challenge.php"));
		assertEquals(0, shadowOf(activity.mXWalkView).getGoBackInvocations());
		afterBack(activity, "/top.php?userID=" + userID);
		assertEquals(0, shadowOf(activity.mXWalkView).getGoBackInvocations());
		afterBack(activity, "/ranking.php");
		assertEquals(1, shadowOf(activity.mXWalkView).getGoBackInvocations());
	}

	String afterLeaving(MainActivity activity, String page) {
		activity.mXWalkView.load(ROOT + page, null);
		activity.onUserLeaveHint();
		return activity.mXWalkView.getUrl();
	}

	@Test
	public void leavingCancelsWaiting() {
		MainActivity activity = start();
		assertEquals(ROOT + "/cancel.php?userID=" + userID, afterLeaving(activity, "/waiting.php"));
		assertEquals(ROOT + "/cancel_friend.php?userID=" + userID, afterLeaving(activity, "/waiting_friend.php"));
		assertEquals(ROOT + "/cancel_challenge.php?userID=" + userID, afterLeaving(activity, "/challenge.php"));
		assertEquals(ROOT + "/field.php", afterLeaving(activity, "/field.php"));
	}

	@Test
	public void lifecycleHidesShowsAndDestroysTheViewAndStopsThePoll() {
		ActivityController<MainActivity> controller = controller(userID, null);
		WebView view = controller.get().mXWalkView;
		controller.pause();
		assertTrue(shadowOf(view).wasOnPauseCalled());
		controller.resume();
		assertTrue(shadowOf(view).wasOnResumeCalled());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(view).wasDestroyCalled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void displayInterstitialShowsTheLoadedAd() {
		start().displayInterstitial();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
