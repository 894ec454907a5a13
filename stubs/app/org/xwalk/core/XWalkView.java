// Stand-in for Crosswalk's XWalkView (not served): hands on to android.webkit.WebView.
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {
	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void load(String url, String content) {
		loadUrl(url);
	}

	/**
	 * mode is ignored here; Crosswalk uses it to choose whether to bypass the cache.
	 */
	public void reload(int mode) {
		reload();
	}

	public void onHide() {
		onPause();
	}

	public void onShow() {
		onResume();
	}

	public void onDestroy() {
		destroy();
	}

	public XWalkNavigationHistory getNavigationHistory() {
		return new XWalkNavigationHistory(this);
	}

	// ページのリンク遷移をリソースクライアントに渡す
	public void setResourceClient(final XWalkResourceClient client) {
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return client.shouldOverrideUrlLoading(XWalkView.this, url);
			}
		});
	}
}
