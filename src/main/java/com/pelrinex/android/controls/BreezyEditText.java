/*
 * Wraps EditText so that the context-menu cut and copy actions are blocked whenever
 * BreezyApplication reports isWrapped(), and a short toast is shown instead. All other menu
 * actions, and cut or copy when not wrapped, go to the standard EditText handling.
 */
package com.pelrinex.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrinex.android.BreezyApplication;
import com.pelrinex.android.R;

public class BreezyEditText extends EditText {
	public BreezyEditText(Context context) {
		super(context);
	}

	public BreezyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BreezyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		boolean result = true;

		switch (id) {
			case android.R.id.cut:
			case android.R.id.copy:
				// The result stays true when blocked, so the item counts as handled even though
				// the base cut or copy never runs.
				if (BreezyApplication.getInstance().isWrapped()) {
					Toast.makeText(getContext(), R.string.copy_protection_message, Toast.LENGTH_SHORT).show();
				}
				else {
					result = super.onTextContextMenuItem(id);
				}
				break;

			default:
				result = super.onTextContextMenuItem(id);
				break;
		}

		return result;
	}
}
