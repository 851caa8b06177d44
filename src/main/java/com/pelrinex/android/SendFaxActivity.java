/*
 * Hosts the fax-number fragment and turns its result into print-context state. When the fragment
 * reports the number and the cover-sheet choice, the activity stores both in the print context and
 * moves to the fax summary screen with the same intent extras. Navigation requests from the
 * fragment go unchanged to the activity mediator, and the send button is routed back to the
 * fragment.
 */
package com.pelrinex.android;

import android.os.Bundle;
import android.view.View;

import com.pelrinex.android.fragments.SendFaxFragment;
import com.pelrinex.android.util.OnPrepareToSendFaxCompletedListener;
import com.pelrinex.android.util.TransitionToActivityListener;
import com.pelrinex.api.models.PrintOptions;

public class SendFaxActivity extends BasePrintActivity implements
        OnPrepareToSendFaxCompletedListener {

    private SendFaxFragment fragment;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_fax_activity_layout);
        // The fragment is declared in the layout, so this lookup only works after setContentView
        // has inflated it.
        fragment = (SendFaxFragment) getSupportFragmentManager()
                .findFragmentById(R.id.sendFaxFragment);

        fragment.setOnPrepareToSendFaxCompletedListener(this);
        fragment.setTransitionToActivityListener(new TransitionToActivityListener() {
            
            @Override
            public void transitionToActivity(Class<?> c, Bundle extras) {
                mActivityMediator.transitionToActivity(c, extras);
            }
            
            @Override
            public void transitionToActivity(Class<?> c) {
                mActivityMediator.transitionToActivity(c);
            }
            
            @Override
            public void transitionToActivity(Class<?> c, Bundle extras,
                    boolean reverseAnimations) {
                mActivityMediator.transitionToActivity(c, extras, reverseAnimations);
            }
        });
    }

    @Override
    public void onPrepareToSendFaxCompleted(String faxNumber,
            boolean includeCoversheet) {

        getPrintContext().setFaxNumber(faxNumber);

        // A new PrintOptions replaces any earlier options, so on this path only the cover-sheet
        // flag is set.
        PrintOptions printOptions = new PrintOptions();
        printOptions.setUseCoverSheet(includeCoversheet);
        getPrintContext().setPrintOptions(printOptions);

        mActivityMediator.transitionToActivity(SendFaxSummaryActivity.class,
                getIntent().getExtras());
    }

    public void sendFaxClicked(View v) {
        fragment.sendFaxClicked();
    }
}
