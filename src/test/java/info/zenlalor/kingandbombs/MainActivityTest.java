package info.zenlalor.kingandbombs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;

import gameserver.GameServer;

import java.io.*;
import java.security.Signature;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String ROOT = "http://game-host.example/king_and_bombs/backend";
	static final String LINK = "http://game-host.example/king_and_bombs/invitation.php?";
	GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer();
		server.register("JPN");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MYPREF", Context.MODE_PRIVATE);
	}

	// 起動する (userID が保存されていなければ登録から)
	static ActivityController<MainActivity> launch(String link) {
		Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	static MainActivity start(String link) {
		prefs().edit().putString("userID", "player1").commit();
		return launch(link).get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ページのリンクをたどる
	static boolean tap(MainActivity activity, String url) {
		WebView view = activity.mXWalkView;
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	static String page(MainActivity activity) {
		return activity.mXWalkView.getUrl().replace(ROOT, "");
	}

	static String started(MainActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getAction() + " " + intent.getType() + " " + intent.getStringExtra(Intent.EXTRA_TEXT) + " " + intent.getData();
	}

	// 星の数と再読み込みの回数
	String stars(MainActivity activity) {
		return server.stars + " " + shadowOf(activity.mXWalkView).getReloadInvocations();
	}

	@Test
	public void firstStartRegistersAndLoadsTop() {
		assertEquals("/top.php?userID=player2", page(launch(null).get()));
		assertEquals("player2", prefs().getString("userID", ""));
	}

	@Test
	public void returningStartLoadsTop() {
		assertEquals("/top.php?userID=player1", page(start(null)));
		assertEquals(1, server.stars.size());
	}

	@Test
	public void deepLinksAtStartLoadTheirPages() {
		assertEquals("/waiting_friend.php?userID=player1&waitingID=7", page(start(LINK + "waitingID=7")));
		assertEquals("/challenge.php?userID=player1&challenge_key=k", page(start(LINK + "challenge_key=k")));
		assertEquals("/challenge.php?userID=player1&challenger=c", page(start(LINK + "challenge_receive=1&challenger=c")));
	}

	@Test
	public void deepLinkWhileRunningLoadsItsPageButNotDuringABattle() {
		ActivityController<MainActivity> controller = launch(null);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "waitingID=7")));
		assertEquals("/waiting_friend.php?userID=player2&waitingID=7", page(controller.get()));
		controller.get().mXWalkView.load(ROOT + "/field.php", null);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "waitingID=8")));
		assertEquals("/field.php", page(controller.get()));
	}

	@Test
	public void inviteSendsTheLinkAndOpensTheWaitingRoomOnReturn() {
		MainActivity activity = start(null);
		assertTrue(tap(activity, ROOT + "/aaa"));
		IntentForResult invitation = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(2, invitation.requestCode);
		assertTrue(started(activity).contains("invitation.php?waitingID=player1\n"));
		shadowOf(activity).receiveResult(invitation.intent, Activity.RESULT_OK, null);
		assertEquals("/waiting_friend.php?userID=player1", page(activity));
	}

	@Test
	public void adLinkShowsTheCutInUntilFinish() {
		MainActivity activity = start(null);
		assertFalse(tap(activity, ROOT + "/ad.php?from=top"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		activity.finish();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shareLinksSendText() {
		MainActivity activity = start(null);
		assertTrue(tap(activity, ROOT + "/share/http://c.example/1"));
		assertTrue(started(activity).startsWith(Intent.ACTION_SEND + " text/plain Challenge me.\nhttp://c.example/1\n"));
		assertTrue(tap(activity, ROOT + "/up_rank/Bomber"));
		assertTrue(started(activity).contains("You got the title [Bomber]"));
		assertTrue(tap(activity, ROOT + "/try_to_play"));
		assertTrue(started(activity).contains("Try to play"));
	}

	@Test
	public void battleVibratesAndVibeIsSwallowed() {
		MainActivity activity = start(null);
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue(tap(activity, ROOT + "/vibe?on=1"));
		assertNull(vibrator.getPattern());
		assertFalse(tap(activity, ROOT + "/field.php?room=1"));
		assertArrayEquals(new long[] {0, 300, 100, 300, 100, 300}, vibrator.getPattern());
	}

	@Test
	public void externalLinkOpensOutside() {
		MainActivity activity = start(null);
		tap(activity, "http://other.example/news");
		assertEquals(Intent.ACTION_VIEW + " null null http://other.example/news", started(activity));
	}

	@Test
	public void loginInfoIsToastedEveryTenSecondsUnlessEmpty() {
		start(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("player1 joined from JPN", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	// 各ページで戻るキーを押すか (leave なら) アプリを離れたあとのページと、履歴を戻った回数
	static String after(boolean leave, String pages) {
		MainActivity activity = start(null);
		shadowOf(activity.mXWalkView).setCanGoBack(true);
		String shown = "";
		for (String page : pages.split(" ")) {
			activity.mXWalkView.load(ROOT + page, null);
			if (leave) {
				activity.onUserLeaveHint();
			} else {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
			shown += page(activity).replace("?userID=player1", " ") + shadowOf(activity.mXWalkView).getGoBackInvocations() + " ";
		}
		return shown;
	}

	@Test
	public void backKeyCancelsWaitingOrGoesBack() {
		assertEquals("/cancel.php 0 /cancel_friend.php 0 /cancel_challenge.php 0 /top.php0 /field.php0 /ranking.php1 ",
				after(false, "/waiting.php /waiting_friend.php /challenge.php /top.php /field.php /ranking.php"));
		assertEquals("Fight!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingCancelsWaiting() {
		assertEquals("/cancel.php 0 /cancel_friend.php 0 /cancel_challenge.php 0 /field.php0 ",
				after(true, "/waiting.php /waiting_friend.php /challenge.php /field.php"));
	}

	@Test
	public void lifecycleHidesShowsAndDestroysTheViewAndStopsThePoll() {
		ActivityController<MainActivity> controller = launch(null).pause();
		ShadowWebView view = shadowOf(controller.get().mXWalkView);
		assertTrue(view.wasOnResumeCalled() && view.wasOnPauseCalled());
		controller.stop().destroy();
		assertTrue(view.wasDestroyCalled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void displayInterstitialShowsTheLoadedAd() {
		start(null).displayInterstitial();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	// テストだけの払う課金サービス: 持つ star を渡し、買う画面を出し、持つものを消費する
	class PayingService extends BillingServiceStandIn {
		final ArrayList<String> owned = new ArrayList<>(), signatures = new ArrayList<>();

		PayingService() {
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, this);
		}

		String own(String token) throws Exception {
			String json = "{\"productId\":\"star\",\"purchaseToken\":\"" + token + "\"}";
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(server.keys.getPrivate());
			signature.update(json.getBytes("UTF-8"));
			owned.add(json);
			signatures.add(Base64.getEncoder().encodeToString(signature.sign()));
			return json;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle answer = new Bundle();
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = new Bundle();
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String token) {
			return owned.removeIf(json -> json.contains(token)) ? 0 : 8;
		}
	}

	@Test
	public void billingStandInOwnsNothingAndLeavesTheBuyUnpaid() {
		MainActivity activity = start(null);
		assertTrue(tap(activity, ROOT + "/billing"));
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertTrue(ShadowLog.getLogsForTag("IabHelper").get(2).msg.contains("Unable to buy star"));
		assertEquals("{player1=0} 0", stars(activity));
	}

	@Test
	public void ownedStarIsConsumedAtStart() throws Exception {
		new PayingService().own("t1");
		MainActivity activity = start(null);
		assertEquals("{player1=1} 1", stars(activity));
	}

	@Test
	public void boughtStarIsConsumedUnlessItsSignatureFails() throws Exception {
		PayingService play = new PayingService();
		MainActivity activity = start(null);
		assertTrue(tap(activity, ROOT + "/billing"));
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		String json = play.own("t2");
		Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", json.replace("t2", "t3"))
				.putExtra("INAPP_DATA_SIGNATURE", play.signatures.get(0));
		activity.onActivityResult(10001, Activity.RESULT_OK, bought);
		idle();
		assertEquals("{player1=0} 0", stars(activity));
		tap(activity, ROOT + "/billing");
		activity.onActivityResult(10001, Activity.RESULT_OK, bought.putExtra("INAPP_PURCHASE_DATA", json));
		idle();
		assertEquals("{player1=1} 1", stars(activity));
	}

	@Test
	public void pickedPictureIsUploadedAsA100x100JpegUnlessCancelled() throws Exception {
		MainActivity activity = start(null);
		assertTrue(tap(activity, ROOT + "/bbb"));
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.intent.action.GET_CONTENT image/* 1", chooser.intent.getAction() + " " + chooser.intent.getType() + " " + chooser.requestCode);
		activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
		File picked = new File(activity.getCacheDir(), "picked.png");
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
		assertEquals("{player1=0} 0 {}", stars(activity) + " " + server.pictures);
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();
		byte[] jpeg = server.pictures.get("player1");
		Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals("100x100 1", uploaded.getWidth() + "x" + uploaded.getHeight() + " " + shadowOf(activity.mXWalkView).getReloadInvocations());
	}

	@Test
	public void resizeCropsTheCentreSquare() {
		Bitmap resized = PictureUtil.resize(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), 100, 100);
		ShadowBitmap crop = shadowOf(resized);
		assertEquals("50,0 200x200 100x100", crop.getCreatedFromX() + "," + crop.getCreatedFromY() + " " + crop.getCreatedFromWidth()
				+ "x" + crop.getCreatedFromHeight() + " " + resized.getWidth() + "x" + resized.getHeight());
	}
}
