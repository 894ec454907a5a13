// Stand-in for the AppC Cloud ad SDK (not served): a cut-in ad is a plain dialog saying "Ad".
package net.app_c.cloud.sdk;

import android.app.Activity;
import android.app.Dialog;

public class AppCCloud {
	public final Ad Ad = new Ad();
	private final Dialog cutin;

	public AppCCloud(Activity activity) {
		cutin = new Dialog(activity);
		cutin.setTitle("Ad");
	}

	public AppCCloud start() {
		return this;
	}

	public void finish() {
		cutin.dismiss();
	}

	public class Ad {
		public void initCutin() {
		}

		public void callCutin() {
			cutin.show();
		}
	}
}
