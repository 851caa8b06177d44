/*
 * Entry point for print requests from other apps: each resume reads the current intent and, for
 * view, send or the two print actions, turns the shared uri or text into a PrintContext and starts
 * PrintMethodSelectionActivity, or PrintWebsiteActivity for a shared web address. openActivity and
 * handleHttpUrlSend set the application's running-third-party-task flag before launching; when
 * this activity later resumes or receives a new intent with the flag set, it clears the flag and
 * finishes, handing control back. mIsActive, set in onResume and cleared in onPause, keeps
 * raiseEntryError from showing dialogs while the activity is not in front.
 */
package com.pelrinex.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.Logger;
import com.pelrinex.android.util.UiUtils;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.PrintContext;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntentFilterActivity extends Activity {

    private static final String TAG = IntentFilterActivity.class.getSimpleName();

    private ActivityMediator mActivityMediator;
    /**
     * True only between onResume and onPause; raiseEntryError returns early when it is false.
     */
    private boolean mIsActive;

    public static final String EXTRA_THIRD_PARTY_TASK = "com.pelrinex.android.EXTRA_THIRD_PARTY_TASK";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityMediator = new ActivityMediator(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume handles the newest request.
        setIntent(intent);

        // this is re-entry into the app, so just clean up if we need to.
        if (BreezyApplication.getInstance().isIsRunningThirdPartyTask()) {
            // The flag is cleared before finishing so the next incoming request is processed
            // instead of closed.
            BreezyApplication.getInstance().setIsRunningThirdPartyTask(false);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.log(Log.DEBUG, TAG, "Resuming activity");

        mIsActive = true;
        // The mediator gets the same active state so its own dialogs follow the activity's
        // lifecycle.
        mActivityMediator.setIsActive(true);

        // this is re-entry into the app, so just clean up if we need to.
        if (BreezyApplication.getInstance().isIsRunningThirdPartyTask()) {
            Logger.log(Log.DEBUG, TAG, "Returning from the previous activity");
            BreezyApplication.getInstance().setIsRunningThirdPartyTask(false);
            finish();

        } else {

            // This is the newest intent, because onNewIntent stores each incoming one with
            // setIntent.
            Intent i = getIntent();

            // Coming back from the print method selection screen: prompt the user and close.
            if (i != null && i.getIntExtra(PrintMethodSelectionActivity.EXTRAS_ORIGINATING_PRINT_METHOD_SELECTION, 0) > 0) {

                // Both the completed and the error callback finish, so the activity closes
                // whatever happens to the dialog.
                UiUtils.notifyUser(this, R.string.warning_title, R.string.preview_error_message, new VoidOperationCallback() {

                    @Override
                    public void onError(Exception error) {
                        finish();
                    }

                    @Override
                    public void onCompleted() {
                        finish();
                    }
                });

            } else if (!Utilities.isNullOrEmpty(i.getAction())) {
                // Only an intent with a non-empty action is handled; one without an action gets no
                // further step.
                handleIntentAction(getIntent());
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
        mActivityMediator.setIsActive(false);
    }

    /**
     * Accepts ACTION_VIEW, ACTION_SEND and two custom PRINT action strings; any other action is
     * only logged.
     */
    protected void handleIntentAction(Intent intent) {

        String action = intent.getAction();
        Logger.log(Log.DEBUG, TAG, "Print action received: " + action + "\nCalling application: " + getCallingPackageName());

        if (action.equals(Intent.ACTION_VIEW) ||
                action.equals("org.androidprinting.intent.action.PRINT") ||
                action.equals("com.pelrinex.android.intent.action.PRINT") ||
                action.equals(Intent.ACTION_SEND)) {
            handleStreamSend(intent);
        }
    }

    /**
     * Returns false only when the extras hold no EXTRA_STREAM uri; with a stream present the mime
     * type is looked up and logged and the result is true.
     */
    private boolean isGoogleDoc(Intent intent) {
        // No stream uri means this is not a Google Doc
        Uri uriFromGoogleDoc = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
        Logger.log(Log.DEBUG, TAG, "URI from GoogleDoc method : " + uriFromGoogleDoc);

        if (uriFromGoogleDoc == null) {
            return false;
        } else {

            String mimeType = Utilities.getUriMimeType(this, uriFromGoogleDoc);
            Logger.log(Log.DEBUG, TAG, "MIME Type from GoogleDoc method : " + mimeType);

            if (!"application/pdf".equals(mimeType)) {
                return true;
            } else {
                return true;
            }

        }
    }

    /**
     * ACTION_SEND takes its uri from EXTRA_STREAM, every other action from the intent data. A
     * text/plain or text/html send with no stream goes to handlePlainTextSend; with a stream it is
     * printed as a file like any other.
     */
    protected void handleStreamSend(Intent intent) {

        Uri uri;
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if ("text/plain".equals(intent.getType()) || "text/html".equals(intent.getType())) {

                if (!isGoogleDoc(intent)){
                    Logger.log(Log.DEBUG, TAG, "Action send MIME type:" + intent.getType());
                    handlePlainTextSend(intent, intent.getType());
                    return;
                }
            }
        } else {
            uri = intent.getData();
        }

        // A request that carries no uri has nothing to print.
        if (uri == null) {
            raiseEntryError(getString(R.string.no_data_found));
            return;
        }

        String documentName = Utilities.getUriDisplayName(this, uri);
        String mimeType = Utilities.getUriMimeType(this, uri);

        PrintContext printContext = new PrintContext();
        printContext.setDocumentName(documentName);
        printContext.setMimeType(mimeType);

        // Same caching rule as the home screen's picker result; because the content: branch
        // replaces the PrintContext with cacheFile's, the calling app is recorded only on the path
        // branch.
        if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {

            //
            // Cache the content locally
            //
            try {
                Logger.log(Log.INFO, TAG, "Activity result, caching file with uri=" + uri);
                printContext = Utilities.cacheFile(this, uri);
                Logger.log(Log.INFO, TAG, "Activity result, cached file path=" + printContext.getDocumentPath());
            } catch (Exception ex) {
                Logger.log(Log.ERROR, TAG, "Caching file failed: ", ex);
                mActivityMediator.notifyUser(R.string.unexpected_error_message_title, R.string.error_caching_file);
                return;
            }

        } else {

            // Not a content uri: use the path directly, unless the mime type does not
            // tell us what kind of file we are working with.
            if (Utilities.isNullOrEmpty(mimeType) ||
                    mimeType.equalsIgnoreCase("application/octet-stream") ||
                    mimeType.equalsIgnoreCase("*/*")) {
                mActivityMediator.notifyUser(R.string.unexpected_error_message_title, R.string.error_caching_file_from_box_app);
                return;
            } else {
                // Files inside this app's own data directory are refused even when their type is
                // known.
                if (isPrivateAppFile(uri)) {
                    mActivityMediator.notifyUser(R.string.unexpected_error_message_title, R.string.error_caching_file);
                    return;
                }
                Logger.log(Log.DEBUG, TAG, "Activity result, skip cache. file path=" + uri.getPath());
                printContext.setDocumentPath(uri.getPath());
                printContext.setCallingApp(getCallingPackageName());
            }
        }

        openActivity(PrintMethodSelectionActivity.class, printContext);
    }

    /**
     * Canonicalizes both paths and returns true when the uri path equals the app data directory or
     * lies under it; with dataDir /d/app, /d/app/x matches and /d/app2/x does not. A null path
     * gives false and an IOException gives true.
     */
    private boolean isPrivateAppFile(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        try {
            String filePath = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Walks up to five recent tasks in the order returned and takes the package of the first whose
     * name does not contain "breezy"; returns an empty string when none qualifies.
     */
    private String getCallingPackageName() {

        ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RecentTaskInfo> recentTaskList = mngr.getRecentTasks(5, 0);
        mngr.getRunningTasks(5);

        String packageName = "";

        for (ActivityManager.RecentTaskInfo task : recentTaskList) {

            String p = task.baseIntent.getComponent().getPackageName();
            if (!p.contains("breezy")) {
                packageName = p;
                break;
            }
        }

        return packageName;

    }

    protected void handleHttpUrlSend(Intent intent, String url) {

        Intent i = new Intent(this, PrintWebsiteActivity.class);

        // Set before startActivity so that when this activity resumes after the website screen, it
        // finishes instead of handling the intent again.
        BreezyApplication.getInstance().setIsRunningThirdPartyTask(true);

        i.putExtra(PrintWebsiteActivity.WEB_ADDRESS_EXTRAS_KEY, url);

        if (!BreezyClient.getInstance().isAuthenticated()) {
            // User is not logged in, so skip the welcome screen
            i.putExtra(PrintMethodSelectionActivity.EXTRAS_SKIP_WELCOME_SCREEN, true);
        }

        startActivity(i);
    }

    /**
     * Shared launcher for the print flow: the PrintContext goes as a Parcelable under
     * EXTRAS_KEY_PARCEL, and the third-party flag is set first so that returning here closes this
     * activity.
     */
    protected void openActivity(Class clazz, PrintContext printContext) {

        Intent i = new Intent(this, clazz);
        i.putExtra(PrintContext.EXTRAS_KEY_PARCEL, printContext);

        BreezyApplication.getInstance().setIsRunningThirdPartyTask(true);

        if (!BreezyClient.getInstance().isAuthenticated()) {
            // User is not logged in, so skip the welcome screen
            i.putExtra(PrintMethodSelectionActivity.EXTRAS_SKIP_WELCOME_SCREEN, true);
        }

        startActivity(i);

    }

    /**
     * Builds one report string from the calling package, action, type, data uri when present,
     * scheme and the message, appended with no separators, and passes it to sendLog.
     */
    protected void askUserFeedback(String optionalMessage) {

        Intent caller = getIntent();

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Caller package: " + getCallingPackageName());
        stringBuilder.append("Action: " + caller.getAction());
        stringBuilder.append("Type: " + caller.getType());

        Uri uri = caller.getData();
        if (uri != null) {
            stringBuilder.append("Data: " + uri.toString());
        }

        stringBuilder.append("Scheme: " + caller.getScheme());

        stringBuilder.append("Optional message: " + optionalMessage);

        sendLog(stringBuilder.toString());

    }

    protected void raiseEntryError(String message) {

        // While paused the error is dropped without any dialog or finish; otherwise the dialog
        // shows and either callback closes the activity.
        if (!mIsActive) {
            return;
        }

        Exception ex = new Exception(message);

        UiUtils.displayError(this, ex, new VoidOperationCallback() {
            @Override
            public void onError(Exception error) { finish(); }

            @Override
            public void onCompleted() {
                finish();
            }
        });
    }

    private void sendLog(String extra) {
        // A fresh Exception is created only to carry the extra text into the log call.
        Logger.logDataOnCrittercism(new Exception(), extra);
    }

    /**
     * Handle shared plain text or HTML: open a website or write the text to a file and call the Print activity
     *
     * @param intent
     *            Calling intent
     *
     * @param mimeType
     *            MIME type of the shared text
     */
    protected void handlePlainTextSend(Intent intent, String mimeType) {

        Logger.log(Log.INFO, TAG, "handlePlainTextSend, Caching : " + mimeType +"Type data");
        PrintContext printContext = new PrintContext();

        CharSequence charSequence = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);

        // Null or empty EXTRA_TEXT counts as no data.
        if (charSequence == null || charSequence.length() == 0) {
            raiseEntryError(getString(R.string.no_data_found));
            return;
        }

        String text = charSequence.toString();

        // Matches only a whole string that is an http or https address whose host ends in a dot
        // and 2 or 3 letters, with an optional path free of whitespace: a host ending in .com
        // followed by /page matches, one ending in .info does not, and neither does a link with
        // other text around it.
        Pattern pattern = Pattern.compile("^(http|https)\\://[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,3}(/\\S*)?$");
        Matcher matcher = pattern.matcher(text);

        // If it's an URL, then use WEB presenter...
        if (matcher.matches()) {
            handleHttpUrlSend(intent, text);
            return;
        }

        // ...otherwise print the text as TXT / HTML file
        File file = null;
        try {

            String extension = ".txt";
            // Only text/html is written with .html; every other type is written as .txt.
            if(mimeType.equals("text/html")){
                extension = ".html";
            }

            file = Utilities.writeStringToFile(text, getCacheDir(), extension);

        } catch (IOException e) {
            // After the error is raised, file stays null, so the check below returns before any
            // launch.
            raiseEntryError(getString(R.string.error_writing_to_disk));
        }

        if (file == null) {
            return;
        }

        printContext.setDocumentPath(file.toString());
        printContext.setDocumentName(file.getName());
        printContext.setMimeType(mimeType);
        printContext.setCallingApp(getCallingPackageName());
        // The written copy is flagged as a cache file, unlike a path taken straight from a uri.
        printContext.setIsCacheFile(true);

        openActivity(PrintMethodSelectionActivity.class, printContext);
    }

}
