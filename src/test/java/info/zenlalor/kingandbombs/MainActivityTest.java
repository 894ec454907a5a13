/*
 * Tests MainActivity under Robolectric against a loopback GameServer, made fresh for each test,
 * which sets the JVM's HTTP proxy so that requests to the unchanged ROOT reach it. AsyncTask
 * bodies run on the calling thread and idle drains the paused main looper, so most steps are
 * complete before the next assertion. Helpers launch the activity, follow links through the view's
 * client, press back and read the URL relative to ROOT; PayingService replaces the billing binder
 * for the purchase tests. Most tests build one result string and compare it whole.
 */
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

import com.android.vending.billing.IInAppBillingService;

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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * page() strips this prefix; requests to it reach the loopback server through the proxy
	 * properties.
	 */
	static final String ROOT = "http://game-host.example/king_and_bombs/backend";
	static final String LINK = "http://game-host.example/king_and_bombs/invitation.php?";
	GameServer server;
	MainActivity activity;

	@Before
	public void startServer() throws Exception {
		server = new GameServer();
		// Registers player1 first, so a later registration is player2: register names the user
		// "player" + (1 + 1) once one user exists.
		server.register("JPN");
		// Background bodies run inline on the calling thread; their onPostExecute is still queued
		// on the main looper until idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		// stop(0) closes at once; the proxy properties stay set until the next server overwrites
		// them.
		server.stop();
	}

	// 起動する (userID が保存されていなければ登録から)
	ActivityController<MainActivity> launch(String link) {
		// Without a link the intent is ACTION_MAIN; a link becomes ACTION_VIEW with that URI, as a
		// tapped invitation would.
		Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// setup runs create, start, postCreate, resume and visible; idle then delivers queued work
		// such as finished server calls.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The app's preferences file; the userID saved here decides whether launch registers.
	 */
	SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MYPREF", Context.MODE_PRIVATE);
	}

	// player1 として起動する
	String start(String link) {
		// commit writes synchronously, so the ID is stored before the activity reads it.
		prefs().edit().putString("userID", "player1").commit();
		activity = launch(link).get();
		return page();
	}

	String page() {
		// Strips ROOT so assertions read as paths such as /top.php?userID=player1.
		return activity.mXWalkView.getUrl().replace(ROOT, "");
	}

	// リンクをたどり、引き受けたかと開いた画面を返す
	String tap(String link) {
		WebView view = activity.mXWalkView;
		// Calls the client the view was given, as a page navigation would; the boolean tells
		// whether the app took the link instead of the view.
		String handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link) + "";
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? handled : handled + " " + intent.getAction() + " " + intent.getType() + " " + intent.getStringExtra(Intent.EXTRA_TEXT) + " " + intent.getData();
	}

	String stars() {
		// Server-side stars per user plus how often the view reloaded, e.g. "{player1=1} 1" after
		// one credited purchase.
		return server.stars + " " + shadowOf(activity.mXWalkView).getReloadInvocations();
	}

	@Test
	public void firstStartRegistersAndLoadsTop() {
		List<Runnable> pending = new ArrayList<>();
		// Queues AsyncTask bodies instead of running them, so registration is still pending while
		// back, leaving and a new intent arrive.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		activity = launch(null).get();
		back();
		activity.onUserLeaveHint();
		activity.onNewIntent(new Intent());
		// The queued work runs only now; the assertion checks that the late registration still
		// saves player2 and loads its top page.
		pending.forEach(Runnable::run);
		idle();
		assertEquals("/top.php?userID=player2 player2", page() + " " + prefs().getString("userID", ""));
	}

	@Test
	public void returningStartLoadsTop() {
		assertEquals("/top.php?userID=player1", start(null));
	}

	@Test
	public void deepLinksAtStartLoadTheirPages() {
		assertEquals("/waiting_friend.php?userID=player1&waitingID=7", start(LINK + "waitingID=7"));
		assertEquals("/challenge.php?userID=player1&challenge_key=k", start(LINK + "challenge_key=k"));
		// challenge_receive=1 is not passed on; only challenger reaches the page.
		assertEquals("/challenge.php?userID=player1&challenger=c", start(LINK + "challenge_receive=1&challenger=c"));
	}

	@Test
	public void deepLinkWhileRunningLoadsItsPageButNotDuringABattle() {
		start(null);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "waitingID=7"));
		activity.onNewIntent(link);
		assertEquals("/waiting_friend.php?userID=player1&waitingID=7", page());
		// While field.php is shown, the same link must leave the page unchanged.
		activity.mXWalkView.load(ROOT + "/field.php", null);
		activity.onNewIntent(link);
		assertEquals("/field.php", page());
	}

	@Test
	public void inviteSendsTheLinkAndOpensTheWaitingRoomOnReturn() {
		start(null);
		// /aaa sends the invitation; its text must hold an invitation URL carrying this player's
		// waitingID.
		assertTrue(tap(ROOT + "/aaa").contains("invitation.php?waitingID=player1\n"));
		// The send is started for a result with request code 2; coming back with that code opens
		// the waiting room.
		assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		activity.onActivityResult(2, Activity.RESULT_OK, null);
		assertEquals("/waiting_friend.php?userID=player1", page());
	}

	@Test
	public void adLinkShowsTheCutInUntilFinish() {
		start(null);
		// false: the view still loads the ad page itself while the cut-in dialog shows.
		assertEquals("false", tap(ROOT + "/ad.php?from=top"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// finish has to dismiss the cut-in, so the dialog is no longer showing.
		activity.finish();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shareLinksSendText() {
		start(null);
		// The part after /share/ is the challenge URL placed in the shared text.
		assertTrue(tap(ROOT + "/share/http://c.example/1").startsWith("true android.intent.action.SEND text/plain Challenge me.\nhttp://c.example/1\n"));
		assertTrue(tap(ROOT + "/up_rank/Bomber").contains("text/plain You got the title [Bomber]"));
		assertTrue(tap(ROOT + "/try_to_play").contains("text/plain Try to play"));
	}

	@Test
	public void battleVibratesAndVibeIsSwallowed() {
		start(null);
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		// /vibe is taken by the app (true) without vibrating; only entering field.php vibrates.
		assertEquals("true", tap(ROOT + "/vibe?on=1"));
		assertNull(vibrator.getPattern());
		assertEquals("false", tap(ROOT + "/field.php?room=1"));
		// Wait 0 ms, then three 300 ms pulses separated by 100 ms gaps.
		assertArrayEquals(new long[] {0, 300, 100, 300, 100, 300}, vibrator.getPattern());
	}

	@Test
	public void externalLinkOpensOutside() {
		start(null);
		// A host outside ROOT goes to an ACTION_VIEW intent with no type and no text.
		assertEquals("true android.intent.action.VIEW null null http://other.example/news", tap("http://other.example/news"));
	}

	@Test
	public void loginInfoIsToastedEveryTenSecondsUnlessEmpty() {
		start(null);
		// After 10 s the first poll shows the news queued by register("JPN"); in the next 20 s the
		// queue is empty, the answers are empty, and no second toast appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("player1 joined from JPN", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	void back() {
		// Sends back as a down event and an up event, as a real key press would.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
			activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
	}

	// 各ページで戻るキーを押すか、アプリを離れたあとのページと戻った回数
	String after(boolean leave, String pages) {
		start(null);
		// Every page now reports history, so only the app's own rules decide whether goBack is
		// called.
		shadowOf(activity.mXWalkView).setCanGoBack(true);
		String shown = "";
		for (String page : pages.split(" ")) {
			// The pages load in turn on one activity, and the shadow's goBack count accumulates
			// across them.
			activity.mXWalkView.load(ROOT + page, null);
			if (leave) {
				activity.onUserLeaveHint();
			} else {
				back();
			}
			// Each entry is the page shown after the key or the leave, without the userID query,
			// plus the running goBack count, e.g. "/cancel.php0" when waiting.php is replaced by
			// its cancel page.
			shown += page().replace("?userID=player1", "") + shadowOf(activity.mXWalkView).getGoBackInvocations() + " ";
		}
		return shown;
	}

	@Test
	public void backKeyCancelsWaitingOrGoesBack() {
		assertEquals("/cancel.php0 /cancel_friend.php0 /cancel_challenge.php0 /top.php0 /field.php0 /ranking.php1 ",
				after(false, "/waiting.php /waiting_friend.php /challenge.php /top.php /field.php /ranking.php"));
		assertEquals("Fight!!", ShadowToast.getTextOfLatestToast());
		// Keys other than back are not consumed.
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void leavingCancelsWaiting() {
		// Leaving cancels only the three waiting pages; field.php stays as it is.
		assertEquals("/cancel.php0 /cancel_friend.php0 /cancel_challenge.php0 /field.php0 ",
				after(true, "/waiting.php /waiting_friend.php /challenge.php /field.php"));
	}

	@Test
	public void lifecycleHidesShowsAndDestroysTheViewAndStopsThePoll() {
		// Goes up to resumed and then down to destroyed; the view must have been resumed, paused
		// and destroyed along the way.
		ShadowWebView view = shadowOf(launch(null).pause().stop().destroy().get().mXWalkView);
		assertTrue(view.wasOnResumeCalled() && view.wasOnPauseCalled() && view.wasDestroyCalled());
		// No toast appears in thirty seconds, so the ten-second poll stopped with the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void displayInterstitialShowsTheLoadedAd() {
		start(null);
		activity.displayInterstitial();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	// テストだけの払う課金サービス
	class PayingService extends IInAppBillingService {
		final ArrayList<String> owned = new ArrayList<>(), signatures = new ArrayList<>();

		PayingService() {
			// Any bindService now yields this object, so startSetup gets it instead of the default
			// billing service.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, this);
		}

		/**
		 * Records a purchase of SKU star with the given token, signed by the server's private key;
		 * the Base64 signature lines up with its JSON by index.
		 */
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
			// The bundle has BUY_INTENT but no RESPONSE_CODE; getInt reads 0, so IabHelper treats
			// it as OK.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = new Bundle();
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String token) {
			// Removes every owned entry that contains the token and returns 0; an unknown token
			// gives 8, Play's code for an item not owned.
			return owned.removeIf(json -> json.contains(token)) ? 0 : 8;
		}
	}

	@Test
	public void billingStandInOwnsNothingAndLeavesTheBuyUnpaid() {
		start(null);
		// The app takes the billing link, but the default service answers getBuyIntent with 1, so
		// no purchase screen opens and no star is credited.
		assertEquals("true", tap(ROOT + "/billing"));
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertEquals("{player1=0} 0", stars());
	}

	@Test
	public void ownedStarIsConsumedAtStart() throws Exception {
		// Owned before start, so the query at start finds and consumes it: one star and one
		// reload.
		new PayingService().own("t1");
		start(null);
		assertEquals("{player1=1} 1", stars());
	}

	@Test
	public void boughtStarIsConsumedUnlessItsSignatureFails() throws Exception {
		PayingService play = new PayingService();
		start(null);
		String json = play.own("t2"), shown = "";
		// First the JSON with a trailing space, whose signature no longer matches, then the exact
		// JSON.
		for (String data : new String[] {json + " ", json}) {
			tap(ROOT + "/billing");
			Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", play.signatures.get(0));
			// Feeds the purchase screen's result back under the request code the app used.
			activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, bought);
			idle();
			shown += stars() + ", ";
		}
		assertEquals("{player1=0} 0, {player1=1} 1, ", shown);
	}

	@Test
	public void pickedPictureIsCroppedAndUploadedAsA100x100JpegUnlessCancelled() throws Exception {
		start(null);
		// /bbb opens an image picker whose choice comes back with request code 1; the cancelled
		// result that follows must upload nothing.
		assertEquals("true android.intent.action.GET_CONTENT image/* null null", tap(ROOT + "/bbb"));
		activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
		File picked = new File(activity.getCacheDir(), "picked.png");
		// A 300x200 picture: the crop is the centred 200x200 square starting at x = (300 - 200) /
		// 2 = 50, then scaled to 100x100.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();
		BitmapFactory.Options jpeg = new BitmapFactory.Options();
		// The server keeps the raw bytes of the picture part; decoding them gives their type and
		// size.
		BitmapFactory.decodeStream(new ByteArrayInputStream(server.pictures.get("player1")), null, jpeg);
		ShadowBitmap crop = shadowOf(activity.img);
		assertEquals("50,0 200x200 image/jpeg 100x100 1", crop.getCreatedFromX() + "," + crop.getCreatedFromY() + " " + crop.getCreatedFromWidth() + "x"
				+ crop.getCreatedFromHeight() + " " + jpeg.outMimeType + " " + jpeg.outWidth + "x" + jpeg.outHeight + " " + shadowOf(activity.mXWalkView).getReloadInvocations());
	}
}
