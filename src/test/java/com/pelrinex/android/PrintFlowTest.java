/*
 * Drives the print and fax screens against the StubApiServer held by `StubServerRule`, and checks
 * what the server stored. Before each test, `pickDocument` writes the asset testpage.pdf out as
 * report.pdf in external storage. `pickedOnHome` wraps that path in a `PrintContext` intent for
 * the print method screen. Helpers move from screen to screen by taking the next started intent
 * from the application shadow and passing it to `start`, which also asserts the intended class.
 * `upload` then runs a summary screen to completion and checks the stored bytes and the
 * recent-documents list. All helpers share one queue of started intents, so each must consume them
 * in the order the app queued them.
 */
package com.pelrinex.android;

import static com.pelrinex.android.Screens.dialogMessage;
import static com.pelrinex.android.Screens.tapDialogButton;
import static com.pelrinex.android.Screens.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.models.PrintContext;
import com.pelrinex.api.models.RecentDocument;
import com.pelrinex.stubs.api.StubApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

/** Jobs 16-21: the print and fax flow, from a document handed on by Home to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PrintFlowTest {
    /**
     * Supplies the server: tests reach it through `api.server()`, and `api.restart()` brings it
     * back after a stop.
     */
    @Rule
    public StubServerRule api = new StubServerRule();

    private Application app;
    /**
     * The asset's bytes; every upload is compared against this array.
     */
    private byte[] original;
    /**
     * Some tests delete or overwrite this file, which is why `pickDocument` rewrites it.
     */
    private File document;

    @Before
    public void pickDocument() throws Exception {
        app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("testpage.pdf")) {
            original = in.readAllBytes();
        }
        // Written fresh before every test. `summaryOffersRetryAfterAnError` also calls
        // `pickDocument` again to restore the file after deleting it.
        document = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(document)) {
            out.write(original);
        }
    }

    /** The intent HomeActivity starts for a picked plain file (cached: for a content:// pick it copied). */
    private Intent pickedOnHome(boolean cached) {
        PrintContext ctx = new PrintContext();
        ctx.setDocumentName(document.getName());
        ctx.setMimeType("application/pdf");
        ctx.setDocumentPath(document.getPath());
        // With `cached` set to true, preview copies the file before opening it, as
        // `previewCopiesACachedDocumentFirst` shows.
        ctx.setIsCacheFile(cached);
        return new Intent(app, PrintMethodSelectionActivity.class).putExtra(PrintContext.EXTRAS_KEY_PARCEL, ctx);
    }

    /** The print method screen once the user's info has come (or at once for a guest). */
    private static PrintMethodSelectionActivity methodSelection(Intent intent) {
        PrintMethodSelectionActivity activity = start(PrintMethodSelectionActivity.class, intent);
        // The wait ends at once if no dialog was ever shown. Otherwise it lasts until the latest
        // dialog is hidden or dismissed.
        Await.until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** Taps a print method and returns the started screen's intent. */
    private Intent choose(int methodId) {
        // Always starts from the uncached pick. It returns null if the tap started no activity.
        methodSelection(pickedOnHome(false)).findViewById(methodId).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A mismatched intent fails here, by name, rather than later as a cast or missing-view
        // error.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the list row showing this printer. */
    private static void tapPrinter(Activity activity, String name) {
        ListView list = activity.findViewById(android.R.id.list);
        // The adapter is set only once the printers have loaded, so reading the list before this
        // point could find no adapter.
        Await.until(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on the item's `toString()`, and the first matching row wins.
            if (list.getAdapter().getItem(i).toString().equals(name)) {
                // Passes the position as the row id too, so the click listener receives equal
                // position and id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no printer " + name);
    }

    /** Print options as they come, then Print: the summary's intent. */
    private Intent printWithDefaultOptions() {
        // This must follow straight after a printer tap, because it takes the options intent that
        // the tap queued.
        start(PrintOptionsActivity.class, shadowOf(app).getNextStartedActivity()).findViewById(R.id.print_button).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Starts the summary screen and waits for it to be done; the document the stand-in server got
     * must decrypt to the picked file and be listed first in the user's recent documents.
     */
    private StubApiServer.Document upload(Intent summaryIntent, Class<? extends SummaryActivity<?>> type) {
        // The new document is the one at index `before`, so documents stored earlier in the test
        // don't confuse the checks below.
        int before = api.server().getDocuments().size();
        SummaryActivity<?> summary = start(type, summaryIntent);
        Await.until(() -> summary.findViewById(R.id.done_button_layout).getVisibility() == View.VISIBLE);
        // The done layout alone is not enough: the progress bar must also have reached 100.
        assertEquals(100, ((ProgressBar) summary.findViewById(R.id.upload_progress_bar)).getProgress());
        StubApiServer.Document doc = api.server().getDocuments().get(before);
        assertArrayEquals(original, doc.getBytes());
        // `Await.result` turns the client's callback into a return value; the first recent
        // document must be the one just stored.
        RecentDocument[] recent = Await.result(cb -> BreezyClient.getInstance().getRecentDocuments(cb));
        assertEquals(doc.getId(), recent[0].getDocument_id());
        summary.findViewById(R.id.done_button).performClick();
        // Done leads back to HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        return doc;
    }

    /** NearbyPrintersActivity once its markers are shown. */
    private GoogleMap nearbyPrintersMap() {
        GoogleMap map = mapOf(start(NearbyPrintersActivity.class, nearbyPrintersIntent()));
        // Markers arrive after the nearby search answers, so the map is empty until then.
        Await.until(() -> !map.getMarkers().isEmpty());
        // The map shows the fix among the locations found around it.
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(37.7837, -122.4079)));
        return map;
    }

    /** With a location fix in San Francisco, the intent that print method selection starts for nearby printers. */
    private Intent nearbyPrintersIntent() {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.7837);
        fix.setLongitude(-122.4079);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is installed as the last known GPS location with the provider enabled, so
        // location code reading that provider receives these coordinates.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        return choose(R.id.nearby_printers_button);
    }

    private static GoogleMap mapOf(NearbyPrintersActivity nearby) {
        return ((SupportMapFragment) nearby.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** Taps the info window of a location's marker: the location summary. */
    private LocationSummaryActivity openLocation(GoogleMap map, String name) {
        for (Marker marker : map.getMarkers()) {
            // Compares marker titles with location names, and the first match wins.
            if (marker.getTitle().equals(name)) {
                map.performInfoWindowClick(marker);
                // The info-window tap queues the location summary intent, and this starts it.
                return start(LocationSummaryActivity.class, shadowOf(app).getNextStartedActivity());
            }
        }
        throw new AssertionError("no marker " + name);
    }

    @Test
    public void printMethodSelection() {
        // No one is logged in here, so the screen finishes itself and queues the auth method
        // screen.
        PrintMethodSelectionActivity guest = methodSelection(pickedOnHome(false));
        assertTrue(guest.isFinishing());
        AuthMethodSelectionActivity auth = start(AuthMethodSelectionActivity.class, shadowOf(app).getNextStartedActivity());
        auth.findViewById(R.id.login_button).performClick();
        // Auth starts login for a result. Activities built one by one don't pass results to each
        // other, so the result is handed back by hand.
        ShadowActivity.IntentForResult forLogin = shadowOf(auth).getNextStartedActivityForResult();
        LoginActivity login = start(LoginActivity.class, forLogin.intent);
        type(login, R.id.email, "ann@example.com");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login_button).performClick();
        Await.until(login::isFinishing);
        // Delivers the login's result code with no data intent.
        shadowOf(auth).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), null);

        // After the login result, auth starts the method screen again, and the user info now comes
        // from the server.
        PrintMethodSelectionActivity back = methodSelection(shadowOf(app).getNextStartedActivity());
        back.findViewById(R.id.my_printers_button).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectPrinterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(SelectPrinterActivity.GET_MY_PRINTERS_EXTRAS_KEY, false));
        PrintContext ctx = next.getParcelableExtra(PrintContext.EXTRAS_KEY_PARCEL);
        assertEquals("report.pdf", ctx.getDocumentName());
        // The context passed on now carries the logged-in user's email next to the document name.
        assertEquals("ann@example.com", ctx.getUserInfo().getEmail());
    }

    @Test
    public void printMethodsFollowTheUsersSettings() {
        // This account's settings allow only company printers.
        Await.logIn("carol@example.com", "secret3");
        PrintMethodSelectionActivity methods = methodSelection(pickedOnHome(false));
        for (int id : new int[] { R.id.my_printers_button, R.id.nearby_printers_button, R.id.send_as_fax_button }) {
            View method = methods.findViewById(id);
            // The blocked methods are not clickable. `performClick` still runs their listeners,
            // which only show the refusal dialog and start nothing.
            assertFalse(method.isClickable());
            method.performClick();
            assertEquals(app.getString(R.string.unauthorized_print_method_message), dialogMessage());
            tapDialogButton(AlertDialog.BUTTON_POSITIVE);
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        assertTrue(methods.findViewById(R.id.my_company_printers_button).isClickable());
        methods.findViewById(R.id.my_company_printers_button).performClick();
        assertEquals(SelectPrinterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewCopiesACachedDocumentFirst() throws Exception {
        Await.logIn("ann@example.com", "secret1");
        // No app can view PDFs yet, so preview reports that it is unavailable.
        methodSelection(pickedOnHome(false)).findViewById(R.id.preview_button).performClick();
        assertEquals(app.getString(R.string.preview_application_unavailable_message), dialogMessage());

        ComponentName viewerApp = new ComponentName("com.example.viewer", "com.example.viewer.PdfViewer");
        // Preview resolves against this filter: `ACTION_VIEW`, the default category, the `file`
        // scheme and the `application/pdf` type.
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataScheme("file");
        pdf.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewerApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewerApp, pdf);
        methodSelection(pickedOnHome(false)).findViewById(R.id.preview_button).performClick();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("file://" + document.getPath(), viewer.getDataString());

        methodSelection(pickedOnHome(true)).findViewById(R.id.preview_button).performClick();
        // A cached pick first asks to save to the SD card. After OK, the viewer opens a copy in
        // `breezy_preview` that has the original's length.
        assertEquals(app.getString(R.string.preview_save_to_sd_card_message), dialogMessage());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        viewer = shadowOf(app).getNextStartedActivity();
        File copy = new File(Environment.getExternalStorageDirectory(), "breezy_preview/report.pdf");
        assertEquals(Uri.fromFile(copy), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(original.length, copy.length());
    }

    @Test
    public void myPrintersWithOptions() {
        Await.logIn("ann@example.com", "secret1");
        tapPrinter(start(SelectPrinterActivity.class, choose(R.id.my_printers_button)), "Secure Release Printer");
        PrintOptionsActivity options = start(PrintOptionsActivity.class, shadowOf(app).getNextStartedActivity());
        options.findViewById(R.id.print_color).performClick();
        options.findViewById(R.id.print_duplex).performClick();
        // The taps add up to one minus in net. Reaching 2 therefore depends on where the count
        // starts and on whether minus stops at a lower bound.
        for (int id : new int[] { R.id.img_minus, R.id.img_plus, R.id.img_plus, R.id.img_minus, R.id.img_minus, R.id.img_minus, R.id.img_plus }) {
            options.findViewById(id).performClick();
        }
        assertEquals("2", ((TextView) options.findViewById(R.id.number_of_copies)).getText().toString());
        options.findViewById(R.id.btn_landscape).performClick();
        options.findViewById(R.id.print_button).performClick();

        StubApiServer.Document doc = upload(shadowOf(app).getNextStartedActivity(), PrinterSummaryActivity.class);
        // 102 is the endpoint id the server holds for that printer. The options tapped above
        // arrive as color, duplex, landscape and 2 copies.
        assertEquals(102, doc.getEndpointId());
        assertEquals("report.pdf", doc.getName());
        assertEquals(2, doc.getCopies());
        assertTrue(doc.getUseColor() && doc.getUseDuplex() && doc.getLandscape() && !doc.getUseCoverSheet());
        // A release code must have been set; its value is not checked.
        assertNotNull(doc.getReleaseCode());
        assertEquals(app.getString(R.string.document_sent_dialog_message), dialogMessage());
    }

    @Test
    public void externalUploadPrinterGetsTheDocumentThroughTheObjectStore() {
        Await.logIn("ann@example.com", "secret1");
        tapPrinter(start(SelectPrinterActivity.class, choose(R.id.my_printers_button)), "Cloud Printer");
        PrinterSummaryActivity summary = start(PrinterSummaryActivity.class, printWithDefaultOptions());
        // Waits for done directly instead of through `upload`, so the recent-documents and Home
        // checks are skipped. Index 0 is used because nothing else was stored in this test.
        Await.until(() -> summary.findViewById(R.id.done_button_layout).getVisibility() == View.VISIBLE);
        assertEquals(103, api.server().getDocuments().get(0).getEndpointId());
        assertArrayEquals(original, api.server().getDocuments().get(0).getBytes());
    }

    @Test
    public void noPrintersOffersTheConnector() {
        // This account has no printers, so the empty-state layout replaces the list.
        Await.logIn("bob@example.com", "secret2");
        SelectPrinterActivity printers = start(SelectPrinterActivity.class, choose(R.id.my_printers_button));
        Await.until(() -> printers.findViewById(R.id.no_my_printers).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, printers.findViewById(R.id.printer_list).getVisibility());
        printers.findViewById(R.id.install_now_button).performClick();
        Await.until(() -> dialogMessage().equals(app.getString(R.string.check_instructions)));
        // Install now makes the server record a mail of kind `install_now`.
        assertEquals("install_now", api.server().getMails().get(0).getKind());
    }

    @Test
    public void summaryOffersRetryAfterAnError() throws Exception {
        Await.logIn("ann@example.com", "secret1");
        tapPrinter(start(SelectPrinterActivity.class, choose(R.id.my_printers_button)), "Home Office");
        Intent summaryIntent = printWithDefaultOptions();
        // Deleting the file after the options screen and before the summary makes that upload
        // fail. The retry layout appears and nothing reaches the server.
        assertTrue(document.delete());
        PrinterSummaryActivity summary = start(PrinterSummaryActivity.class, summaryIntent);
        Await.until(() -> summary.findViewById(R.id.retry_button_layout).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.unexpected_error_message), dialogMessage());
        assertTrue(api.server().getDocuments().isEmpty());

        // The file is rewritten, so the retry on the same screen can succeed.
        pickDocument();
        summary.findViewById(R.id.retry_button).performClick();
        Await.until(() -> summary.findViewById(R.id.done_button_layout).getVisibility() == View.VISIBLE);
        assertArrayEquals(original, api.server().getDocuments().get(0).getBytes());
    }

    @Test
    public void companyPrinters() {
        Await.logIn("ann@example.com", "secret1");
        SelectPrinterActivity printers = start(SelectPrinterActivity.class, choose(R.id.my_company_printers_button));
        ListView list = printers.findViewById(android.R.id.list);
        Await.until(() -> list.getAdapter() != null);
        // There are two company printers, with a search box; the text "mono" filters them down to
        // one.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, printers.findViewById(R.id.txt_search).getVisibility());
        type(printers, R.id.txt_search, "mono");
        Await.until(() -> list.getAdapter().getCount() == 1);
        tapPrinter(printers, "Floor 2 Mono");

        StubApiServer.Document doc = upload(printWithDefaultOptions(), PrinterSummaryActivity.class);
        assertEquals(112, doc.getEndpointId());
        // For a company printer the server receives a hidden filename, not report.pdf.
        assertEquals("[Filename hidden for security].pdf", doc.getName());
    }

    @Test
    public void companyPrintersOfTheMdmGroupOrThePanel() {
        Await.logIn("carol@example.com", "secret3");
        SelectPrinterActivity printers = start(SelectPrinterActivity.class, choose(R.id.my_company_printers_button));
        // This account has no MDM group stored, so a web view is shown instead of the printer
        // list.
        Await.until(() -> printers.findViewById(R.id.no_my_company_printers_web_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, printers.findViewById(R.id.printer_list).getVisibility());

        // Once a group is stored in `mobile_iron_config_data`, a fresh printer screen lists only
        // that group's printer.
        app.getSharedPreferences("mobile_iron_config_data", Context.MODE_PRIVATE).edit().putString("mdmgroup", "acme-mobile").commit();
        ListView list = start(SelectPrinterActivity.class, choose(R.id.my_company_printers_button)).findViewById(android.R.id.list);
        Await.until(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Field Office Printer", list.getAdapter().getItem(0).toString());
    }

    @Test
    public void nearbyPrinters() {
        Await.logIn("ann@example.com", "secret1");
        GoogleMap map = nearbyPrintersMap();
        assertEquals(5, map.getMarkers().size());
        // The count is read from the toast's `progress_text` view.
        TextView count = ShadowToast.getLatestToast().getView().findViewById(R.id.progress_text);
        assertEquals("5 print locations found", count.getText().toString());

        LocationSummaryActivity location = openLocation(map, "Palo Alto Print Hub");
        assertEquals("Palo Alto Print Hub", ((TextView) location.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("250 University Ave\nPalo Alto, CA 94301", ((TextView) location.findViewById(R.id.txt_address)).getText().toString());
        // This location's summary hides its phone and hours rows.
        assertEquals(View.GONE, location.findViewById(R.id.layout_phone).getVisibility());
        assertEquals(View.GONE, location.findViewById(R.id.layout_hours).getVisibility());
        // Print at this location goes on to pick one of its printers.
        location.findViewById(R.id.print_button).performClick();
        tapPrinter(start(SelectPrinterActivity.class, shadowOf(app).getNextStartedActivity()), "Print Hub Printer");

        StubApiServer.Document doc = upload(printWithDefaultOptions(), PrinterSummaryActivity.class);
        assertEquals(135, doc.getEndpointId());
    }

    // A failed search is reported, and the area is searched again when the user next leaves the map alone.
    @Test
    public void failedNearbySearchIsReportedAndSearchedAgain() throws Exception {
        Await.logIn("ann@example.com", "secret1");
        Intent intent = nearbyPrintersIntent();
        // The server is stopped before the screen starts, so the first nearby search fails: the
        // error dialog shows and the count toast is cancelled.
        api.server().stop(); // the network goes away
        NearbyPrintersActivity nearby = start(NearbyPrintersActivity.class, intent);
        Await.until(() -> app.getString(R.string.unexpected_error_message).equals(dialogMessage()));
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());

        // After the restart the old session is gone, so the client logs out and back in before the
        // dialog is dismissed.
        api.restart(); // back online, with the sessions gone
        BreezyClient.getInstance().logout();
        Await.logIn("ann@example.com", "secret1");
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // A lone `ACTION_UP` counts as the user leaving the map. Advancing the looper one second
        // lets a delayed search posted after the touch run.
        nearby.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Await.until(() -> !mapOf(nearby).getMarkers().isEmpty());
    }

    @Test
    public void termsOfService() {
        Await.logIn("ann@example.com", "secret1");
        // This location has a phone row, and its Print leads to terms before anything else.
        LocationSummaryActivity location = openLocation(nearbyPrintersMap(), "Mission Hotel Business Center");
        assertEquals(View.VISIBLE, location.findViewById(R.id.layout_phone).getVisibility());
        location.findViewById(R.id.print_button).performClick();
        TermsOfServiceActivity terms = start(TermsOfServiceActivity.class, shadowOf(app).getNextStartedActivity());
        TextView text = terms.findViewById(R.id.txtTerms);
        // The terms text loads after the screen starts.
        Await.until(() -> text.length() > 0);
        assertTrue(text.getText().toString().startsWith("Mission Hotel printing terms"));
        // Accepting with "don't show again" goes straight to the summary. The stored document
        // records terms id 2.
        terms.findViewById(R.id.btn_accept_no_show).performClick();

        StubApiServer.Document doc = upload(shadowOf(app).getNextStartedActivity(), PrinterSummaryActivity.class);
        assertEquals(201, doc.getEndpointId());
        assertEquals(2, doc.getAcceptedTermsId());
        assertEquals(app.getString(R.string.document_sent_dialog_message), dialogMessage());

        // The next visit goes straight on to the summary.
        openLocation(nearbyPrintersMap(), "Mission Hotel Business Center").findViewById(R.id.print_button).performClick();
        assertEquals(PrinterSummaryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationPrintersComeBeforeItsTerms() {
        Await.logIn("ann@example.com", "secret1");
        openLocation(nearbyPrintersMap(), "Union Square Library").findViewById(R.id.print_button).performClick();
        // There is no wait here, so the adapter must already be set when setup returns.
        ListView list = start(SelectPrinterActivity.class, shadowOf(app).getNextStartedActivity()).findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Library Public Printer", list.getAdapter().getItem(0).toString());
    }

    @Test
    public void sendAsFax() {
        Await.logIn("ann@example.com", "secret1");
        SendFaxActivity fax = start(SendFaxActivity.class, choose(R.id.send_as_fax_button));
        // The server stores the number as "+14155550199", while the formatted text is what gets
        // typed.
        type(fax, R.id.faxNumberTextField, "+1 (415) 555-0199");
        fax.findViewById(R.id.coversheetCheckBox).performClick();
        fax.findViewById(R.id.send_fax_button).performClick();
        // The confirmation is the format string with 3 filled in.
        assertEquals(String.format(app.getString(R.string.confirm_fax_dialog_message), 3), dialogMessage());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);

        StubApiServer.Document doc = upload(shadowOf(app).getNextStartedActivity(), SendFaxSummaryActivity.class);
        assertEquals("+14155550199", doc.getFaxNumber());
        assertTrue(doc.getUseCoverSheet());
        // Credits go from 20, the balance the refused fax below leaves, to 17. That charge is the
        // same 3 shown in the confirmation.
        assertEquals(17, api.server().getUser("ann@example.com").getPageCredits());
    }

    /** The fax screen with this number typed and Send tapped. */
    private void sendFaxTo(String number) {
        SendFaxActivity fax = start(SendFaxActivity.class, choose(R.id.send_as_fax_button));
        type(fax, R.id.faxNumberTextField, number);
        fax.findViewById(R.id.send_fax_button).performClick();
    }

    @Test
    public void faxNeedsTenDigitsAndCreditsForAPage() throws Exception {
        Await.logIn("bob@example.com", "secret2");
        // A nine-digit number is rejected, and the ten-digit number next gets past that check.
        sendFaxTo("415-555-019");
        assertEquals(app.getString(R.string.fax_number_invalid_message), dialogMessage());

        sendFaxTo("415-555-0199");
        // For this account the message is formatted with 3 and 0, and OK leads to buying credits.
        assertEquals(String.format(app.getString(R.string.insufficient_credits_dialog_message), 3, 0), dialogMessage());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(PurchaseCreditsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Ann's 20 credits are enough for a page; the server then charges all 7 pages and refuses.
        StringBuilder pages = new StringBuilder("%PDF-1.4\n");
        for (int i = 1; i <= 7; i++) {
            pages.append(i).append(" 0 obj << /Type /Page >> endobj\n");
        }
        // Replaces the document with a minimal PDF of seven page objects.
        try (FileOutputStream out = new FileOutputStream(document)) {
            out.write(pages.append("%%EOF\n").toString().getBytes("US-ASCII"));
        }
        // Switches to the account that has 20 credits.
        BreezyClient.getInstance().logout();
        Await.logIn("ann@example.com", "secret1");
        sendFaxTo("415-555-0199");
        assertEquals(String.format(app.getString(R.string.confirm_fax_dialog_message), 3), dialogMessage());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        start(SendFaxSummaryActivity.class, shadowOf(app).getNextStartedActivity());
        Await.until(() -> dialogMessage().equals(app.getString(R.string.printing_error_message)));
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After the refusal nothing is stored and the balance stays at 20.
        assertTrue(api.server().getDocuments().isEmpty());
        assertEquals(20, api.server().getUser("ann@example.com").getPageCredits());
    }
}
