/*
 * Shows the about screen: the installed app version, marked as a developer build when the
 * environment string resource is "dev", an HTML disclaimer with tappable links, and the
 * open-source license text supplied by Google Play services. onCreate must look up the three text
 * views before setAboutTexts fills them.
 */
package com.pelrinex.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.Logger;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class AboutActivity extends BaseFragmentActivity {

	private static final String TAG = AboutActivity.class.getSimpleName();
	private TextView mVersionName;
	private TextView mDislaimer;
	private TextView mGooglePolicy;

	@Override
	protected void createActivityMediator() {
		mActivityMediator = new ActivityMediator(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity_layout);
		mVersionName = (TextView) findViewById(R.id.version_name);
		mDislaimer = (TextView) findViewById(R.id.disclaimer);
		mGooglePolicy = (TextView) findViewById(R.id.google_play_license);
		setAboutTexts();
	}

	private void setAboutTexts() {
		try {
			PackageManager manager = this.getPackageManager();
			// Flags 0 asks for no extra package details, since only versionName is read. If the
			// lookup of this app's own package fails, the catch branch logs it and shows "Unknown
			// version".
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);

			mVersionName.setText(info.versionName);
			if (getString(R.string.environment).equalsIgnoreCase("dev")){
				mVersionName.setText(info.versionName
						+ " developer build");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.log(Log.ERROR, TAG, "Error retrieving version name =", e);
			mVersionName.setText("Unknown version");
		}

		// The movement method is what makes the links in the HTML disclaimer respond to taps.
		// Without it the anchors are still drawn but do nothing.
		mDislaimer.setMovementMethod(LinkMovementMethod.getInstance());
		mDislaimer.setText(Html
				.fromHtml(getString(R.string.disclaimer_about_text)));

		mGooglePolicy
				.setText(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this));

	}
}
