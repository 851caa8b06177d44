/*
 * Shows the fax number and, when a cover sheet was chosen, the options area, then starts sending
 * through its presenter. The summary base class handles the progress, retry and done states and
 * the back-button rule.
 */
package com.pelrinex.android;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrinex.android.presenters.SendFaxSummaryPresenter;
import com.pelrinex.android.util.ActivityMediator;

import roboguice.inject.InjectView;

public class SendFaxSummaryActivity extends
        SummaryActivity<SendFaxSummaryPresenter> {

    private SendFaxSummaryPresenter mPresenter;

    @Override
    protected void createActivityMediator() {
        mActivityMediator = new ActivityMediator(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_fax_summary_activity_layout);

        // A new presenter is made on every create; it is not retained across configuration
        // changes.
        mPresenter = new SendFaxSummaryPresenter(this);
    }

    @InjectView(R.id.fax_number)
    private TextView mFaxNumber;

    @InjectView(R.id.options_layout)
    private View mOptionsLayout;

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        String faxNumber = getPrintContext().getFaxNumber();
        boolean includeCoversheet = getPrintContext().getPrintOptions()
                .getUseCoverSheet();

        mFaxNumber.setText(faxNumber);
        if (!includeCoversheet) {
            // INVISIBLE rather than GONE keeps the options area's space in the layout, so the rest
            // of the screen does not shift.
            mOptionsLayout.setVisibility(View.INVISIBLE);
        }

        // Sending starts only on a fresh launch; when the activity is recreated from saved state,
        // printDocument is not called again.
        if (savedInstanceState == null) {
            displayProgress();
            mPresenter.printDocument(getPrintContext());
        }
    }

    @Override
    protected SendFaxSummaryPresenter getPresenter() {
        return mPresenter;
    }
}
