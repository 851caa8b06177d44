/*
 * Shows a full-screen splash, then routes the user: to the home screen when the API client is
 * authenticated, otherwise to auth method selection. In a wrapped app it instead requests
 * configuration and waits for an auth broadcast. The first resume waits DELAY ms on a Timer before
 * checking, and later resumes check at once. The broadcast receiver is registered only while
 * resumed; it either rechecks authentication or shows an error whose dismissal finishes the
 * activity. onCreate also fires a background open-tracking GET.
 */
package com.pelrinex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.pelrinex.android.mdm.AppConnectConfigService;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.Constants;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.VoidOperationCallback;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SplashActivity extends BaseActivity {

    /**
     * Splash delay in milliseconds, 3000 ms being three seconds, used only on the first resume.
     */
    private static final long DELAY = 3000;
    /**
     * Cleared on the first resume so that only that resume waits; any later resume routes straight
     * away.
     */
    private boolean mShouldRunDelayed = true;
    // The delayed routing, cancelled when the splash pauses; the next resume routes at once.
    private Timer mTimer;

    @Override
    protected void createActivityMediator() {
        mActivityMediator = new ActivityMediator(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_activity_layout);

        yozioAppOpen(this);
    }

    public void checkAuthAndProceed(boolean authenticated) {
        Intent mainIntent = null;

        if (authenticated) {
            mainIntent = new Intent(SplashActivity.this, HomeActivity.class);
        } else if (BreezyApplication.getInstance().isWrapped()) {
            if (BreezyApplication.getInstance().isWrapped()) {
                AppConnectConfigService.requestConfig(SplashActivity.this);
            }
            // No activity is started here; the splash stays behind a busy dialog until
            // mAuthReceiver delivers the auth result.
            mActivityMediator.showBusyDialog();
            return;
        } else {
            mainIntent = new Intent(SplashActivity.this,
                    AuthMethodSelectionActivity.class);
        }

        startActivity(mainIntent);
        overridePendingTransition(R.anim.view_transition_in_left,
                R.anim.view_transition_out_left);

        // Finishing the splash after the forward transition keeps Back from returning to it.
        finish();
    }

    private BroadcastReceiver mAuthReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Acts only in wrapped mode and only for the auth action. A result other than OK or
            // the two known errors dismisses the dialog and takes no further step.
            if (BreezyApplication.getInstance().isWrapped())
                if (intent.getAction().equals(Constants.ACTION_WRAPPED_AUTH)) {

                    mActivityMediator.dismissBusyDialog();

                    String result = intent
                            .getStringExtra(Constants.EXTRA_AUTH_RESPONSE);
                    if (result != null && result.equals(Constants.RESULT_OK)) {
                        // Now let's authenticate.
                        checkAuthAndProceed(BreezyClient.getInstance()
                                .isAuthenticated());
                    } else if (Constants.ERROR_NO_CONFIG.equals(result)) {
                        mActivityMediator.notifyUser(R.string.mdm_auth_error,
                                R.string.mdm_auth_error_message,
                                new FinishOperationCallback());
                    } else if (Constants.ERROR_INVALID_EMAIL.equals(result)) {
                        mActivityMediator.notifyUser(R.string.mdm_auth_error,
                                R.string.mdm_email_error_message,
                                new FinishOperationCallback());
                    }
                }
        }
    };

    /**
     * Finishes the splash whether the user's acknowledgement of the error dialog completes or
     * fails.
     */
    private class FinishOperationCallback extends VoidOperationCallback {

        @Override
        public void onCompleted() {
            finish();
        }

        @Override
        public void onError(Exception error) {
            finish();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with registerReceiver in onResume, so auth broadcasts are handled only while the
        // splash is in the foreground.
        unregisterReceiver(mAuthReceiver);
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(mAuthReceiver, new IntentFilter(
                Constants.ACTION_WRAPPED_AUTH));

        if (mShouldRunDelayed) {
            mShouldRunDelayed = false;
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the check, which starts
                    // activities and shows dialogs, is moved to the main thread.
                    Utilities.dispatchToMainThread(new Runnable() {

                        @Override
                        public void run() {
                            checkAuthAndProceed(BreezyClient.getInstance()
                                    .isAuthenticated());
                        }
                    });
                }
            }, DELAY);
        } else {
            checkAuthAndProceed(BreezyClient.getInstance().isAuthenticated());
        }
    }

    public void yozioAppOpen(final Context context) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    String device_id = Settings.Secure.getString(
                            context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    String url = "http://yoz.io/a?ak=YOUR_YOZIO_APP_KEY";
                    // ANDROID_ID can be null, so the dn parameter is added only when a value
                    // exists.
                    if (device_id != null) {
                        url += "&dn="
                                + device_id;
                    }
                    // The response is never read, and any failure is swallowed by the empty catch,
                    // so routing never depends on this request.
                    HttpClient httpClient = new DefaultHttpClient();
                    httpClient.execute(new HttpGet(new URI(url)));
                } catch (Exception e) {
                }
                return null;
            }
        }.execute();
    }
}
