/*
 * Collects print options (color, cover sheet, duplex, copies and orientation) and passes them on
 * to PrinterSummaryActivity. The check boxes toggle themselves on click, and the plus and minus
 * images change the copy count shown in a TextView. That text is the only place the count is held
 * until Print is pressed. On print, the values are written into the PrintOptions of the
 * PrintContext read from the intent extras. The context is then put back into those extras and
 * forwarded.
 */
package com.pelrinex.android;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.views.IPrintOptionsView;
import com.pelrinex.api.models.PrintContext;
import com.pelrinex.api.models.PrintOptions;

import roboguice.inject.InjectView;

/**
 * The activity controller for the print options view.
 * <p>
 * This activity is responsible for displaying and retrieving user-expressed print options,
 * and initiating the print process.  User options are passed along to the printer summary
 * activity.
 *
 */
public class PrintOptionsActivity extends BaseActivity implements IPrintOptionsView {

	@InjectView(R.id.print_color) private CheckedTextView mColorCheckBox;
	@InjectView(R.id.print_cover_sheet) private CheckedTextView mCoversheetCheckBox;
	@InjectView(R.id.print_duplex) private CheckedTextView mDuplexCheckBox;
	@InjectView(R.id.number_of_copies) private TextView mNumberOfCopies;
	@InjectView(R.id.img_plus) private ImageView mPlus;
	@InjectView(R.id.img_minus) private ImageView mMinus;
	@InjectView(R.id.rg_orientation) private RadioGroup mOrientation;
	
    @Override
	protected void createActivityMediator() {
		// Supplies a plain ActivityMediator in place of the base class's default.
		mActivityMediator = new ActivityMediator(this);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.print_options_activity_layout);
        
        // One listener serves all three CheckedTextViews; a standalone CheckedTextView does not
        // change its checked state when clicked, so the handler toggles it.
        View.OnClickListener cbListener = new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		((CheckedTextView)v).toggle();
			}
		};
        
        mColorCheckBox.setOnClickListener(cbListener);
        mCoversheetCheckBox.setOnClickListener(cbListener);
        mDuplexCheckBox.setOnClickListener(cbListener);
        mPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				increaseNumberOfCopies();
			}});
        mMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decreaseNumberOfCopies();
			}});
    }
    
    private void decreaseNumberOfCopies() {
    	// The count never goes below 1: from 1, the decrement gives 0, which is shown as 1.
    	int copies = Integer.parseInt((String) mNumberOfCopies.getText());
    	copies--;
    	mNumberOfCopies.setText(String.valueOf(copies < 1 ? 1 : copies));
    }
    
    private void increaseNumberOfCopies() {
    	// No upper limit; for example, 3 becomes 4.
    	int copies = Integer.parseInt((String) mNumberOfCopies.getText());
    	copies++;
    	mNumberOfCopies.setText(String.valueOf(copies));
    }
    
    @Override
	public void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	
    	// Shows an empty header when the extras carry no print context.
    	String s = getPrintContext() != null ? getPrintContext().getDocumentName() : "";
    	mActivityMediator.setHeaderText(s);
    }
    
    public void onPrintClicked(View v) {
		// Collect the options from the UI
		PrintContext printContext = getPrintContext();
		PrintOptions printOptions = printContext.getPrintOptions();
		// Reads the copies from the displayed text, which the minus button keeps at 1 or more.
		int copies = Integer.parseInt(mNumberOfCopies.getText().toString());
		
		printOptions.setUseColor(mColorCheckBox.isChecked());
		printOptions.setUseCoverSheet(mCoversheetCheckBox.isChecked());
		printOptions.setUseDuplex(mDuplexCheckBox.isChecked());
		printOptions.setCopies(copies);
		// The flag follows the orientation chosen now, so portrait clears an earlier landscape.
		printOptions.setUseLandscape(mOrientation.getCheckedRadioButtonId() == R.id.btn_landscape);
		
		//Navigate to the next activity.
    	Bundle extras = getIntent().getExtras();
    	// Puts the updated context back under EXTRAS_KEY_PARCEL, so the next activity gets the new
    	// options along with the other extras this activity received.
    	extras.putParcelable(PrintContext.EXTRAS_KEY_PARCEL, printContext);
		mActivityMediator.transitionToActivity(PrinterSummaryActivity.class, extras);
	}
    
    /**
     * Returns null when the intent has no extras or no parcel under EXTRAS_KEY_PARCEL.
     */
    private PrintContext getPrintContext() {
    	Bundle extra = getIntent().getExtras();
    	PrintContext ctx = null;
    	if (extra != null) {
    		ctx = (PrintContext) extra.getParcelable(PrintContext.EXTRAS_KEY_PARCEL);
    	}
    	return ctx;
	}
}
