// Stand-in for the AppC Cloud ad SDK (not served): a cut-in ad is a plain dialog saying "Ad".
package net.app_c.cloud.sdk;

import android.app.Activity;
import android.app.Dialog;

public class AppCCloud {
	public final Ad Ad = new Ad();
	private final Activity activity;

	public AppCCloud(Activity activity) {
		this.activity = activity;
	}

	public AppCCloud start() {
		return this;
	}

	public void finish() {
		if (Ad.cutin != null) {
			Ad.cutin.dismiss();
		}
	}

	public class Ad {
		private Dialog cutin;

		public void initCutin() {
			if (cutin == null) {
				cutin = new Dialog(activity);
				cutin.setTitle("Ad");
			}
		}

		public void callCutin() {
			if (cutin != null) {
				cutin.show();
			}
		}
	}
}
