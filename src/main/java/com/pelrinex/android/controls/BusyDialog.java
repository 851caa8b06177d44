package com.pelrinex.android.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelrinex.android.R;

/**
 * BusyDialog class to manage a simple "busy" dialog to use when there are long operations occuring.
 * This dialog can be semi transparent so that it under layers are visible.
 */
public class BusyDialog extends Dialog {
	private View busyIndicatorImage;
	private View busyBackground;
	private Animation busyAnimation;
	
	/**
	 * Default constructor, using a semi-transparent background
	 */
	public BusyDialog(Context context) {
		this(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	/**
	 * Constructor to specify the style to use. 
	 * This should be a semi-transparent theme.
	 */
	public BusyDialog(Context context, int theme) {
		this(context, theme, true);
	}

	/**
	 * Constructor to set the theme and separately allow the caller to specify whether the
	 * semi-transparent shadowish background is displayed or not.  If not shown, then it appears to be a completely
	 * transparent dialog box that rotates a spinner.
	 */
	public BusyDialog(Context context, int theme, boolean showBackground) {
		super(context, theme);
		// Back cannot close this dialog, so every caller must call dismiss itself.
		setCancelable(false);
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// initialize the busy animation
		busyAnimation = AnimationUtils.loadAnimation(context, R.anim.spinner_rotation);

		setContentView(R.layout.busy_dialog);

		// get the special busy background
		busyBackground = findViewById(R.id.busyBackground);
		if (!showBackground) {
			// Only the backdrop becomes transparent; the spinner image is still drawn.
			busyBackground.setBackgroundColor(Color.TRANSPARENT);
		}

		// get the busy image
		busyIndicatorImage = findViewById(R.id.busyIndicatorImage);
	}

	@Override
	public void show() {
		// The animation is started before showing, so the spinner is already turning when the
		// dialog first appears.
		busyIndicatorImage.startAnimation(busyAnimation);
		super.show();
	}

	@Override
	public void dismiss() {
		// The animation is cleared only while the dialog is showing, but dismiss is still passed
		// on in every case.
		if (isShowing()) {
			busyIndicatorImage.clearAnimation();
		}
		super.dismiss();
	}
}
