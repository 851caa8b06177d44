/*
 * Hosts one fragment at a time in this layout's own id and keeps a stack of the fragments shown,
 * so back() can return to the previous one. setFragmentManager must be called before any show,
 * hide, display or back call, because each of them begins a transaction on that manager. When both
 * the outgoing and incoming fragments are ordered IOrdered instances, comparing their orders picks
 * the left or right transition pair.
 */
package com.pelrinex.android.controls;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelrinex.android.R;
import com.pelrinex.android.fragments.BaseFragment;
import com.pelrinex.android.util.IOrdered;

import java.util.Stack;

public class LinearFragmentLayout extends LinearLayout {
	private FragmentManager fragmentManager;
	/**
	 * The top entry is the fragment currently shown, and only the private showFragment pushes onto
	 * it.
	 */
	private Stack<BaseFragment> fragmentStack = new Stack<BaseFragment>();

	public LinearFragmentLayout(Context context) {
		super(context);
	}

	public LinearFragmentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public BaseFragment getCurrentFragment() {
		return (fragmentStack.size() > 0) ? fragmentStack.peek() : null;
	}

	public void hideCurrentFragment() {
		Fragment current = this.getCurrentFragment();
		if (current != null) {
			FragmentTransaction trans = fragmentManager.beginTransaction();

			if (current.isAdded()) {
				trans.remove(current);
			}

			trans.commit();
		}
	}

	public void displayCurrentFragment() {
		Fragment current = this.getCurrentFragment();
		if (current != null) {
			FragmentTransaction trans = fragmentManager.beginTransaction();

			if (current.isAdded()) {
				trans.remove(current);
			}
			// Removing and then re-adding attaches the top fragment to this container again
			// without changing the stack.
			trans.add(this.getId(), current);
			trans.commit();
		}
	}

	public void back() {
		// Both entries are popped because showFragment pushes the target again; with stack [A, B,
		// C] the result is [A, B] with B shown.
		if (fragmentStack.size() > 1) {
			BaseFragment backedFrom = fragmentStack.pop();
			BaseFragment backedTo = fragmentStack.pop();

			if (backedTo != null) {
				this.showFragment(backedFrom, backedTo);
			}
		}
	}

	public void showFragment(BaseFragment fragment) {
		BaseFragment currentFragment = this.getCurrentFragment();
		// Showing the current fragment again does nothing, so it is never pushed twice in a row.
		if (fragment != currentFragment) {
			this.showFragment(currentFragment, fragment);
		}
	}

	private void showFragment(BaseFragment currentFragment, BaseFragment newFragment) {
		FragmentTransaction trans = fragmentManager.beginTransaction();

		// try and setup an animation if the new and current fragments
		// are both an IOrdered fragment type
		if (newFragment instanceof IOrdered && currentFragment != null && currentFragment instanceof IOrdered) {
			IOrdered currentOrdered = (IOrdered)currentFragment;
			IOrdered newOrdered = (IOrdered)newFragment;

			if (currentOrdered.isOrdered() && newOrdered.isOrdered()) {
				// Going from order 1 to 2 uses the _left pair and 2 to 1 the _right pair; equal
				// orders set no custom animation.
				if (newOrdered.getOrder() > currentOrdered.getOrder()) {
					trans.setCustomAnimations(R.anim.view_transition_in_left, R.anim.view_transition_out_left);
				}
				else if (newOrdered.getOrder() < currentOrdered.getOrder()) {
					trans.setCustomAnimations(R.anim.view_transition_in_right, R.anim.view_transition_out_right);
				}
			}
		}

		if (currentFragment != null && currentFragment.isAdded()) {
			trans.remove(currentFragment);
		}

		if (newFragment.isAdded()) {
			trans.remove(newFragment);
		}

		trans.add(this.getId(), newFragment);
		trans.commit();

		fragmentStack.push(newFragment);
	}
}
