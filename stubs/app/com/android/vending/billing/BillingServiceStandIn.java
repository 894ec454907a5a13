// Stand-in for Google Play's billing service, used when no Play Store answers (as under Robolectric):
// billing is supported, nothing is owned, every buy is unpaid and consuming an unowned token is refused.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;

public class BillingServiceStandIn extends Binder implements IInAppBillingService {
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0; // OK
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 1); // USER_CANCELED: 払われない
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		return new Bundle(); // RESPONSE_CODE OK, 何も持たない
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8; // ITEM_NOT_OWNED
	}
}
