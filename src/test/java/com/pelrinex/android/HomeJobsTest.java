/*
 * Drives the home-screen jobs under Robolectric by building the real activities, clicking their
 * buttons and menu items, then checking what follows: the PrintContext handed to
 * PrintMethodSelectionActivity, the dialog shown, or what the rule's server now holds. Picker
 * flows use pick, which registers a resolvable picker, taps a Home button and returns the picker's
 * answer to that same HomeActivity. nextPrintContext then takes the following started intent from
 * the application shadow, so the two must be called in that order. Tests that need an account log
 * in first, and print fills the server's document history through the client.
 */
package com.pelrinex.android;

import static com.pelrinex.android.Screens.dialogMessage;
import static com.pelrinex.android.Screens.tapDialogButton;
import static com.pelrinex.android.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelrinex.android.util.UploadProgressCallback;
import com.pelrinex.android.util.UserSettings;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.models.PrintContext;
import com.pelrinex.api.models.Printer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/**
 * Jobs 9-15 (home screen), each started as the user starts it, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * A new rule for each test; the tests read the users, mails and documents it keeps through
     * api.server().
     */
    @Rule
    public StubServerRule api = new StubServerRule();

    /**
     * Its shadow queues every activity the app starts, and pick and nextPrintContext take intents
     * from that queue in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the picker app: an activity that answers the app's GET_CONTENT request. */
    private void offerPicker(Intent request) {
        // Registers one activity that resolves exactly this request, so the package manager
        // reports a handler for it; FILE_PICKER and PHOTO_PICKER are registered separately.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.picker";
        picker.activityInfo.name = "com.example.picker.PickActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(request, picker);
    }

    /**
     * Both requests ask only for openable content; the file picker accepts any type and the photo
     * picker only images. The Home buttons must build intents equal to these for the registered
     * picker to match.
     */
    private static final Intent FILE_PICKER = new Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
    private static final Intent PHOTO_PICKER = new Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");

    /** Taps a Home button that opens a picker and gives back the picker's answer; returns the request. */
    private Intent pick(int button, Intent request, Uri picked) {
        offerPicker(request);
        // A fresh HomeActivity for each call, so sharedFileRules works with two separate screens.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(button).performClick();
        // getNextStartedActivity removes the request from the queue, so the next intent taken
        // afterwards is the app's reaction to the picked result.
        Intent asked = shadowOf(app).getNextStartedActivity();
        // The result goes back to the same instance that started the request, with the picked Uri
        // as the result data.
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        return asked;
    }

    private PrintContext nextPrintContext() {
        // Fails the test unless the next started screen is print method selection; the document
        // travels as the PrintContext parcel under EXTRAS_KEY_PARCEL.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PrintMethodSelectionActivity.class.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra(PrintContext.EXTRAS_KEY_PARCEL);
    }

    /** The picker app's document provider: serves each document from a file of its own. */
    public static class PickerProvider extends ContentProvider {
        static final File DIR = new File(System.getProperty("java.io.tmpdir"), "picker");

        @Override
        public boolean onCreate() {
            // mkdirs returns false when the folder already exists, so isDirectory keeps a second
            // creation in the same JVM from reporting failure.
            return DIR.mkdirs() || DIR.isDirectory();
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Always opens the file read-only, whatever mode is asked for; a missing file throws
            // FileNotFoundException to the reader.
            return ParcelFileDescriptor.open(new File(DIR, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No metadata cursor is served, yet printFile still expects report.pdf and
            // application/pdf, so the app must get the name and type without this query.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void printFile() throws Exception {
        Robolectric.buildContentProvider(PickerProvider.class).create("com.example.picker");
        Uri picked = Uri.parse("content://com.example.picker/document/report.pdf");
        byte[] pdf = "%PDF-1.4 report".getBytes("UTF-8");
        // Written before the pick, because the app reads the document while it handles the
        // picker's result.
        Files.write(new File(PickerProvider.DIR, "report.pdf").toPath(), pdf);
        Intent asked = pick(R.id.home_print_file_button, FILE_PICKER, picked);
        // A file pick starts the GET_CONTENT request directly; printPhoto instead reads its type
        // from an intent wrapped inside the started one.
        assertEquals("*/*", asked.getType());

        PrintContext ctx = nextPrintContext();
        assertEquals("report.pdf", ctx.getDocumentName());
        assertEquals("application/pdf", ctx.getMimeType());
        // A content Uri has no file path to print from, so the document is a copy in the cache
        // directory, byte for byte the provider's file.
        assertTrue(ctx.getIsCacheFile());
        assertEquals(app.getCacheDir(), new File(ctx.getDocumentPath()).getParentFile());
        assertArrayEquals(pdf, Files.readAllBytes(new File(ctx.getDocumentPath()).toPath()));
    }

    @Test
    public void printPhoto() {
        Intent asked = pick(R.id.home_print_photo_button, PHOTO_PICKER, Uri.parse("file:///sdcard/DCIM/photo.jpg"));
        // The photo request is wrapped: the image type sits on the intent carried as EXTRA_INTENT
        // of the started one.
        assertEquals("image/*", ((Intent) asked.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // A file Uri is printed in place: the document path is the Uri's path and the context is
        // not flagged as a cache file.
        PrintContext ctx = nextPrintContext();
        assertEquals("photo.jpg", ctx.getDocumentName());
        assertEquals("image/jpeg", ctx.getMimeType());
        assertEquals("/sdcard/DCIM/photo.jpg", ctx.getDocumentPath());
        assertFalse(ctx.getIsCacheFile());
    }

    @Test
    public void printWebsite() {
        PrintWebsiteActivity site = Robolectric.buildActivity(PrintWebsiteActivity.class).setup().get();
        type(site, R.id.txt_web_address, "example.com");
        site.findViewById(R.id.btn_go).performClick();
        WebView web = site.findViewById(R.id.web_view);
        assertEquals("http://example.com", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());

        // The web engine's part: the page starts loading, asks for HTTP authentication, finishes.
        WebViewClient engine = shadowOf(web).getWebViewClient();
        engine.onPageStarted(web, "http://example.com", null);
        // The latest dialog after onPageStarted is the busy indicator; onPageFinished must hide it
        // again.
        Dialog busy = ShadowDialog.getLatestDialog();
        assertTrue(busy.isShowing());
        // The handler records what the app passes to proceed, proving the dialog's two fields
        // reach the engine unchanged.
        final String[] given = new String[2];
        engine.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        }, "example.com", "members");
        AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) auth.findViewById(R.id.username_edit)).setText("ann");
        ((EditText) auth.findViewById(R.id.password_edit)).setText("pw");
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[] { "ann", "pw" }, given);
        engine.onPageFinished(web, "http://example.com");
        assertFalse(busy.isShowing());

        site.findViewById(R.id.btn_print).performClick();
        PrintContext ctx = nextPrintContext();
        // Printing a page captures it as a JPEG in the cache directory, named after the address
        // plus .jpg.
        assertEquals("example.com.jpg", ctx.getDocumentName());
        assertEquals("image/jpeg", ctx.getMimeType());
        File capture = new File(ctx.getDocumentPath());
        assertEquals(app.getCacheDir(), capture.getParentFile());
        assertTrue(capture.getName().endsWith(".jpg"));
        assertTrue(capture.length() > 0);
    }

    @Test
    public void recentDocuments() {
        Await.logIn("ann@example.com", "secret1");
        Printer[] printers = Await.result(BreezyClient.getInstance()::getUserPrinters);
        // Eleven documents to the first printer, then one to the second, make twelve, with the
        // second printer's document the newest.
        for (int i = 1; i <= 11; i++) {
            print(printers[0], "doc" + i + ".pdf");
        }
        print(printers[1], "secret report.pdf");

        ActivityController<RecentDocumentsActivity> controller = Robolectric.buildActivity(RecentDocumentsActivity.class).setup();
        ListView list = controller.get().findViewById(android.R.id.list);
        Await.until(() -> list.getAdapter() != null);
        // The first page holds ten of the twelve, newest first. Only the document sent to the
        // second printer shows a release code; doc11 at position 1 hides it.
        assertEquals(10, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("secret report.pdf", ((TextView) newest.findViewById(R.id.txtDocumentName)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.txtDocumentReleaseCode).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.txtDocumentReleaseCode).getVisibility());

        // Load more fetches the remaining two, bringing the list to twelve.
        shadowOf(controller.get()).clickMenuItem(R.id.load_more);
        Await.until(() -> list.getAdapter().getCount() == 12);
        // Another menu item keeps the list; after a rotation, refresh asks for as many as load more did.
        shadowOf(controller.get()).clickMenuItem(R.id.about);
        assertEquals(12, list.getAdapter().getCount());
        // recreate rebuilds the activity as a rotation does; the list is a new view, so it is
        // looked up again.
        controller.recreate();
        ListView rotated = controller.get().findViewById(android.R.id.list);
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        Await.until(() -> rotated.getAdapter().getCount() > 0);
        // Refresh after the rotation still asks for twelve rather than a first page of ten, so the
        // count reached by load more survives recreation.
        assertEquals(12, rotated.getAdapter().getCount());
    }

    @Test
    public void recentDocumentsEmptyUntilRefreshed() {
        Await.logIn("ann@example.com", "secret1");
        RecentDocumentsActivity recent = Robolectric.buildActivity(RecentDocumentsActivity.class).setup().get();
        View empty = recent.findViewById(R.id.emptyText);
        ListView list = recent.findViewById(android.R.id.list);
        // Before any print the list has an adapter with no rows, and the empty text is shown; one
        // print and a refresh hide it.
        Await.until(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, list.getAdapter().getCount());

        print(Await.result(BreezyClient.getInstance()::getUserPrinters)[0], "first.pdf");
        shadowOf(recent).clickMenuItem(R.id.refresh);
        Await.until(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void myAccount() {
        Await.logIn("ann@example.com", "secret1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_my_account_button).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Home's button only starts AccountActivity; building the activity from that started
        // intent keeps whatever extras the button set.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        TabWidget tabs = account.getTabHost().getTabWidget();
        // The tabs appear only after the account data loads, so the test waits until both exist.
        Await.until(() -> tabs.getTabCount() == 2);
        assertEquals("My account", ((TextView) tabs.getChildTabViewAt(0).findViewById(R.id.txtTab)).getText().toString());
        assertEquals("Buy credits", ((TextView) tabs.getChildTabViewAt(1).findViewById(R.id.txtTab)).getText().toString());

        // The tabs host child activities, and the first tab's current activity is the account info
        // screen.
        AccountInfoActivity info = (AccountInfoActivity) account.getLocalActivityManager().getCurrentActivity();
        Await.until(() -> "20".equals(text(info, R.id.lbl_credits)));
        assertEquals("Ann", text(info, R.id.account_info_txt_first_name));
        assertEquals("Lee", text(info, R.id.account_info_txt_last_name));
        assertEquals("ann@example.com", text(info, R.id.account_info_txt_email));
        assertEquals("Free", text(info, R.id.lbl_payment_plan));
        assertEquals(View.GONE, info.findViewById(R.id.mdm_group_text).getVisibility());

        // A first name with a non-ASCII letter checks that the save carries such characters to the
        // server intact.
        type(info, R.id.account_info_txt_first_name, "Łucja");
        info.findViewById(R.id.save_button).performClick();
        // The server record must change before the success dialog is checked.
        Await.until(() -> "Łucja".equals(api.server().getUser("ann@example.com").getFirstname()));
        Await.until(() -> app.getString(R.string.view_accountinfo_dialog_savesuccess).equals(dialogMessage()));

        tabs.getChildTabViewAt(1).performClick();
        assertTrue(account.getLocalActivityManager().getCurrentActivity() instanceof PurchaseCreditsActivity);
    }

    @Test
    public void accountSaveRefusesMismatchedPasswords() {
        Await.logIn("ann@example.com", "secret1");
        Intent start = new Intent(app, AccountInfoActivity.class);
        AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class, start).setup().get();
        // Waits for the loaded credits so the save happens with the account already loaded.
        Await.until(() -> "20".equals(text(info, R.id.lbl_credits)));
        type(info, R.id.account_info_txt_password, "newpass1");
        type(info, R.id.account_info_txt_password_confirm, "newpass2");
        info.findViewById(R.id.save_button).performClick();
        // The mismatch is refused locally: the dialog is already there right after the click, and
        // the server still accepts the old password.
        assertEquals(app.getString(R.string.passwords_do_not_match_message), dialogMessage());
        assertTrue(api.server().getUser("ann@example.com").checkPassword("secret1"));
    }

    @Test
    public void pendingPurchasePrompt() {
        Await.logIn("ann@example.com", "secret1");
        // With this flag set, starting Home prompts at once. The positive button opens the account
        // screen on tab index 1, the purchase tab.
        UserSettings.getInstance(app).setHasUncnosumedProducts(true);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(app.getString(R.string.pending_purchase), dialogMessage());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        Await.until(() -> account.getTabHost().getTabWidget().getTabCount() == 2);
        assertEquals(1, account.getTabHost().getCurrentTab());
        assertTrue(account.getLocalActivityManager().getCurrentActivity() instanceof PurchaseCreditsActivity);
    }

    @Test
    public void legacyAppPrompt() {
        // No login is needed: Home shows the legacy-app prompt during setup, and accepting it
        // starts a VIEW intent for the store page named below.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(app.getString(R.string.legacy_app_message_description), dialogMessage());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pelrinex.print", next.getDataString());
    }

    @Test
    public void sharedFileRules() {
        // The path climbs out of files/ through .. into shared_prefs, so it points inside the
        // app's private data directory, and caching it is refused.
        File privateFile = new File(app.getApplicationInfo().dataDir, "files/../shared_prefs/secret.pdf");
        pick(R.id.home_print_file_button, FILE_PICKER, Uri.fromFile(privateFile));
        assertEquals(app.getString(R.string.error_caching_file), dialogMessage());
        // An unknown extension on shared storage gets a different message from the private-file
        // refusal.
        pick(R.id.home_print_file_button, FILE_PICKER, Uri.parse("file:///sdcard/Download/data.qqq"));
        assertEquals(app.getString(R.string.error_caching_file_from_box_app), dialogMessage());

        // The same rule for a file another app hands over.
        Robolectric.buildActivity(IntentFilterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/data.qqq"))).setup();
        // Handed over by another app, the same file gets the same message and starts no print
        // screen.
        assertEquals(app.getString(R.string.error_caching_file_from_box_app), dialogMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        // Works for labels and edit fields alike, since both are read as TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A document printed earlier, sent the way the app sends one (unencrypted here). */
    private static void print(Printer printer, String name) {
        // Only the name and printer are set. The fixed bytes go with a progress callback that
        // ignores updates, and the call goes through Await.done with cb as its completion.
        PrintContext ctx = new PrintContext();
        ctx.setDocumentName(name);
        ctx.setSelectedEndpoint(printer);
        Await.done(cb -> BreezyClient.getInstance().printDocument(ctx, "%PDF-1.4 /Type /Page".getBytes(), new UploadProgressCallback() {
            @Override
            protected void onUploadProgressChanged(long progress, long total) {
            }
        }, cb));
    }
}
