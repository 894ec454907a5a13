// Stand-in for Google Mobile Ads' InterstitialAd (not served): loads at once, shows a plain dialog saying "Ad".
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;

public class InterstitialAd {
	private final Context context;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		Dialog ad = new Dialog(context);
		ad.setTitle("Ad");
		ad.show();
		loaded = false;
	}
}
