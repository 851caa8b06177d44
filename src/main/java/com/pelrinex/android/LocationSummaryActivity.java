/*
 * Shows the name, address, phone and hours of the location selected in the current PrintContext
 * and sends the print button to LocationSummaryPresenter.openNextView. The phone and hours rows
 * are hidden when Utilities.isNullOrEmpty(value, true) reports the value empty, otherwise their
 * text is filled in.
 */
package com.pelrinex.android;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrinex.android.presenters.ILocationSummaryPresenter;
import com.pelrinex.android.presenters.LocationSummaryPresenter;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.android.views.ILocationSummaryView;
import com.pelrinex.api.models.PrintContext;

import roboguice.inject.InjectView;

public class LocationSummaryActivity extends PrintContextActivity implements ILocationSummaryView {

    @InjectView(R.id.layout_phone)
    private View mPhoneLayout;

    @InjectView(R.id.layout_hours)
    private View mHoursLayout;

    @InjectView(R.id.txt_name)
    private TextView mName;

    @InjectView(R.id.txt_address)
    private TextView mAddress;

    @InjectView(R.id.txt_phone)
    private TextView mPhone;

    @InjectView(R.id.txt_hours)
    private TextView mHours;

    private ILocationSummaryPresenter<ILocationSummaryView> mPresenter;

    @Override
    protected void createActivityMediator() {
        mActivityMediator = new ActivityMediator(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.location_summary_activity_layout);

        mPresenter = new LocationSummaryPresenter(this);

        // Without a PrintContext the fields keep their layout defaults; with one,
        // getSelectedLocation is dereferenced for every field, so it must not be null.
        PrintContext ctx = getPrintContext();
        if (ctx != null) {
            mName.setText(ctx.getSelectedLocation().getName());
            mAddress.setText(Utilities.formatAddress(ctx.getSelectedLocation()));

            if (Utilities.isNullOrEmpty(ctx.getSelectedLocation().getContact_phone(), true)) {
                mPhoneLayout.setVisibility(View.GONE);
            } else {
                mPhone.setText(ctx.getSelectedLocation().getContact_phone());
            }

            if (Utilities.isNullOrEmpty(ctx.getSelectedLocation().getAvailability(), true)) {
                mHoursLayout.setVisibility(View.GONE);
            } else {
                mHours.setText(ctx.getSelectedLocation().getAvailability());
            }
        }
    }

    /**
     * Navigation past this screen is decided by the presenter, not here.
     */
    public void onPrintClicked(View v) {
        mPresenter.openNextView();
    }
}
