// Stand-in for the interface of Google Play's billing service (v3), which the real app takes from its AIDL file:
// only the calls the app makes; a service is reached in this process alone, as a binder that implements it.
package com.android.vending.billing;

import android.os.Bundle;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
