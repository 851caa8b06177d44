/*
 * Lets the user choose how to send the document in the print context: their own printers, company
 * printers, nearby printers or fax. In a GoPrint build it skips the choice and goes straight to
 * nearby printers. Otherwise it reuses a presenter kept across configuration changes, or creates
 * one and loads user info, then sends unauthenticated users to AuthMethodSelectionActivity. Click
 * handlers forward to the presenter, which calls back through the IPrintMethodSelectionView
 * methods to grey out options, launch a preview or navigate. Navigation stores the user info on
 * the print context and passes this activity's intent extras on through mActivityMediator.
 */
package com.pelrinex.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.pelrinex.android.presenters.PrintMethodSelectionPresenter;
import com.pelrinex.android.util.Constants;
import com.pelrinex.android.util.UiUtils;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.android.views.IPrintMethodSelectionView;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.models.UserModel;

import java.io.File;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * The activity controller for the print method selection view of the print workflow.
 */
public class PrintMethodSelectionActivity extends PrintContextActivity implements IPrintMethodSelectionView {
	
	/**
	 * The key to a boolean in extras that skips the welcome screen.
	 */
	public final static String EXTRAS_SKIP_WELCOME_SCREEN 
			= "com.pelrinex.android.PrintMethodSelectionActivity.EXTRAS_SKIP_WELCOME_SCREEN";
	
	/**
	 * The key to ORIGINATING_PRINT_METHOD_SELECTION, a boolean value that specifies
	 * whether or not this activity is the origin of the user's authentication request.
	 */
	public final static String EXTRAS_ORIGINATING_PRINT_METHOD_SELECTION 
			= "com.pelrinex.android.PrintMethodSelectionActivity.EXTRAS_ORIGINATING_PRINT_METHOD_SELECTION";
	
    /**
     * Injected by RoboGuice from layout ids; each button is greyed out by the matching disable
     * method below.
     */
    @InjectView(R.id.send_as_fax_button) private TextView mSendAsFaxButton;
    @InjectView(R.id.my_printers_button) private TextView mMyPrintersButton;
    @InjectView(R.id.my_company_printers_button) private TextView mMyCompanyPrintersButton;
    @InjectView(R.id.nearby_printers_button) private TextView mNearbyPrintersButton;

    /**
     * Kept across configuration changes through onRetainNonConfigurationInstance and
     * getLastNonConfigurationInstance, so a recreated activity re-attaches to it instead of
     * building a new one.
     */
    private PrintMethodSelectionPresenter mPresenter;
    
    /**
     * Request code for the preview viewer; it is also put on the preview intent as an extra.
     */
    private static final int ACTIVITY_RESULT_FOR_PREVIEW = 1;
    
    /*** Standard activity methods. ***/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_method_selection_activity_layout);
        
        // GoPrint builds go straight to nearby printers with an empty UserModel and finish, so
        // Back does not return to this screen.
        if (Constants.isGoPrintBuild()) {
        	navigateToNearbyPrinters(new UserModel());
        	finish();
        } else {
        	// Non-null after a configuration change; then only the view is re-attached and its
        	// state restored, and user info is not reloaded.
        	mPresenter = (PrintMethodSelectionPresenter) getLastNonConfigurationInstance();
            if (mPresenter == null) {
            	mPresenter = new PrintMethodSelectionPresenter(this);
            	mPresenter.loadUserInfo();
            } else {
            	mPresenter.setView(this);
            	mPresenter.restoreState();
            }
            
            // Runs after the presenter is set up and asked to load user info; if the user is not
            // signed in, the authentication screen has already been started and this one finishes.
            if (!performAuthenticationCheck()) {
            	finish();
            }
            
        }
    }
    
    /**
     * Returns true when BreezyClient reports an authenticated session. Otherwise it starts
     * AuthMethodSelectionActivity with this activity's extras plus
     * EXTRAS_ORIGINATING_PRINT_METHOD_SELECTION set to true, and returns false.
     */
    private boolean performAuthenticationCheck() {
    	boolean isAuthenticated = true; 
    	if (!BreezyClient.getInstance().isAuthenticated()) {
    		isAuthenticated = false;
    		Intent intent = new Intent(this, AuthMethodSelectionActivity.class);
    		Bundle extras = getIntent().getExtras();
    		if (extras != null) {
    			intent.putExtras(extras);
    		}
    		intent.putExtra(EXTRAS_ORIGINATING_PRINT_METHOD_SELECTION, true);
    		startActivity(intent);
    	}
    	
    	return isAuthenticated;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Detaches the view before handing over the presenter, so the retained presenter holds no
    	// reference to the activity being destroyed; onCreate re-attaches it with setView(this).
    	mPresenter.setView(null);
        return mPresenter;
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	
    	// The header is set only when a print context with a non-empty document name exists;
    	// otherwise it is left unchanged.
    	if (getPrintContext() != null && !Utilities.isNullOrEmpty(getPrintContext().getDocumentName())) {
    		mActivityMediator.setHeaderText(getPrintContext().getDocumentName());
    	}
    }
    
    @Override
	protected void onRestart() {
    	super.onRestart();
    	// Reloads user info each time the activity returns from being stopped, such as coming back
    	// from another screen, so the presenter can refresh the options.
    	mPresenter.loadUserInfo();
    }
    
    /**
     * Gets the file URI of the document selected by the user to print.
     * @return
     * 	A <code>Uri</code> built from the document path of the print context.
     */
    protected Uri getSelectedFileUri() {    	
    	return Uri.parse("file://" + getPrintContext().getDocumentPath());  	
    }
    
	/*** IPrintMethodSelectionView ***/
    public void onPreviewClicked(View v) {
    	// The presenter decides whether to preview and calls back launchPreview.
    	mPresenter.previewDocument();
	}

    @Override
    public void launchPreview() {
    	// The default preview target is the print context's own document file.
    	launchPreview(getSelectedFileUri());
    }
    
	@Override
	public void launchPreview(Uri dataLocation) {
		// An implicit ACTION_VIEW intent typed with the print context's MIME type, so the system
		// matches viewers for that type.
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.setDataAndType(dataLocation, getPrintContext().getMimeType());
		i.putExtra(EXTRAS_ORIGINATING_PRINT_METHOD_SELECTION, ACTIVITY_RESULT_FOR_PREVIEW);
		
		// Get a list of apps that can display the data at the specified location.
		List<ResolveInfo> appsInfo = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		
		// If there is only one app and if that app is this app, then display a message.
		if (appsInfo.size() == 1) {
			// If the only viewer that matches is this app's own package, launching would only
			// reopen this app, so the user is told that no preview app is available.
			ResolveInfo appInfo = appsInfo.get(0);
			if (appInfo.activityInfo.packageName.equals(getPackageName())) {
				UiUtils.notifyUser(this, R.string.preview_application_unavailable_message);
				return;
			}
		}
		
		// Message the user if no apps can display the selected app type
		// otherwise launch the appropriate app.
		try {
			// Started for a result so that onActivityResult runs when the viewer closes; the catch
			// covers the case where no app matches at all.
			startActivityForResult(i, ACTIVITY_RESULT_FOR_PREVIEW);
		} catch (ActivityNotFoundException e) {
			UiUtils.notifyUser(this, R.string.preview_application_unavailable_message);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs when the viewer returns, whatever the request or result code, and passes the
		// breezy_preview folder on external storage to Utilities.deleteCacheFiles.
		Utilities.deleteCacheFiles(new File(Environment.getExternalStorageDirectory() + "/breezy_preview"));
	}

    /**
     * Layout onClick handlers; each one forwards to the presenter, which then calls the matching
     * navigateTo method.
     */
    public void onMyPrintersClicked(View v) {
    	mPresenter.selectMyPrinters();
    }
    
    public void onMyCompanyPrintersClicked(View v) {
    	mPresenter.selectMyCompanyPrinters();
    }
    
    public void onNearbyPrintersClicked(View v) {
    	mPresenter.selectNearbyPrinters();
    }
    
    public void sendAsFaxClicked(View v) {
    	mPresenter.selectFax();
    }
    
    @Override
	public void disableMyPrinters() {
    	// Greys out an option: transparent background, gray text and no longer clickable. The next
    	// three methods do the same for their own buttons.
    	mMyPrintersButton.setBackgroundColor(Color.TRANSPARENT);
		mMyPrintersButton.setTextColor(Color.GRAY);
		mMyPrintersButton.setClickable(false);
	}

	@Override
	public void disableMyCompanyPrinters() {
		mMyCompanyPrintersButton.setBackgroundColor(Color.TRANSPARENT);
		mMyCompanyPrintersButton.setTextColor(Color.GRAY);
		mMyCompanyPrintersButton.setClickable(false);
	}

	@Override
	public void disableNearbyPrinters() {
		mNearbyPrintersButton.setBackgroundColor(Color.TRANSPARENT);
		mNearbyPrintersButton.setTextColor(Color.GRAY);
		mNearbyPrintersButton.setClickable(false);
	}
	
	@Override
	public void disableFax() {
		mSendAsFaxButton.setBackgroundColor(Color.TRANSPARENT);
		mSendAsFaxButton.setTextColor(Color.GRAY);
		mSendAsFaxButton.setClickable(false);
	}

	@Override
	public void navigateHome() {
		finish();
		onBackPressed();
	}
	
	@Override
	public void navigateToMyPrinters(UserModel userInfo) {
    	// Unlike the other targets, this sets GET_MY_PRINTERS_EXTRAS_KEY to true, so
    	// SelectPrinterActivity, which company printers also open, can tell the two cases apart.
    	Bundle extras = getIntent().getExtras();    	
		getPrintContext().setUserInfo(userInfo);
		extras.putBoolean(SelectPrinterActivity.GET_MY_PRINTERS_EXTRAS_KEY, true);
		mActivityMediator.transitionToActivity(SelectPrinterActivity.class, extras);
	}

	@Override
	public void navigateToMyCompanyPrinters(UserModel userInfo) {
    	navigateToActivity(userInfo, SelectPrinterActivity.class);
	}

	@Override
	public void navigateToNearbyPrinters(UserModel userInfo) {
    	navigateToActivity(userInfo, NearbyPrintersActivity.class);
	}
	
	@Override
	public void navigateToFax(UserModel userInfo) {
    	navigateToActivity(userInfo, SendFaxActivity.class);
	}
	
	/**
	 * Shared path: stores the user info on the print context, then moves on with the extras this
	 * activity received, unchanged.
	 */
	private void navigateToActivity(UserModel userInfo, Class<?> activity) {
		getPrintContext().setUserInfo(userInfo);
		mActivityMediator.transitionToActivity(activity, getIntent().getExtras());
	}
}
