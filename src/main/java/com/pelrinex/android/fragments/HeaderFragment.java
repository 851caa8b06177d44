/*
 * Shows a BreezyHeader from its own layout and forwards header text, given as a string or a
 * resource id, to it.
 */
package com.pelrinex.android.fragments;

import android.os.Bundle;
import android.view.View;

import com.pelrinex.android.R;
import com.pelrinex.android.controls.BreezyHeader;
import com.pelrinex.android.util.ActivityMediator;

public class HeaderFragment extends BaseFragment {

    private BreezyHeader breezyHeader;

    public HeaderFragment() {
        super(R.layout.header_fragment_layout);
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        breezyHeader = (BreezyHeader)view.findViewById(R.id.breezy_header);
    }

    /**
     * Both setHeader overloads need onViewCreated to have run first, since breezyHeader is only
     * looked up there.
     */
    public void setHeader(String headerText) {

        breezyHeader.setHeader(headerText);
    }

    public void setHeader(int resourceId) {

        breezyHeader.setHeader(resourceId);
    }
    
    @Override
    protected void createActivityMediator() {

        mActivityMediator = new ActivityMediator(getActivity());
    }
}
