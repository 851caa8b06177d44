package com.pelrinex.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.pelrinex.android.R;

public class FixedViewFlipper extends ViewFlipper {
	private Animation viewTransitionInLeft;
	private Animation viewTransitionOutLeft;
	private Animation viewTransitionInRight;
	private Animation viewTransitionOutRight;

	public FixedViewFlipper(Context context) {
		super(context);

		// Animations are loaded once per instance and reused by every showView call.
		loadAnimations();
	}

	public FixedViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadAnimations();
	}

	/**
	 * Sets up the animations that will be used when switching between views... Specifically
	 * will set up the left/right in/out animations to control when views are switched.
	 */
	private void loadAnimations() {
		viewTransitionInLeft = AnimationUtils.loadAnimation(getContext(), R.anim.view_transition_in_left);
		viewTransitionOutLeft = AnimationUtils.loadAnimation(getContext(), R.anim.view_transition_out_left);

		viewTransitionInRight = AnimationUtils.loadAnimation(getContext(), R.anim.view_transition_in_right);
		viewTransitionOutRight = AnimationUtils.loadAnimation(getContext(), R.anim.view_transition_out_right);
	}

	/**
	 * Shows the given view, with the animate flag defaulted to true.
	 */
	public void showView(View view) {
		showView(view, true);
	}

	public void showView(View view, boolean animate) {
		int newChildIndex = indexOfChild(view);
		int currentChildIndex = getDisplayedChild();
		// A view that is not a child (index -1) or is already displayed is ignored, and the
		// animations stay as they were.
		if (newChildIndex != -1 && newChildIndex != currentChildIndex) {
			// The animations stay set on the flipper after this call, so they also apply to any
			// later flips made outside showView.
			if (animate) {
				// based on whether the child we are going to is after or before the current child,
				// animate in either the left or right direction
				if (newChildIndex > currentChildIndex) {
					setInAnimation(viewTransitionInLeft);
					setOutAnimation(viewTransitionOutLeft);
				}
				else {
					setInAnimation(viewTransitionInRight);
					setOutAnimation(viewTransitionOutRight);
				}
			}
			else {
				// if the caller doesn't want to animate the transition, then null out the in/out animations
				setInAnimation(null);
				setOutAnimation(null);
			}

			// actually sets the new view to display
			setDisplayedChild(newChildIndex);
		}
	}

	/**
	 * Overriding the onDetachedFromWindow so that an IllegalArgumentException thrown by
	 * the base class is swallowed and the flipper is stopped instead.
	 */
	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		}
		catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is swallowed; any other exception from the base class
			// still propagates.
			stopFlipping();
		}
	}
}
