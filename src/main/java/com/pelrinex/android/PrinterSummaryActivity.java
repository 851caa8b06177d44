/*
 * Shows the details of a pending print job and starts the print. onCreate inflates the layout and
 * creates the presenter. onPostCreate reads the print context, fills the summary rows and hides
 * the empty ones. On a fresh start it then asks the presenter to print that context.
 */
package com.pelrinex.android;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrinex.android.presenters.PrinterSummaryPresenter;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.api.models.PrintContext;

import roboguice.inject.InjectView;

/**
 * Activity that displays the context of the print request in preparation for finalizing the job.
 *
 */
public class PrinterSummaryActivity extends SummaryActivity<PrinterSummaryPresenter>
{
    //Views
    @InjectView(R.id.release_code_layout)
    private LinearLayout mReleaseCodeLayout;
    @InjectView(R.id.location_layout)
    private LinearLayout mLocationLayout;
    @InjectView(R.id.address_layout)
    private LinearLayout mAddressLayout;
    @InjectView(R.id.printer_layout)
    private LinearLayout mPrinterLayout;
    @InjectView(R.id.options_layout)
    private LinearLayout mOptionsLayout;
    
    @InjectView(R.id.location_text_view)
    private TextView mLocationTextView;
    @InjectView(R.id.address_text_view)
    private TextView mAddressTextView;
    @InjectView(R.id.printer_name)
    private TextView mPrinterTextView;
    @InjectView(R.id.options)
    private TextView mOptionsTextView;

    //Fields
    private PrintContext mPrintContext;

    //Presenter
    private PrinterSummaryPresenter mPresenter;
    
    /**
     * Stores a mediator bound to this activity in the inherited mActivityMediator field.
     */
    @Override
    protected void createActivityMediator()
    {
        mActivityMediator = new ActivityMediator(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printer_summary_activity_layout);
        
        // Created after the layout is set; getPresenter returns this instance and is null before
        // onCreate runs.
        mPresenter = new PrinterSummaryPresenter(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Read here rather than in onCreate, so it runs after both superclass creation steps have
        // finished.
        mPrintContext = getPrintContext();
        buildUI();
        
        // A recreated activity (for example after rotation) has a non-null bundle, so the job is
        // submitted only on first creation.
        if (savedInstanceState == null)
        {
            mPresenter.printDocument(mPrintContext);
        }
    }

    /**
     * Initializes/updates view components with any relevant data from the print context. 
     */
    private void buildUI() 
    {
        // Only the location is null-checked; the selected endpoint and print options are
        // dereferenced directly, so they must be present.
        if(mPrintContext.getSelectedLocation() != null)
        {
            mLocationTextView.setText(mPrintContext.getSelectedLocation().getName());
            mAddressTextView.setText(Utilities.formatAddress(mPrintContext.getSelectedLocation()));
        }
        mPrinterTextView.setText(mPrintContext.getSelectedEndpoint().getDisplayName());
        
        mOptionsTextView.setText(mPrintContext.getPrintOptions().toString());
        
        // Each row is VISIBLE only when it has content and GONE otherwise, so it takes no space.
        // For example, a location with an empty address_line1 shows the location row but hides the
        // address row.
        int releaseCode = mPrintContext.getSelectedEndpoint().getRequiresReleaseCode() ?
                View.VISIBLE : View.GONE;
        int location = mPrintContext.getSelectedLocation() != null ? View.VISIBLE : View.GONE;
        int address = mPrintContext.getSelectedLocation() != null &&
                        !Utilities.isNullOrEmpty(mPrintContext.getSelectedLocation().getAddress_line1()) ?
                        View.VISIBLE : View.GONE;
        int printer = !Utilities.isNullOrEmpty(mPrintContext.getSelectedEndpoint().getDisplayName()) ?
                        View.VISIBLE : View.GONE;
        // The options row depends on the options' toString, so an empty string hides the whole
        // row.
        int options = !Utilities.isNullOrEmpty(mPrintContext.getPrintOptions().toString()) ?
                        View.VISIBLE : View.GONE;
                        
        mReleaseCodeLayout.setVisibility(releaseCode);
        mLocationLayout.setVisibility(location);
        mAddressLayout.setVisibility(address);
        mPrinterLayout.setVisibility(printer);
        mOptionsLayout.setVisibility(options);
    }

    @Override
    protected PrinterSummaryPresenter getPresenter()
    {
        return mPresenter;
    } 
}
