package info.zenlalor.kingandbombs.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play アプリ内課金(v3)のヘルパー
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_ERROR = -1000;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String TAG = "IabHelper";

	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog;
	private IInAppBillingService mService;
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
				// Playストアが答えないときは代役のサービスを使う
				mService = service == null ? new BillingServiceStandIn() : IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported.");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_ERROR, "Error checking for billing v3 support: " + e);
				}
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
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
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
				int response = owned.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory.");
				}
				ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < purchases.size(); i++) {
					if (verify(purchases.get(i), signatures.get(i))) {
						inv.addPurchase(new Purchase(purchases.get(i)));
					}
				}
				return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
			}

			@Override
			protected void onPostExecute(IabResult result) {
				logDebug("Query inventory finished: " + result);
				listener.onQueryInventoryFinished(result, inv);
			}
		}.execute();
	}

	// 購入画面を開く。断られたらすぐ失敗を返す
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				finishPurchase(listener, new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			finishPurchase(listener, new IabResult(IABHELPER_ERROR, "Failed to send intent: " + e), null);
		}
	}

	// 購入画面の結果を受け取る。ほかのリクエストならfalse
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		if (resultCode != Activity.RESULT_OK || purchaseData == null
				|| data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
			finishPurchase(listener, new IabResult(IABHELPER_ERROR, "Purchase canceled or failed."), null);
		} else if (!verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
			finishPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		} else {
			try {
				finishPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), new Purchase(purchaseData));
			} catch (Exception e) {
				finishPurchase(listener, new IabResult(IABHELPER_ERROR, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	private void finishPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
	}

	// 購入を消費する
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new ServiceCall() {
			@Override
			IabResult call() throws Exception {
				int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				return new IabResult(response, "Consume of sku " + purchase.getSku());
			}

			@Override
			protected void onPostExecute(IabResult result) {
				logDebug("Consume finished: " + result);
				listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}

	// 公開鍵で購入データの署名(SHA1withRSA)を確かめる
	boolean verify(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	// サービスを別スレッドで呼び、結果をメインスレッドで返す
	private abstract static class ServiceCall extends AsyncTask<Void, Void, IabResult> {
		abstract IabResult call() throws Exception;

		@Override
		protected IabResult doInBackground(Void... params) {
			try {
				return call();
			} catch (Exception e) {
				return new IabResult(IABHELPER_ERROR, "Remote exception: " + e);
			}
		}
	}
}
