// Stand-in for Crosswalk's XWalkNavigationHistory (not served): the WebView's own history.
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkNavigationHistory {
	public enum Direction {
		BACKWARD
	}

	private final WebView view;

	XWalkNavigationHistory(WebView view) {
		this.view = view;
	}

	public boolean canGoBack() {
		return view.canGoBack();
	}

	public void navigate(Direction direction, int steps) {
		view.goBackOrForward(-steps);
	}
}
