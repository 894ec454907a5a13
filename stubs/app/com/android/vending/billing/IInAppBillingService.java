// Stand-in for Google Play's billing service (v3, an AIDL interface on a device), used when no Play Store answers:
// nothing is owned and every buy is unpaid.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;

public class IInAppBillingService extends Binder {
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0; // OK
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 1); // USER_CANCELED: 払われない
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		return new Bundle(); // RESPONSE_CODE OK, 何も持たない
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8; // ITEM_NOT_OWNED
	}
}
