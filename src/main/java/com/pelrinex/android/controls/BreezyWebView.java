/*
 * Wraps WebView so its context menu is suppressed whenever BreezyApplication reports isWrapped();
 * otherwise the standard behaviour applies.
 */
package com.pelrinex.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.pelrinex.android.BreezyApplication;

public class BreezyWebView extends WebView {
	public BreezyWebView(Context context) {
		super(context);
	}

	public BreezyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BreezyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean showContextMenu() {
		boolean result = false;

		// Returning true without calling the base method reports the menu as shown while nothing
		// appears.
		if (BreezyApplication.getInstance().isWrapped()) {
			result = true;
		}
		else {
			result = super.showContextMenu();
		}

		return result;
	}
}
