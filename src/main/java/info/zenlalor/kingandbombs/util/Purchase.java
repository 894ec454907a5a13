/*
 * Parses Play's purchase JSON once, in the constructor. productId and purchaseToken are required
 * and throw JSONException when absent, while a missing developerPayload becomes an empty string.
 */
package info.zenlalor.kingandbombs.util;

import org.json.JSONException;
import org.json.JSONObject;

// 購入情報(Google PlayのJSONから作る)
public class Purchase {
	private final String mSku;
	private final String mToken;
	private final String mDeveloperPayload;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
