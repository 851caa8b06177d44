package com.pelrinex.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * This subclass wraps the TabHost so that adding the tabs doesn't cause the callback to
 * setOnCurrentTabChangeListener to be fired.
 */
public class FixedTabHost extends TabHost {
	/** Tracks whether setCurrentTab should be passed on to the base class */
	private boolean _setIndex;

	public FixedTabHost(Context context) {
		super(context);
	}
	public FixedTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This wraps the TabHosts addTab method so that we can set _setIndex before and after the tab is
	 * added to the control.  This prevents the addTab from firing a TabChanged event each time a new tab
	 * is added to the control.
	 */
	@Override
	public void addTab(TabHost.TabSpec tabSpec) {
		// While false, setCurrentTab calls made from inside the base addTab are dropped, so adding
		// a tab never switches the current tab.
		_setIndex = false;
		super.addTab(tabSpec);
		_setIndex = true;
	};

	/**
	 * Override the setCurrentTab(int index) so that if _setIndex is false, we
	 * don't call the base method.  This prevents the accidental firing of the TabChanged event.
	 */
	@Override
	public void setCurrentTab(int index) {
		// _setIndex starts false, so calls are ignored until the first addTab has completed.
		if (_setIndex) {
			super.setCurrentTab(index);
		}
	}
}
