/*
 * Robolectric tests of the ways the app is entered from outside. They cover share and print
 * intents handled by IntentFilterActivity, broadcasts to the BoxOneCloudReceiver, a configuration
 * handed to AppConnectConfigService while SplashActivity waits, and requests to BreezyDataService
 * that are answered by sticky broadcasts. Two rules wrap each test in order: the wrapper-flag rule
 * first, then StubServerRule, whose stub server the tests read back. Helpers start activities and
 * services through Robolectric controllers and read what the app started next from the
 * application's shadow. Those queues are consumed by each getNext call, so a test must take the
 * intents in the order the app emits them.
 */
package com.pelrinex.android;

import static com.pelrinex.android.Screens.dialogMessage;
import static com.pelrinex.android.Screens.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.box.onecloud.android.BoxOneCloudReceiver;
import com.pelrinex.android.mdm.AppConnectConfigService;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.models.BreezyApiException;
import com.pelrinex.api.models.Location;
import com.pelrinex.api.models.PrintContext;
import com.pelrinex.api.models.Printer;
import com.pelrinex.api.models.RecentDocument;
import com.pelrinex.api.models.UploadSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Jobs 25-28: the entry points other apps and hosts start (share/print intents, the Box app, the MDM
 * app's configuration, the data service).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EntryPointsTest {

    /** A test run in a process started by the MDM wrapper, which sets com.mobileiron.wrapped. */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Wrapped {
    }

    /** The host's wrapper flag, set before the (lazily created) application reads it. */
    static TestRule wrapperHost() {
        // The rule is a lambda over the test's own statement, so the annotation is read per test
        // method.
        return (base, description) -> new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // An unmarked test gets an explicit "false" rather than an unset property.
                boolean wrapped = description.getAnnotation(Wrapped.class) != null;
                System.setProperty("com.mobileiron.wrapped", Boolean.toString(wrapped));
                try {
                    base.evaluate();
                } finally {
                    // Cleared in finally, so a failing test cannot leak the flag into the next
                    // one.
                    System.clearProperty("com.mobileiron.wrapped");
                }
            }
        };
    }

    /**
     * Order 0 is the outermost rule, so the property is set before the stub server rule starts and
     * stays set while it runs.
     */
    @Rule(order = 0)
    public TestRule host = wrapperHost();

    @Rule(order = 1)
    public StubServerRule api = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        // With lazy loading, this first access is what creates the application, and it happens
        // after both rules have run.
        app = RuntimeEnvironment.getApplication();
    }

    private ActivityController<IntentFilterActivity> share(Intent intent) {
        // setup runs create, start and resume, so the activity has handled its intent before this
        // returns.
        return Robolectric.buildActivity(IntentFilterActivity.class, intent).setup();
    }

    private Intent nextStarted() {
        // Takes the head of the started-activity queue, and null when the app started nothing
        // more.
        return shadowOf(app).getNextStartedActivity();
    }

    // Job 25: a content stream shared by another app is cached and opened in print method selection.
    @Test
    public void sharedContentStreamIsCachedAndOpenedInPrintMethodSelection() throws Exception {
        Uri uri = Uri.parse("content://com.example.files/docs/report.pdf");
        // The shadow resolver serves these bytes for the uri, standing for the other app's content
        // provider.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("%PDF-1.4".getBytes()));

        share(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri));

        Intent next = nextStarted();
        assertEquals(PrintMethodSelectionActivity.class.getName(), next.getComponent().getClassName());
        PrintContext ctx = next.getParcelableExtra(PrintContext.EXTRAS_KEY_PARCEL);
        assertEquals("report.pdf", ctx.getDocumentName());
        assertEquals("application/pdf", ctx.getMimeType());
        // The document path points to a copy of the stream's bytes made by the app, not to the
        // provider's uri.
        assertTrue(ctx.getIsCacheFile());
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(ctx.getDocumentPath()).toPath())));
        assertTrue(next.getBooleanExtra(PrintMethodSelectionActivity.EXTRAS_SKIP_WELCOME_SCREEN, false));
    }

    // A file uri outside the app is printed in place; one inside the app's data dir is refused.
    @Test
    public void printedFileIsUsedInPlaceUnlessPrivate() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        // Takes the entry activity through a return from the print flow, which reEntryFinishes
        // shows finishes it, before the next case starts.
        back(share(new Intent("org.androidprinting.intent.action.PRINT", Uri.fromFile(file))));
        PrintContext ctx = nextStarted().getParcelableExtra(PrintContext.EXTRAS_KEY_PARCEL);
        assertEquals(file.getPath(), ctx.getDocumentPath());
        // The intent carries no type, so image/jpeg has to come from the file itself.
        assertEquals("image/jpeg", ctx.getMimeType());
        assertFalse(ctx.getIsCacheFile());

        // This file lies under the app's own data directory, which is the case that is refused.
        File own = new File(app.getApplicationInfo().dataDir, "secret.pdf");
        share(new Intent("com.pelrinex.android.intent.action.PRINT", Uri.fromFile(own)));
        // Nothing is started; the refusal is shown as a dialog instead.
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.error_caching_file), dialogMessage());
    }

    // Shared text is written to a .txt file, HTML to .html; a shared URL opens the website printer.
    @Test
    public void sharedTextHtmlAndUrl() throws Exception {
        back(share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello printer")));
        PrintContext ctx = nextStarted().getParcelableExtra(PrintContext.EXTRAS_KEY_PARCEL);
        // The cache file's name is generated, so only its extension is checked.
        assertTrue(ctx.getDocumentName().endsWith(".txt"));
        assertEquals("hello printer", new String(Files.readAllBytes(new File(ctx.getDocumentPath()).toPath()), StandardCharsets.UTF_8));
        assertTrue(ctx.getIsCacheFile());

        back(share(new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_TEXT, "<p>hi</p>")));
        ctx = nextStarted().getParcelableExtra(PrintContext.EXTRAS_KEY_PARCEL);
        assertTrue(ctx.getDocumentName().endsWith(".html"));
        assertEquals("text/html", ctx.getMimeType());

        // Text shared as a stream whose provider names no type is printed as a file.
        Uri notes = Uri.parse("content://com.example.files/docs/notes");
        shadowOf(app.getContentResolver()).registerInputStream(notes, new ByteArrayInputStream("shopping".getBytes()));
        // The stream is registered under a uri with no extension, so only the shared text/plain
        // type and the bytes describe it.
        back(share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, notes)));
        ctx = nextStarted().getParcelableExtra(PrintContext.EXTRAS_KEY_PARCEL);
        assertEquals("shopping", new String(Files.readAllBytes(new File(ctx.getDocumentPath()).toPath())));

        // Text that is a web address goes to the website printer instead of being written to a
        // file.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.example.com/page"));
        Intent next = nextStarted();
        assertEquals(PrintWebsiteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.example.com/page", next.getStringExtra(PrintWebsiteActivity.WEB_ADDRESS_EXTRAS_KEY));
    }

    // Empty shared text, or a view or share that carries no uri, shows its error, and OK closes the entry activity.
    @Test
    public void emptyTextIsRefused() {
        // The three cases are empty text, a view with no data uri, and a PDF share with no
        // EXTRA_STREAM.
        Intent[] shares = { new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, ""),
                new Intent(Intent.ACTION_VIEW), new Intent(Intent.ACTION_SEND).setType("application/pdf") };
        for (Intent empty : shares) {
            // Reset, so dialogMessage reads this case's dialog and not one left over from the case
            // before.
            ShadowAlertDialog.reset();
            IntentFilterActivity activity = share(empty).get();
            assertNull(nextStarted());
            assertEquals(app.getString(R.string.no_data_found), dialogMessage());
            tapDialogButton(AlertDialog.BUTTON_POSITIVE);
            // OK finishes the entry activity rather than leaving it open behind the dialog.
            assertTrue(activity.isFinishing());
        }
    }

    // Back from the print flow (resumed, or reached again by the summary's "done") the entry activity finishes.
    @Test
    public void reEntryFinishes() throws Exception {
        File file = File.createTempFile("doc", ".pdf");
        ActivityController<IntentFilterActivity> controller = share(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertNotNull(nextStarted());
        // Pausing and stopping stand for the print flow covering the entry activity, and that
        // alone does not finish it.
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
        // Coming back to the front is what finishes it.
        back(controller);
        assertTrue(controller.get().isFinishing());

        controller = share(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        // A new intent delivered while paused, as the summary's "done" would send it, finishes the
        // activity without a resume.
        controller.pause().newIntent(new Intent(app, IntentFilterActivity.class));
        assertTrue(controller.get().isFinishing());
    }

    // Job 26: a file sent from the Box app is cached and opened in print method selection.
    @Test
    public void boxFileIsCachedAndOpenedInPrintMethodSelection() throws Exception {
        sendFromBox(BoxOneCloudReceiver.ACTION_VIEW_FILE, "minutes.pdf", "application/pdf");

        Intent next = nextStarted();
        assertEquals(PrintMethodSelectionActivity.class.getName(), next.getComponent().getClassName());
        PrintContext ctx = next.getParcelableExtra(PrintContext.EXTRAS_KEY_PARCEL);
        assertEquals("minutes.pdf", ctx.getDocumentName());
        assertEquals("minutes", new String(Files.readAllBytes(new File(ctx.getDocumentPath()).toPath())));
        // The copy sits directly in the app's cache directory.
        assertEquals(app.getCacheDir(), new File(ctx.getDocumentPath()).getParentFile());
    }

    // A Box request without a file name, or with a type that says nothing, is refused with its error.
    @Test
    public void boxFileWithoutNameOrTypeIsRefused() {
        String error = app.getString(R.string.error_caching_file_from_box_app);
        // The file name extra is null here.
        sendFromBox(BoxOneCloudReceiver.ACTION_LAUNCH, null, "application/pdf");
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // Reset, so the second assert cannot pass on the toast from the first case.
        ShadowToast.reset();
        // A name with no extension, together with the generic octet-stream type, leaves nothing to
        // tell the file type.
        sendFromBox(BoxOneCloudReceiver.ACTION_EDIT_FILE, "minutes", "application/octet-stream");
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    // Job 27: the MDM app's config signs the user in by single sign-on; the waiting splash goes on to Home.
    @Test
    @Wrapped
    public void mdmConfigSignsInAndSplashProceeds() throws Exception {
        // The splash must already have sent its config request, which is then cleared, before any
        // config is sent.
        splashWaitingForConfig();
        Bundle config = new Bundle();
        config.putString("email", "ann@example.com");
        config.putString("mdmgroup", "acme-mobile");

        // Without the MDM's key the server refuses the sign-on: the MDM app is told, the splash waits.
        sendConfig(config);
        // The refusal comes back on the app's threads, so the test waits with peek, which leaves
        // the intent queued for the next line to take.
        Await.until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent told = shadowOf(app).getNextStartedService();
        // The error goes to the component named in the config's CONFIG_ERROR_INTENT.
        assertEquals(MDM, told.getComponent());
        assertTrue(told.hasExtra(AppConnectConfigService.ERROR_STRING));
        assertFalse(BreezyClient.getInstance().isAuthenticated());
        assertNull(nextStarted());

        // An MDM app that names no error service: the refusal still reaches the splash.
        Intent noErrorService = configIntent(config);
        // Without CONFIG_ERROR_INTENT the app has no service to tell, so only its own broadcast
        // remains.
        noErrorService.removeExtra(AppConnectConfigService.CONFIG_ERROR_INTENT);
        run(AppConnectConfigService.class, noErrorService);
        // getBroadcastIntents keeps every broadcast sent so far, so the first refusal's error
        // broadcast is the first of the two counted.
        Await.until(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "error".equals(i.getStringExtra("com.pelrinex.android.EXTRA_AUTH_RESPONSE"))).count() == 2);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(nextStarted());

        // The same bundle, now with the key, is sent as a third config.
        config.putString("mdmauthkey", "mdm-key-acme");
        sendConfig(config);
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(BreezyClient.getInstance().isAuthenticated());
        // The group is saved to the app's MDM config preferences file.
        assertEquals("acme-mobile", app.getSharedPreferences("mobile_iron_config_data", 0).getString("mdmgroup", null));
    }

    // No config, or one without a valid email: the splash shows the error and finishes.
    @Test
    @Wrapped
    public void mdmErrorsAreShownBySplash() throws Exception {
        Bundle badEmail = new Bundle();
        badEmail.putString("email", "not-an-email");
        // Each row holds the config bundle, where null means no config at all, and the message
        // resource the splash must show.
        Object[][] cases = { { null, R.string.mdm_auth_error_message }, { badEmail, R.string.mdm_email_error_message } };
        for (Object[] c : cases) {
            SplashActivity splash = splashWaitingForConfig();
            sendConfig((Bundle) c[0]);
            // The splash's waiting spinner is a ProgressDialog, which is also an AlertDialog, so
            // the wait skips it until the error alert appears.
            Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
            assertEquals(app.getString((Integer) c[1]), dialogMessage());
            tapDialogButton(AlertDialog.BUTTON_POSITIVE);
            assertTrue(splash.isFinishing());
            assertNull(nextStarted());
            // Reset, so the next case's wait does not stop on this case's alert.
            ShadowAlertDialog.reset();
        }
    }

    // Job 28: the data service's requests, each answered by a sticky broadcast: sign in (refused, then
    // accepted), printers, print a document and read it back, nearby locations, a public key.
    @Test
    public void dataServiceRequestsAndErrors() throws Exception {
        Bundle login = new Bundle();
        login.putString("email", "ann@example.com");
        login.putString("password", "wrong");
        // The wrong password comes back as a serialized exception in the answer, not as a failed
        // broadcast.
        Exception error = (Exception) askDataService(BreezyDataService.ACTION_AUTHENTICATE_USER, "test.AUTH", login)
                .getSerializableExtra(BreezyDataService.EXTRAS_RESPONSE_EXCEPTION);
        assertTrue(error instanceof BreezyApiException);
        login.putString("password", "secret1");
        // askDataService waits for each answer, so this sign-in has finished before the printers
        // are asked for.
        askDataService(BreezyDataService.ACTION_AUTHENTICATE_USER, "test.AUTH2", login);

        // The first printer in the stub server's list becomes the target of the print request.
        Printer printer = (Printer) askDataService(BreezyDataService.ACTION_GET_USER_PRINTERS, "test.PRINTERS", null)
                .getParcelableArrayExtra(BreezyDataService.EXTRAS_RESPONSE_PARCEL)[0];
        Intent answer = askDataService(BreezyDataService.ACTION_CREATE_DOCUMENT, "test.PRINT", printRequest(printer));
        assertFalse(answer.hasExtra(BreezyDataService.EXTRAS_RESPONSE_EXCEPTION));
        // The document is read back from the stub server rather than from the service's answer.
        assertEquals(101, api.server().getDocuments().get(0).getEndpointId());

        Bundle page = new Bundle();
        // Asks for the first page of recent documents, at most 10 of them.
        page.putInt("skip", 0);
        page.putInt("max", 10);
        Parcelable[] documents = askDataService(BreezyDataService.ACTION_GET_RECENT_DOCUMENTS, "test.DOCS", page)
                .getParcelableArrayExtra(BreezyDataService.EXTRAS_RESPONSE_PARCEL);
        assertEquals("page.pdf", ((RecentDocument) documents[0]).getFriendly_name());

        Bundle area = new Bundle();
        // The location values go into the bundle as strings.
        area.putString("latitude", "37.7837");
        area.putString("longitude", "-122.4079");
        area.putString("radius", "1000");
        Parcelable[] locations = askDataService(BreezyDataService.ACTION_GET_NEARBY_PRINT_LOCATIONS, "test.NEAR", area)
                .getParcelableArrayExtra(BreezyDataService.EXTRAS_RESPONSE_PARCEL);
        assertEquals("Market Street Print Shop", ((Location) locations[0]).getName());

        Bundle endpoint = new Bundle();
        // The endpoint goes in under PARAMS_ENDPOINT_ID, and the answer is a parcelable array
        // whose first item is the UploadSettings.
        endpoint.putInt(BreezyDataService.PARAMS_ENDPOINT_ID, 103);
        UploadSettings settings = (UploadSettings) askDataService(BreezyDataService.ACTION_GET_PUBLIC_KEY, "test.KEY", endpoint)
                .getParcelableArrayExtra(BreezyDataService.EXTRAS_RESPONSE_PARCEL)[0];
        assertNotNull(settings.getPublicKeyModulus());
    }

    // A request still pending when the next one comes in is not sent again with it: one document.
    @Test
    public void pendingRequestIsSentOnce() throws Exception {
        // The sign-in and the printer lookup go through the API client directly, so the service
        // receives only the two requests below.
        Await.logIn("ann@example.com", "secret1");
        Bundle print = printRequest(Await.result(BreezyClient.getInstance()::getUserPrinters)[0]);
        ServiceController<BreezyDataService> service = Robolectric.buildService(BreezyDataService.class).create();
        // The log wait inside the lock holds the server until the service has begun processing the
        // second request.
        synchronized (api.server()) { // the server answers nothing until both requests are in
            // Distinct start ids, 1 and 2, as the platform would give two commands to one running
            // service.
            service.withIntent(dataRequest(BreezyDataService.ACTION_CREATE_DOCUMENT, "test.PRINT", print)).startCommand(0, 1);
            service.withIntent(dataRequest(BreezyDataService.ACTION_GET_USER_PRINTERS, "test.PRINTERS", null)).startCommand(0, 2);
            Await.until(() -> ShadowLog.getLogsForTag("BreezyDataService").stream()
                    .anyMatch(log -> log.msg.equals("Processing received intent " + BreezyDataService.ACTION_GET_USER_PRINTERS)));
        }
        // Both sticky answers being present means both requests have finished.
        Await.until(() -> app.registerReceiver(null, new IntentFilter("test.PRINT")) != null
                && app.registerReceiver(null, new IntentFilter("test.PRINTERS")) != null);
        // The pause gives any repeated upload time to reach the server before the count is read.
        Thread.sleep(500);
        // Exactly one stored document shows the pending print was not sent again with the printers
        // request.
        assertEquals(1, api.server().getDocuments().size());
    }

    /**
     * Writes a small PDF to a temp file, and passes its path under "data" with a print context
     * that names the printer as its endpoint.
     */
    private static Bundle printRequest(Printer printer) throws Exception {
        File file = File.createTempFile("page", ".pdf");
        Files.write(file.toPath(), "%PDF-1.4 /Type /Page".getBytes());
        PrintContext ctx = new PrintContext();
        ctx.setDocumentName("page.pdf");
        ctx.setSelectedEndpoint(printer);
        Bundle print = new Bundle();
        print.putParcelable(PrintContext.EXTRAS_KEY_PARCEL, ctx);
        print.putString("data", file.getPath());
        return print;
    }

    /** The MDM app's service: it hands out the config, and takes the app's answers. */
    private static final ComponentName MDM = new ComponentName("com.example.mdm", "com.example.mdm.ConfigRequests");

    /** Starts the splash with an MDM app installed; after the delay the splash asks it for the config. */
    private SplashActivity splashWaitingForConfig() throws Exception {
        // Holds only in tests marked Wrapped, since the rule set the property before the
        // application was created here.
        assertTrue(BreezyApplication.getInstance().isWrapped());
        // With the service and its filter registered, ACTION_REQUEST_CONFIG resolves to the MDM
        // component, so the splash's request has a target.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(MDM);
        shadowOf(app.getPackageManager()).addIntentFilterForService(MDM, new IntentFilter(AppConnectConfigService.ACTION_REQUEST_CONFIG));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The request follows a delay, so the test polls until the splash's waiting spinner is
        // showing.
        Await.until(() -> ShadowProgressDialog.getLatestDialog() != null && ShadowProgressDialog.getLatestDialog().isShowing());
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(AppConnectConfigService.ACTION_REQUEST_CONFIG, request.getAction());
        assertEquals(app.getPackageName(), request.getStringExtra(AppConnectConfigService.PACKAGE_NAME));
        // Cleared, so later reads of started services see only the app's answers.
        shadowOf(app).clearStartedServices();
        return splash;
    }

    /**
     * The MDM app answers: it starts the app's config service (run by Robolectric's service controller),
     * naming its own service for an error.
     */
    private void sendConfig(Bundle config) {
        run(AppConnectConfigService.class, configIntent(config));
    }

    private Intent configIntent(Bundle config) {
        // The intent is limited to the app's package, and carries the MDM app's package name, the
        // config bundle (null in the no-config case) and an error intent addressed to the MDM
        // component.
        return new Intent(AppConnectConfigService.ACTION_HANDLE_CONFIG).setPackage(app.getPackageName())
                .putExtra(AppConnectConfigService.PACKAGE_NAME, "com.example.mdm").putExtra(AppConnectConfigService.CONFIG, config)
                .putExtra(AppConnectConfigService.CONFIG_ERROR_INTENT, new Intent().setComponent(MDM));
    }

    /** The app's own explicit request to its internal data service; returns the sticky answer. */
    private Intent askDataService(String action, String answerAction, Bundle data) {
        run(BreezyDataService.class, dataRequest(action, answerAction, data));
        IntentFilter filter = new IntentFilter(answerAction);
        // A null receiver makes registerReceiver return the current sticky broadcast for the
        // filter without registering anything, and null until the service has sent one.
        Await.until(() -> app.registerReceiver(null, filter) != null);
        // A second call reads the same sticky answer to return it.
        return app.registerReceiver(null, filter);
    }

    private Intent dataRequest(String action, String answerAction, Bundle data) {
        // The answer action travels with the request, so each test picks the sticky broadcast it
        // will wait for.
        return new Intent(app, BreezyDataService.class).setAction(action)
                .putExtra(BreezyDataService.EXTRAS_RESPONSE_ACTION_CODE, answerAction)
                .putExtra(BreezyDataService.EXTRAS_REQUEST_DATA, data);
    }

    private <T extends Service> void run(Class<T> type, Intent intent) {
        app.startService(intent);
        // startService only records the intent in the shadow; the service is then built from that
        // recorded intent, which also takes it off the queue, and run through create and
        // onStartCommand.
        Robolectric.buildService(type, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * The Box app's request with its file as the content uri. The platform resolves it to the app's
     * receiver; it is sent addressed to that receiver, since Robolectric registers manifest receivers
     * by their actions only and would match no request that carries a uri.
     */
    private void sendFromBox(String action, String name, String type) {
        // The registered stream's bytes are what the app must copy to its cache.
        Uri uri = Uri.parse("content://com.box.android.files/9/minutes");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("minutes".getBytes()));
        Intent request = new Intent(action, uri).putExtra(BoxOneCloudReceiver.EXTRA_FILE_NAME, name)
                .putExtra(BoxOneCloudReceiver.EXTRA_MIME_TYPE, type);
        // The request is resolved through the package manager with its uri; get(0) throws if no
        // receiver in the manifest matches.
        ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(request, 0).get(0).activityInfo;
        app.sendBroadcast(request.setClassName(receiver.packageName, receiver.name));
        // Idling the main looper runs the receiver and anything it posts before the caller's
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(ActivityController<IntentFilterActivity> controller) {
        // The full return path from a paused activity: pause, stop, restart, start and resume, in
        // that order.
        controller.pause().stop().restart().start().resume();
    }
}
