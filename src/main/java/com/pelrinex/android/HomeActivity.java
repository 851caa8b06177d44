/*
 * Home screen that routes each menu button to another screen, lets the user pick a file or photo
 * through the system content picker, and turns the picked item into a PrintContext for the print
 * method selection screen. A HomePresenter outlives configuration changes:
 * onRetainNonConfigurationInstance detaches the view and returns the presenter, and onCreate
 * either reattaches and restores it or builds a new one. onActivityResult copies content: uris
 * through Utilities.cacheFile, or accepts other uris by path when their mime type is specific and
 * they lie outside this app's data directory. Every resume re-checks pending purchases, and every
 * onCreate shows the prompt to get the newer app.
 */
package com.pelrinex.android;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.pelrinex.android.presenters.HomePresenter;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.Constants;
import com.pelrinex.android.util.Logger;
import com.pelrinex.android.util.UiUtils;
import com.pelrinex.android.util.UserSettings;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.android.views.IHomeView;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.models.PrintContext;

import java.io.File;
import java.io.IOException;

import roboguice.inject.InjectView;

public class HomeActivity extends BaseActivity implements IHomeView {
    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult; onActivityResult drops any result whose code
     * is not one of these two.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int SELECT_FILE = 2;

    /**
     * Handed from one activity instance to the next through onRetainNonConfigurationInstance, so
     * its state survives rotation instead of being rebuilt.
     */
    private HomePresenter mPresenter;

    @InjectView(R.id.lbl_recently_printed)
    private TextView mRecentDocuments;

    @Override
    protected void createActivityMediator() {
        mActivityMediator = new ActivityMediator(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_activity_layout);

        // In that build type the label shows release code text instead, while the button below
        // still opens RecentDocumentsActivity.
        if (Constants.isGoPrintBuild()) {
            mRecentDocuments.setText(R.string.release_codes);
        }

        // Keep the presenter instance between configuration changes
        mPresenter = (HomePresenter)getLastNonConfigurationInstance();

        // A null result means a fresh start; otherwise the presenter was detached in
        // onRetainNonConfigurationInstance and must get this view back before restoreState runs.
        if (mPresenter == null) {
            mPresenter = new HomePresenter(this);
        } else {
            mPresenter.setView(this);
            mPresenter.restoreState();
        }

        // Called on every onCreate, including recreation after a configuration change, so the
        // prompt shows again each time.
        leaveLegacyApp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so coming back from any other screen prompts again while
        // unconsumed products remain.
        checkPendingPurchases();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detach the view so the retained presenter keeps no reference to this activity, which is
        // being destroyed.
        mPresenter.setView(null);
        return mPresenter;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.about).setVisible(true);
        menu.findItem(R.id.logout).setVisible(true);
        return true;
    }

    /**
     * Click handler shared by the home buttons, dispatched on the view id; any other id does
     * nothing.
     */
    public void homeMenuItemClicked(View view) {

        switch (view.getId()) {
            case R.id.home_my_account_button: // My Account
                // If this is goprint, then go to the new account info
                if (Constants.isGoPrintBuild()) {
                    mActivityMediator.transitionToActivity(AccountInfoActivity.class);
                } else {
                    mActivityMediator.transitionToActivity(AccountActivity.class);
                }
                break;
            case R.id.home_print_file_button: // Print a File
                openFile();
                break;
            case R.id.home_print_website_button: // Print a Website
                mActivityMediator.transitionToActivity(PrintWebsiteActivity.class);
                break;
            case R.id.home_recent_documents_button: // Recently Printed Or Release Code depending on build type
                mActivityMediator.transitionToActivity(RecentDocumentsActivity.class);
                break;
            case R.id.home_print_photo_button: // Print a Photo
                openPhoto();
                break;
            case R.id.home_help_button: // Help button
                // The wizard is started with EXTRAS_FLAG_HIDE_BUTTONS set to true when it is
                // reached from the help button.
                Intent intent = new Intent(HomeActivity.this, WelcomeWizardActivity.class);
                intent.putExtra(WelcomeWizardActivity.EXTRAS_FLAG_HIDE_BUTTONS, true);
                mActivityMediator.transitionToActivity(intent, false);
                break;
            default:
                break;
        }
    }

    private void checkPendingPurchases() {

        if (UserSettings.getInstance(this).hasUncnosumedProducts()) {

            // The callback gets the label of the pressed button, so the answer is compared with
            // the localized yes string; only yes opens AccountActivity with EXTRA_TAB set to 1,
            // and errors are ignored.
            mActivityMediator.promptUser(R.string.purchase_title, R.string.pending_purchase, android.R.string.yes, android.R.string.no, new OperationCallback<String>() {
                @Override
                protected void onCompleted(String result) {
                    if (result.equals(getString(android.R.string.yes))) {
                        Intent i = new Intent(HomeActivity.this, AccountActivity.class);
                        i.putExtra(Constants.EXTRA_TAB, 1);
                        HomeActivity.this.startActivity(i);

                    }
                }

                @Override
                protected void onError(Exception error) {

                }
            });
        }
    }

    private void openFile() {

        // Below KitKat (API 19) the chooser-wrapped picker is used; on newer versions the plain
        // intent is tried first and falls back to the chooser when nothing handles it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            openFilesWithOldStorageAcccessFramework();
        } else {
            openFilesWithStorageAccessFramework();
        }
    }

    public void openFilesWithOldStorageAcccessFramework() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String fileTypes = "*/*";
        intent.setType(fileTypes);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Only launches when some activity can handle the intent; otherwise the presenter's
        // promptNoFileManager handles it.
        if (Utilities.isIntentAvailable(this, intent)) {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), SELECT_FILE);
            // Passing 0 for both animations turns off the transition when the chooser opens.
            overridePendingTransition(0, 0);
        } else {
            mPresenter.promptNoFileManager();
        }
    }

    public void openFilesWithStorageAccessFramework(){

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // If no handler answers the plain intent, the chooser variant runs its own availability
        // check and ends in promptNoFileManager.
        if (Utilities.isIntentAvailable(this, intent)) {
            startActivityForResult(intent, SELECT_FILE);
        } else{

            openFilesWithOldStorageAcccessFramework();

        }
    }

    @Override
    public void launchUrl(String url){

        // Opens the url in whatever app handles ACTION_VIEW for it.
        Intent gotoUrlintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(gotoUrlintent);
    }

    private void openPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String photoTypes = "image/*";
        intent.setType(photoTypes);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (Utilities.isIntentAvailable(this, intent)) {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_photo)), SELECT_PICTURE);
            overridePendingTransition(0, 0);
        } else {
            UiUtils.notifyUser(this, R.string.print_photo_intent_unavailable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled picks, empty results and foreign request codes end here with nothing shown.
        if (resultCode != RESULT_OK || data == null || (requestCode != SELECT_PICTURE && requestCode != SELECT_FILE)) {
            return;
        }
        overridePendingTransition(0, 0);

        Uri selectedFileUri = data.getData();

        // Name and mime type are read before caching; on the content: branch the PrintContext is
        // replaced by the one cacheFile returns, so these values serve only the path branch and
        // its mime type check.
        String documentName = Utilities.getUriDisplayName(this, selectedFileUri);
        String mimeType = Utilities.getUriMimeType(this, selectedFileUri);

        PrintContext printContext = new PrintContext();
        printContext.setDocumentName(documentName);
        printContext.setMimeType(mimeType);

        // content: uris are copied into a local file by cacheFile; an exception of any kind shows
        // the caching error and stops before any screen change.
        if (selectedFileUri.getScheme() != null && selectedFileUri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {

            //
            // Cache the content locally
            //
            try {
                Logger.log(Log.INFO, TAG, "Activity result, caching file with uri=" + selectedFileUri);
                printContext = Utilities.cacheFile(this, selectedFileUri);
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
                if (isPrivateAppFile(selectedFileUri)) {
                    mActivityMediator.notifyUser(R.string.unexpected_error_message_title, R.string.error_caching_file);
                    return;
                }
                Log.d(TAG, "Activity result, skip cache. file path=" + selectedFileUri.getPath());
                // The raw path is used as is; no copy is made, so later screens read the picked
                // file in place.
                printContext.setDocumentPath(selectedFileUri.getPath());
            }
        }

        // The context travels as a Parcelable under PrintContext.EXTRAS_KEY_PARCEL.
        Bundle bundle = new Bundle();
        bundle.putParcelable(PrintContext.EXTRAS_KEY_PARCEL, printContext);
        mActivityMediator.transitionToActivity(PrintMethodSelectionActivity.class, bundle);
    }

    /**
     * True when the canonical uri path equals the canonical app data directory or lies below it;
     * canonicalization resolves .. and symbolic links before comparing. The separator suffix stops
     * a sibling from matching: with dataDir /d/app, /d/app/files/x matches but /d/app2/x does not.
     * A null path gives false, and an IOException gives true so the file is refused.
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
     * Tell the user to download the new app.
     */
    private void leaveLegacyApp() {
        // Show a dialog telling them they need to download the new app
        String title = getString(R.string.warning_dialog_title);
        String message = getString(R.string.legacy_app_message_description);
        String negativeButton = getString(R.string.legacy_app_message_not_now);
        final String positiveButton = getString(R.string.legacy_app_message_download);

        // Call dialog and examine response
        UiUtils.promptUser(this, title, message, positiveButton, negativeButton, new OperationCallback<String>(OperationCallbackBase.DispatchType.MAIN_THREAD) {
            @Override
            protected void onCompleted(String result) {

                // User wants to download the new app
                if (null != result && result.equals(positiveButton)) {
                    downloadNewVersion();
                }
            }

            @Override
            protected void onError(Exception error) {

            }
        });
    }

    /**
     * Bring them to the Google Play store.
     */
    private void downloadNewVersion() {

        // Go to the new play store link
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelrinex.print")));
    }
}
