/*
 * Keeps a static reference to the single Application object and, at process start, initializes
 * Crittercism before reading a system property that decides whether the app runs under the
 * AppConnect wrapper. The constructor stores the instance, so getInstance works from then on, even
 * before onCreate runs. isWrapped reports the flag that onCreate computes. Only a true flag
 * triggers AppConnectConfigService.requestConfig.
 */
package com.pelrinex.android;

import android.app.Application;
import android.util.Log;

import com.pelrinex.android.mdm.AppConnectConfigService;
import com.pelrinex.android.util.Constants;
import com.pelrinex.android.util.Logger;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;

/**
 * Used to hold the global application instance
 * 
 */
public class BreezyApplication extends Application {
	private static  final String TAG = BreezyApplication.class.getSimpleName();
	
	public static BreezyApplication getInstance() {
		return instance;
	}

	/**
	 * Set once, in the constructor; Android creates one Application object per process.
	 */
	private static BreezyApplication instance;
	private boolean mIsAppConnectorWrapped;
	
	/**
	 * Plain flag with no synchronization; it stays false until setIsRunningThirdPartyTask changes
	 * it.
	 */
	private boolean mIsRunningThirdPartyTask = false;

	public boolean isIsRunningThirdPartyTask() {
		return mIsRunningThirdPartyTask;
	}

	public void setIsRunningThirdPartyTask(boolean mIsRunningThirdPartyTask) {
		this.mIsRunningThirdPartyTask = mIsRunningThirdPartyTask;
	}
	
	

	public BreezyApplication() {
		instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Crittercism is initialized before the wrapper check, so it is already running when the
		// config request is made.
		setupAnalyticsCrashReportingAndThirdPartySdks();
        setupMdmWrappersIfNeeded();

	}
	
	public String getAppLicenseKey()
	{
		// Builds the result from the R.string.app_license_key resource followed by three fixed
		// segments, always in this order.
		StringBuffer license = new StringBuffer();
		license.append(this.getString(R.string.app_license_key));
		license.append("+rUINW1zXhv3wsBO9XkV0hv2gwXp0WHRGjhabcBIt/m3lvtltZ8SEu5TBdrD/trULd9pJ5J+PeTAMhHLVPNFMg2Uik4jqSl/f0N79S0T1CBUuk9");
		license.append("/uIVxbvSTSBdFleSWLmAy3ja4YAfKchE1jKcWS4tOY9sh7DZZ4FCuuXFt5S64SQ/9/xo6uFXSm04e3IrLsc3qxgykkkLeswG4NkhYEgipaUHbsI7txIH6Du3PZ97RcZtiZ60NtnzdZcMbxPQ65umoeFIry01VfoEUBmsbhyXruyFiH");
		license.append("/CLV7CYwP+CmHt7OmIYU/Fal5c3Z5NSvB6YzMYpjwqyb2GAHFQIDAQAB");
		
		return license.toString();
		
	}

    /**
     * Determine if the application is wrapped/MDM controlled
     *
     * @return If the application is wrapped
     */
    public boolean isWrapped() {
        return mIsAppConnectorWrapped;
    }

	/**
	 * Setup Crash reporting, analytics and other 3rd party SDKs
	 */
	private void setupAnalyticsCrashReportingAndThirdPartySdks() {
		setUpCrittercism();
	}

	private void setUpCrittercism() {
		CrittercismConfig crittercismConfig = new CrittercismConfig();
		crittercismConfig.setLogcatReportingEnabled(true);
		Crittercism.initialize(getApplicationContext(), getString(R.string.crittercism_app_id), crittercismConfig);
	}



    private void setupMdmWrappersIfNeeded() {
        // parseBoolean yields true only for the text true in any letter case. A missing property
        // falls back to false, so an unset or malformed value means not wrapped and no config is
        // requested.
        mIsAppConnectorWrapped = Boolean.parseBoolean(System.getProperty(Constants.APP_CONNECTOR_PROPERTY, Boolean.toString(false)));
        Logger.log(Log.INFO, getClass().getSimpleName(), "mIsAppConnectorWrapped : " + mIsAppConnectorWrapped);
        
		Logger.log(Log.DEBUG, 
				TAG, 
				"Is AppConnector wrapped: " + mIsAppConnectorWrapped, 
				null);

        if (mIsAppConnectorWrapped) {
            AppConnectConfigService.requestConfig(this);
        }
    }

}
