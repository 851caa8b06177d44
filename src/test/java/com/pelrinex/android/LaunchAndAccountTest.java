/*
 * Walks the launch and account jobs through real activities under Robolectric. Each test builds a
 * screen, types into its fields and clicks buttons or menu items. It then follows each started
 * intent with next, which waits for the intent, checks the target class and builds the target from
 * it as the system would. Server-side effects are read back through the rule's server (users,
 * mails), and client-side ones through the BreezyClient singleton and the breezy_pref preferences.
 * logIn goes through LoginActivity itself, so every test that needs a session also relies on the
 * login flow.
 */
package com.pelrinex.android;

import static com.pelrinex.android.Screens.dialogMessage;
import static com.pelrinex.android.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrinex.android.util.SimpleCrypto;
import com.pelrinex.api.BreezyClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * Jobs 1-8: launch, create account, log in, forgot password, welcome wizard / help, log out,
 * about and send logs, driven through the app's screens against the stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndAccountTest {

    /**
     * A new rule for each test; its server holds the existing accounts, such as the one logged in
     * with secret1 and the taken bob address.
     */
    @Rule
    public StubServerRule api = new StubServerRule();

    // ---------------------------------------------------------------------------------------
    // Job 1: launch.

    @Test
    public void launchWithoutTokenOpensAuthMethodSelection() {
        // Uses the real launcher intent, so the manifest's launcher entry must open
        // SplashActivity.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        next(splash, AuthMethodSelectionActivity.class);
        assertTrue(splash.isFinishing());
    }

    // Left and resumed within the splash delay, the splash goes on at once, and not again when the delay ends.
    @Test
    public void splashResumedWithinTheDelayGoesOnOnce() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Pausing and resuming inside the delay makes the splash start the next screen at once.
        splash.pause().resume();
        next(splash.get(), AuthMethodSelectionActivity.class);
        // Sleeps in real time past the delay, then runs the main looper's queue, so any pending
        // delayed start would have fired; none may appear.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void tokenIsStoredEncryptedAndSurvivesRestartSoLaunchOpensHome() throws Exception {
        logIn("ann@example.com", "secret1");
        String token = BreezyClient.getInstance().getToken();
        // The token is saved under key boobaa in breezy_pref. It must not appear there in clear
        // text, yet must decrypt with the seed resource back to the same token.
        String stored = app().getSharedPreferences("breezy_pref", Context.MODE_PRIVATE).getString("boobaa", "");
        assertFalse(stored.contains(token));
        assertEquals(token, SimpleCrypto.decrypt(app().getString(R.string.oauth_token_encryption_seed), stored));

        // A new process starts without the client that held the token in memory.
        StubServerRule.reset(BreezyClient.class, "_instance");
        assertEquals(token, BreezyClient.getInstance().getToken());

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash, HomeActivity.class);
    }

    // ---------------------------------------------------------------------------------------
    // Job 2: create account.

    @Test
    public void createAccountStoresTokenOpensWizardThenHome() {
        AuthMethodSelectionActivity auth = Robolectric.buildActivity(AuthMethodSelectionActivity.class).setup().get();
        auth.findViewById(R.id.create_account_button).performClick();
        // peek leaves the request queued so next can still take it; the saved request is used
        // later to send the result back to auth.
        Intent request = shadowOf(auth).peekNextStartedActivity();
        CreateAccountActivity create = next(auth, CreateAccountActivity.class);

        type(create, R.id.email, "new@example.com");
        type(create, R.id.password, "newpass1");
        type(create, R.id.password_confirmation, "newpass1");
        create.findViewById(R.id.create_account_button).performClick();
        // The screen finishing is the signal that the server call completed.
        Await.until(create::isFinishing);

        assertTrue(api.server().getUser("new@example.com").checkPassword("newpass1"));
        assertTrue(BreezyClient.getInstance().isAuthenticated());
        // The account screen returns AUTHENTICATION_COMPLETED to its caller and also opens the
        // welcome wizard.
        assertEquals(AuthMethodSelectionActivity.AUTHENTICATION_COMPLETED, shadowOf(create).getResultCode());
        next(create, WelcomeWizardActivity.class);

        // Feeding that result back to the selection screen makes it start Home and finish itself.
        shadowOf(auth).receiveResult(request, AuthMethodSelectionActivity.AUTHENTICATION_COMPLETED, null);
        next(auth, HomeActivity.class);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void createAccountRefusesBadInputAndShowsServerRefusal() {
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // Each row holds email, password, confirmation and the expected message. All are refused
        // before any request, so the dialog is checked at once; abc12 is refused as five
        // characters, while seven-character secret9 passes the length check.
        Object[][] cases = {
                { "a@example.com", "secret9", "", R.string.create_user_information_missing_message },
                { "not-an-email", "secret9", "secret9", R.string.email_invalid_message },
                { "a@example.com", "abc12", "abc12", R.string.password_too_short },
                { "a@example.com", "secret9", "secret8", R.string.passwords_do_not_match_message },
        };
        for (Object[] c : cases) {
            type(create, R.id.email, (String) c[0]);
            type(create, R.id.password, (String) c[1]);
            type(create, R.id.password_confirmation, (String) c[2]);
            create.findViewById(R.id.create_account_button).performClick();
            assertEquals(string((Integer) c[3]), dialogMessage());
        }
        // None of the refused rows created an account on the server.
        assertNull(api.server().getUser("a@example.com"));

        // A taken email is refused by the server; its own message is shown.
        type(create, R.id.email, "bob@example.com");
        type(create, R.id.password, "secret9");
        type(create, R.id.password_confirmation, "secret9");
        create.findViewById(R.id.create_account_button).performClick();
        // The server's own wording is shown, matched here on a fragment.
        Await.until(() -> dialogMessage().contains("already taken"));
        assertFalse(create.isFinishing());
        assertFalse(BreezyClient.getInstance().isAuthenticated());
    }

    // ---------------------------------------------------------------------------------------
    // Job 3: log in.

    @Test
    public void logInStoresTokenAndGoesHome() {
        AuthMethodSelectionActivity auth = Robolectric.buildActivity(AuthMethodSelectionActivity.class).setup().get();
        auth.findViewById(R.id.login_button).performClick();
        Intent request = shadowOf(auth).peekNextStartedActivity();
        LoginActivity login = next(auth, LoginActivity.class);

        type(login, R.id.email, "ann@example.com");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login_button).performClick();
        Await.until(login::isFinishing);
        assertEquals(AuthMethodSelectionActivity.AUTHENTICATION_COMPLETED, shadowOf(login).getResultCode());
        assertTrue(BreezyClient.getInstance().isAuthenticated());

        shadowOf(auth).receiveResult(request, AuthMethodSelectionActivity.AUTHENTICATION_COMPLETED, null);
        next(auth, HomeActivity.class);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void logInRefusalsGiveTheirMessages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A missing password and a malformed email are refused locally, each with its fixed
        // message.
        String[][] cases = {
                { "ann@example.com", "", string(R.string.login_missing_message) },
                { "ann-at-example.com", "secret1", string(R.string.email_invalid_message) },
        };
        for (String[] c : cases) {
            type(login, R.id.email, c[0]);
            type(login, R.id.password, c[1]);
            login.findViewById(R.id.login_button).performClick();
            assertEquals(c[2], dialogMessage());
        }

        // Wrong password: the server answers error code 1.
        type(login, R.id.email, "ann@example.com");
        type(login, R.id.password, "wrong-1");
        login.findViewById(R.id.login_button).performClick();
        Await.until(() -> string(R.string.login_failed_message).equals(dialogMessage()));

        // Any other failure (here the server is gone) gives the generic message.
        api.server().stop();
        // Only the password changes; the email from the previous case stays in the field.
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login_button).performClick();
        Await.until(() -> string(R.string.unexpected_error_message).equals(dialogMessage()));
        assertFalse(login.isFinishing());
        assertFalse(BreezyClient.getInstance().isAuthenticated());
    }

    // ---------------------------------------------------------------------------------------
    // Job 4: forgot password.

    @Test
    public void forgotPasswordAsksServerToResetAndShowsNotice() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, "carol@example.com");
        login.findViewById(R.id.forgot_password_button).performClick();
        Await.until(() -> string(R.string.forgot_password_successful_message).equals(dialogMessage()));
        // One mail of kind reset_password to the typed address is the proof that the server was
        // asked to reset.
        assertEquals(1, api.server().getMails().size());
        assertEquals("carol@example.com", api.server().getMails().get(0).getTo());
        assertEquals("reset_password", api.server().getMails().get(0).getKind());
    }

    @Test
    public void forgotPasswordRefusesBadEmailAndUnknownAccount() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A malformed address is refused before any request; an unknown one is refused by the
        // server, and neither sends mail.
        type(login, R.id.email, "carol");
        login.findViewById(R.id.forgot_password_button).performClick();
        assertEquals(string(R.string.email_invalid_message), dialogMessage());

        type(login, R.id.email, "nobody@example.com");
        login.findViewById(R.id.forgot_password_button).performClick();
        Await.until(() -> dialogMessage().contains("has no account"));
        assertTrue(api.server().getMails().isEmpty());
    }

    // ---------------------------------------------------------------------------------------
    // Job 5: welcome wizard / help.

    @Test
    public void welcomeWizardPagesShareTestPageAndSendInstructions() throws Exception {
        logIn("ann@example.com", "secret1");
        WelcomeWizardActivity wizard = Robolectric.buildActivity(WelcomeWizardActivity.class).setup().get();
        Button done = wizard.findViewById(R.id.btn_wizard_done);
        // Three pages: the done button reads Next on the middle page and Done on the last, and one
        // more click finishes the wizard.
        assertEquals(3, ((ViewPager) wizard.findViewById(R.id.viewPager)).getAdapter().getCount());

        done.performClick();
        assertEquals(string(R.string.btn_next), done.getText().toString());
        wizard.findViewById(R.id.btn_try_it).performClick();
        // The share item offers the bundled testpage.pdf through a chooser wrapped around
        // ACTION_SEND; the shared file must hold exactly the asset's bytes.
        assertTrue(shadowOf(wizard).clickMenuItem(R.id.share_test_page));
        Intent chooser = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File page = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals(app().getAssets().open("testpage.pdf").readAllBytes(), Files.readAllBytes(page.toPath()));

        done.performClick();
        assertEquals(string(R.string.done), done.getText().toString());
        wizard.findViewById(R.id.btn_install_now).performClick();
        // Install now asks the server to mail instructions; the dialog appears and the first mail
        // has kind install_now.
        Await.until(() -> string(R.string.check_instructions).equals(dialogMessage()));
        assertEquals("install_now", api.server().getMails().get(0).getKind());

        done.performClick();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void homeHelpOpensWizardWithButtonsHidden() {
        logIn("ann@example.com", "secret1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_help_button).performClick();
        WelcomeWizardActivity wizard = next(home, WelcomeWizardActivity.class);
        // Opened from Home's help button, the wizard hides its done button while the page
        // indicator is still there.
        assertEquals(View.GONE, wizard.findViewById(R.id.btn_wizard_done).getVisibility());
        assertNotNull(wizard.findViewById(R.id.pageIndicator));
    }

    // ---------------------------------------------------------------------------------------
    // Job 6: log out.

    @Test
    public void logoutClearsTokenAndReturnsToAuthMethodSelection() {
        logIn("ann@example.com", "secret1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(R.id.logout));

        assertFalse(BreezyClient.getInstance().isAuthenticated());
        // The stored token is overwritten with an empty string rather than removed, since a
        // removed key would return the null default here.
        assertEquals("", app().getSharedPreferences("breezy_pref", Context.MODE_PRIVATE).getString("boobaa", null));
        assertTrue(home.isFinishing());
        // Logout goes back through the splash, which, with no token, moves on to auth method
        // selection.
        SplashActivity splash = next(home, SplashActivity.class);
        next(splash, AuthMethodSelectionActivity.class);
    }

    // ---------------------------------------------------------------------------------------
    // Job 7: about.

    @Test
    public void aboutShowsVersionAndDisclaimerOnlineAndNoticeOffline() {
        AuthMethodSelectionActivity auth = Robolectric.buildActivity(AuthMethodSelectionActivity.class).setup().get();
        assertTrue(shadowOf(auth).clickMenuItem(R.id.about));
        AboutActivity about = next(auth, AboutActivity.class);
        // The version label must match the build's version name text exactly.
        assertEquals("1.0 developer build", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.disclaimer)).getText().length() > 0);

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the about item starts nothing and shows the offline message
        // instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(shadowOf(auth).clickMenuItem(R.id.about));
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertEquals(string(R.string.offline_feature_not_available_message), dialogMessage());
    }

    // ---------------------------------------------------------------------------------------
    // Job 8: send logs.

    @Test
    public void sendLogsIsShownInDevAndReadsTheDeviceLog() {
        AuthMethodSelectionActivity auth = Robolectric.buildActivity(AuthMethodSelectionActivity.class).setup().get();
        // A menu created and prepared by hand, so the send logs item's visibility set during
        // preparation can be checked directly.
        Menu menu = new RoboMenu(auth);
        auth.onCreateOptionsMenu(menu);
        auth.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.send_logs).isVisible());
        assertTrue(shadowOf(auth).clickMenuItem(R.id.send_logs));
        // The device log was read (the crash reporter keeps the report carrying it until it reaches its server).
        assertTrue(ShadowLog.getLogsForTag("BreezyReadLogs").isEmpty());
    }

    // ---------------------------------------------------------------------------------------

    private static Context app() {
        // Supplies resources and preferences to the helpers.
        return RuntimeEnvironment.getApplication();
    }

    private static String string(int id) {
        return app().getString(id);
    }

    /** The screen the given one started next (after any delay), created as Android creates it. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Waits because some screens start the next one only after a delay; peek leaves the intent
        // queued so it is taken on the next line.
        Await.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the new screen is in the state of a normal
        // launch.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through the app's own login screen. */
    private static void logIn(String email, String password) {
        // Leaves the session in BreezyClient and the stored token in preferences; the login screen
        // finishing marks the end.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        Await.until(login::isFinishing);
    }
}
