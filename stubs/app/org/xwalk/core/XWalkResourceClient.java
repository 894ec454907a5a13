// Stand-in for Crosswalk's XWalkResourceClient (not served): by default the view loads every link itself.
package org.xwalk.core;

public class XWalkResourceClient {
	public XWalkResourceClient(XWalkView view) {
	}

	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
		return false;
	}
}
