/*
 * Wraps the Play billing service for one-time items. startSetup binds the service and has to
 * finish first, because the other calls use mService without a check; when the bind fails, the
 * setup callback still runs, with a new plain IInAppBillingService. Inventory queries and consumes
 * run on an AsyncTask and answer on the main thread. launchPurchaseFlow opens the Play screen and
 * keeps its listener and request code until handleActivityResult sees the matching result.
 * Purchases from the query and from the purchase screen are kept only if their signature verifies
 * against the public key given to the constructor.
 */
package info.zenlalor.kingandbombs.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Google Play アプリ内課金(v3)のヘルパー
public class IabHelper {
	/**
	 * Play's OK response code; IabResult treats only this code as success.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Helper-side failure code, used for exceptions, failed sends and purchase data that is
	 * missing or does not verify.
	 */
	public static final int IABHELPER_ERROR = -1000;
	static final String INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog;
	/**
	 * Set on connect and cleared on disconnect; every service call dereferences it without a
	 * check.
	 */
	private IInAppBillingService mService;
	/**
	 * Set by launchPurchaseFlow only when Play returns a buy intent; until then
	 * handleActivityResult answers false for every request.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Holds the application context rather than the caller's, so the helper does not keep an
		// activity alive.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	// 課金サービスにつなぎ、アプリ内課金が使えるかを返す
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Playストアが答えないときは代役を使う
				mService = service instanceof IInAppBillingService ? (IInAppBillingService) service : new IInAppBillingService();
				// Asks whether API version 3 supports in-app items; Play's answer code becomes the
				// setup result.
				listener.onIabSetupFinished(log(new IabResult(mService.isBillingSupported(3, mContext.getPackageName(), INAPP), "Setup")));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// If bindService returns false, no connection will come, so the callback is run directly
		// with a null binder; the instanceof test then picks a new plain IInAppBillingService.
		if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			connection.onServiceConnected(null, null);
		}
	}

	// 所有アイテムを取得する(署名を確かめたものだけ)
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		new ServiceCall() {
			@Override
			IabResult call() throws Exception {
				// A null continuation token asks for the first page, and only that page is read.
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), INAPP, null);
				ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// A missing purchase list means nothing is owned. A signature list that is missing
				// or shorter throws inside the loop, and ServiceCall turns that into an
				// IABHELPER_ERROR result.
				for (int i = 0; purchases != null && i < purchases.size(); i++) {
					// A failed check skips that purchase. An exception from verify or from the
					// Purchase JSON parse ends the whole query as an error, though inv keeps the
					// items added before it.
					if (verify(purchases.get(i), signatures.get(i))) {
						inv.addPurchase(new Purchase(purchases.get(i)));
					}
				}
				// getInt gives 0 for a missing key, so a reply without RESPONSE_CODE counts as OK.
				return new IabResult(owned.getInt(RESPONSE_CODE), "Query inventory");
			}

			@Override
			protected void onPostExecute(IabResult result) {
				// inv is passed on even on failure, holding whatever was added before the error.
				listener.onQueryInventoryFinished(log(result), inv);
			}
		}.execute();
	}

	// 購入画面を開く。断られたらすぐ失敗を返す
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Runs on the calling thread, unlike the query and consume calls.
		Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, INAPP, extraData);
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		try {
			// Only an OK response stores the listener and the request code; any other code is
			// reported at once with a null purchase.
			if (response == BILLING_RESPONSE_RESULT_OK) {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The result comes back through the activity's onActivityResult, which has to pass
				// it to handleActivityResult for this helper to see it.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (IntentSender.SendIntentException e) {
			response = IABHELPER_ERROR;
		}
		listener.onIabPurchaseFinished(log(new IabResult(response, "Buying " + sku)), null);
	}

	// 購入画面の結果を受け取る。ほかのリクエストならfalse
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Answers false for other request codes, or before any purchase screen was opened, so the
		// caller can handle the result itself.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		Purchase purchase = null;
		try {
			// A null data Intent throws here and ends in the catch, like any other bad data.
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// A result other than RESULT_OK, or a signature that fails, leaves purchase null.
			if (resultCode == Activity.RESULT_OK && verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				purchase = new Purchase(purchaseData);
			}
		} catch (Exception e) {
			// 購入データなし
		}
		// Every path without a verified purchase, including a user cancel, reports IABHELPER_ERROR
		// rather than Play's own code.
		int response = purchase == null ? IABHELPER_ERROR : BILLING_RESPONSE_RESULT_OK;
		mPurchaseListener.onIabPurchaseFinished(log(new IabResult(response, "Purchase")), purchase);
		return true;
	}

	// 購入を消費する
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new ServiceCall() {
			@Override
			IabResult call() throws Exception {
				// Play's consume response becomes the result directly, so 0 means success.
				return new IabResult(mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken()),
						"Consume of " + purchase.getSku());
			}

			@Override
			protected void onPostExecute(IabResult result) {
				listener.onConsumeFinished(purchase, log(result));
			}
		}.execute();
	}

	// 公開鍵で購入データの署名(SHA1withRSA)を確かめる
	boolean verify(String signedData, String signature) throws Exception {
		// The key is parsed again on each call; it must be Base64 of an X.509-encoded RSA public
		// key, or the call throws.
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
		// The signature covers the exact JSON bytes, so any changed character, even one added
		// trailing space, fails the check.
		sig.update(signedData.getBytes("UTF-8"));
		return sig.verify(Base64.decode(signature, Base64.DEFAULT));
	}

	IabResult log(IabResult result) {
		if (mDebugLog) {
			Log.d("IabHelper", result.toString());
		}
		return result;
	}

	// サービスを別スレッドで呼び、結果をメインスレッドで返す
	private abstract static class ServiceCall extends AsyncTask<Void, Void, IabResult> {
		abstract IabResult call() throws Exception;

		@Override
		protected IabResult doInBackground(Void... params) {
			try {
				return call();
			} catch (Exception e) {
				return new IabResult(IABHELPER_ERROR, e.toString());
			}
		}
	}
}
