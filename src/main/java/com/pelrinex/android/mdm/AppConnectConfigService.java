package com.pelrinex.android.mdm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.pelrinex.android.BreezyApplication;
import com.pelrinex.android.util.Constants;
import com.pelrinex.android.util.Logger;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.VoidOperationCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * IntentService runs each intent in turn on one worker thread; configList holds only the latest
 * config and lasts as long as the service instance.
 */
public class AppConnectConfigService extends IntentService {

    // Logging constants
    public static final String TAG = AppConnectConfigService.class.getSimpleName();

    // Incoming intents
    public static final String ACTION_REQUEST_CONFIG = "com.mobileiron.REQUEST_CONFIG";
    public static final String ACTION_HANDLE_CONFIG = "com.mobileiron.HANDLE_CONFIG";
    public static final String ACTION_HANDLE_LOGIN = "com.pelrinex.android.HANDLE_LOGIN";

    // Outgoing intents sent to the MDM MI

    public static final String CONFIG_APPLIED_INTENT = "configAppliedIntent";
    public static final String CONFIG_ERROR_INTENT = "configErrorIntent";
    public static final String ERROR_STRING = "errorString";

    // Incoming configuration support
    public static final String CONFIG = "config";
    public static final String PACKAGE_NAME = "packageName";
    public static final String COL_KEY = "Key";
    public static final String COL_VALUE = "Value";
    public static final String EMAIL_KEY = "email";
    public static final String MDM_AUTH_KEY = "mdmauthkey";
    public static final String MDM_GROUP_KEY = "mdmgroup";
    public static final String CONFIG_PERMISSION = "com.mobileiron.CONFIG_PERMISSION";
    public static final String MOBILE_IRON_CONFIG_DATA_SHARED_PREFERENCES = "mobile_iron_config_data";

    ArrayList<HashMap<String, String>> configList = new ArrayList<>();

    public AppConnectConfigService() {
        super("BreezyConfigService");
    }

    /**
     * Call {@link #requestConfig} to send an intent to the MDM MI requesting a configuration.
     *
     * @param ctx the context
     */
    public static void requestConfig(Context ctx) {
        Intent intent = new Intent(ACTION_REQUEST_CONFIG);
        // Tells the MDM which package the configuration is for.
        intent.putExtra(PACKAGE_NAME, ctx.getPackageName());
        Logger.log(Log.DEBUG, TAG, "Requesting: " + intent);
        ctx.startService(intent);
    }

    /**
     * Transform a Bundle into a string of the form
     * {key1=value1, key2=value2}
     * 
     * @param b The bundle to be converted
     * @return The string representation.
     */
    private static String toString(Bundle b) {
        if(b != null) {
            Map<String, String> map = new HashMap<String, String>();
            for (String key : b.keySet()) {
                // Nested intents and bundles are expanded recursively; other values are read as
                // strings.
                Object o = b.get(key);
                if(o instanceof Intent) {
                    map.put(key, "Intent <" + toString(((Intent)o).getExtras()) + ">");
                } else if(o instanceof Bundle) {
                    map.put(key, "Bundle <" + toString((Bundle)o) + ">");
                } else {
                    // The auth key is masked so it never reaches the log
                    map.put(key, MDM_AUTH_KEY.equals(key) ? "***" : b.getString(key));
                }
            }
            // For example {mdmgroup=g1, mdmauthkey=***}; entry order follows HashMap, not the
            // bundle.
            return map.toString();
        } else {
            return "";
        }
    }

    /**
     * Called when the service runs. Receives the intent and handles it.
     * 
     * @param intent The data
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Looks up the package that declares CONFIG_PERMISSION; NameNotFoundException means no
            // installed package declares it.
            String permissionPackageName = getPackageManager().getPermissionInfo(CONFIG_PERMISSION, 0).packageName;
            // Unless wrapped, the request proceeds only when this app's own package declares the
            // permission.
            if (BreezyApplication.getInstance().isWrapped() || getPackageName().equals(permissionPackageName)) {
                // We're wrapped or the config change coming from the authorized package
            } else {
                // Unauthorized
                return;
            }
        } catch (NameNotFoundException e) {
            // Permission definition not found
            Logger.log(Log.DEBUG, TAG, "Unauthorized config change request");
            return;
        }

        // Handle incoming configuration
        if (ACTION_HANDLE_CONFIG.equals(intent.getAction())) {
            Logger.log(Log.DEBUG, TAG, "Config received from MI");
            Logger.log(Log.DEBUG, TAG, "Received intent : " + intent + " " + AppConnectConfigService.toString(intent.getExtras()) + " from package " + intent.getStringExtra(PACKAGE_NAME));
            final Bundle config = intent.getBundleExtra(CONFIG);
            if(config == null) {
                // No config came in the intent, we error.
                returnErrorNoConfig();
                
            } else {
                final String strConfig = AppConnectConfigService.toString(config);
                Logger.log(Log.DEBUG, TAG, "Received config: " + strConfig);
                // Saved before the email check, so a config without an email still replaces
                // configList and overwrites stored preferences.
                saveConfig(config);

                if(config.containsKey(EMAIL_KEY)) {
                    handleAuthConfig(intent, config);
                } else {
                    // A config lacking an email is reported as no config, which also logs the user
                    // out.
                    returnErrorNoConfig();
                }
            }
        }
    }
    
    /**
     * Returns an error because no config exists.
     */
    private void returnErrorNoConfig() {
        Intent localIntent = new Intent(Constants.ACTION_WRAPPED_AUTH);
        localIntent.putExtra(Constants.EXTRA_AUTH_RESPONSE, Constants.ERROR_NO_CONFIG);
        this.sendBroadcast(localIntent);

        // Make sure the user is logged out.
        BreezyClient.getInstance().logout();
    }
    
    /**
     * Broadcasts the authorization intent and fires the relevant code for the success
     * or error of Auth.
     * 
     * @param intent The incoming intent from Mobile Iron.
     * @param config The configuration bundle to search for the email.
     */
    private void handleAuthConfig(final Intent intent, final Bundle config) {
        // Both values must be strings or the cast throws; mdmAuthKey is null when its key is
        // absent.
        final String email = (String)config.get(EMAIL_KEY);
        final String mdmAuthKey = (String)config.get(MDM_AUTH_KEY);

        // isValid is false for null, so an email key mapped to null lands here too.
        if (!EmailValidator.getInstance().isValid(email)) {
            // Valid config didn't contain a valid email.
            Intent localIntent = new Intent(Constants.ACTION_WRAPPED_AUTH);
            localIntent.putExtra(Constants.EXTRA_AUTH_RESPONSE, Constants.ERROR_INVALID_EMAIL);
            this.sendBroadcast(localIntent);
        } else {
            // Everything checks out, proceed to authenticate.
            BreezyClient.getInstance().authenticateUserWithSingleSignOn(email, mdmAuthKey, new VoidOperationCallback() {

                /**
                 * On success, start the intent for success, then broadcast the successful 
                 * auth response.
                 */
                @Override
                public void onCompleted() {
                    // The MDM's applied intent is optional; without one only the broadcast goes
                    // out.
                    startConfigResultService(intent.getParcelableExtra(CONFIG_APPLIED_INTENT));
                    Intent localIntent = new Intent(Constants.ACTION_WRAPPED_AUTH);
                    localIntent.putExtra(Constants.EXTRA_AUTH_RESPONSE, Constants.RESULT_OK);
                    AppConnectConfigService.this.sendBroadcast(localIntent);
                }
                
                /**
                 * On error, start the intent for the error, then broadcast the errored
                 * auth response.
                 */
                @Override
                public void onError(Exception error) {
                    Logger.log(Log.ERROR, TAG, "Authorization error");
                    Intent errorIntent = intent.getParcelableExtra(CONFIG_ERROR_INTENT);
                    // The MDM receives the failure message under ERROR_STRING. Its error intent is
                    // optional, as the applied one is; without one only the broadcast goes out.
                    if (errorIntent != null) {
                        errorIntent.putExtra(ERROR_STRING, error.getMessage());
                    }
                    startConfigResultService(errorIntent);
                    Intent localIntent = new Intent(Constants.ACTION_WRAPPED_AUTH);
                    localIntent.putExtra(Constants.EXTRA_AUTH_RESPONSE, Constants.RESULT_ERROR);
                    AppConnectConfigService.this.sendBroadcast(localIntent);
                }
            });   
        }
    }
    
    /**
     * Starts the result service supplied by the MDM, as long as it belongs to
     * another package, without passing on any URI grants.
     *
     * @param target The service intent supplied by the MDM.
     */
    private void startConfigResultService(Intent target) {
        if (target == null) {
            return;
        }
        // Resolving first pins the intent to one concrete service before it is started.
        ResolveInfo info = getPackageManager().resolveService(target, 0);
        // Nothing is started when no service matches or the match lives in this app's package, so
        // an MDM-supplied intent cannot reach this app's own services.
        if (info == null || info.serviceInfo == null
                || getPackageName().equals(info.serviceInfo.packageName)) {
            Logger.log(Log.DEBUG, TAG, "Config result service not started");
            return;
        }
        target.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        // Clears the URI grant flags so the target gains no read or write access to URIs through
        // this call.
        target.setFlags(target.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        startService(target);
    }

    /**
     * Saves the configuration to our configuration array, and to the application's
     * preferences.
     * 
     * @param config The config to save to a config array.
     */
    private void saveConfig(Bundle config) {
        // Clear out old config list
        configList.clear();
        
        SharedPreferences settings = getSharedPreferences(MOBILE_IRON_CONFIG_DATA_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        for (String key : config.keySet()) {
            HashMap<String, String> kv = new HashMap<String, String>();
            kv.put(COL_KEY, key);
            // getString yields null for non-string values, and putString with null removes that
            // key from the preferences.
            kv.put(COL_VALUE, config.getString(key));
            // Only the key is logged, since values may include the auth key.
            Logger.log(Log.DEBUG, TAG,  "Configuration received, key=" + key);
            configList.add(kv);

            editor.putString(key, config.getString(key));
        }
        // commit writes synchronously, which is acceptable on this worker thread.
        editor.commit();
    }

}
