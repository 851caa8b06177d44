/*
 * Feeds a ViewPager three fixed pages. The pager asks for the count, and instantiateItem inflates
 * a page's layout and adds it to the container. destroyItem removes the page again when the pager
 * lets it go. The page view itself serves as the key object, so isViewFromObject compares by
 * identity.
 */
package com.pelrinex.android.util;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrinex.android.R;

/**
 * The pages of the welcome wizard. Pages are inflated with the given context, so the buttons'
 * android:onClick handlers are looked up on that activity.
 */
public class WizardAdapter extends PagerAdapter {

	private static final int[] PAGE_LAYOUTS = { R.layout.wizard_page_1, R.layout.wizard_page_2, R.layout.wizard_page_3 };

	private final LayoutInflater mInflater;

	public WizardAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return PAGE_LAYOUTS.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflating against the container gives the page the right layout params; attachToRoot is
		// false because the page is added just below.
		View page = mInflater.inflate(PAGE_LAYOUTS[position], container, false);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
