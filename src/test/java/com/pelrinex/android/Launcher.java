/*
 * Starts the app once under Robolectric and prints where it ends up. `main` runs the single
 * `launch` test through JUnitCore. `launch` starts StubApiServer and starts the package's launch
 * activity. It waits until that activity has queued another activity, starts that one as well and
 * drains the main looper. It then prints the visible, non-empty texts of the screen reached, depth
 * first. The server is stopped in `finally` even when a step throws.
 */
package com.pelrinex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrinex.stubs.api.StubApiServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this host (not part of the test suite): Robolectric creates BreezyApplication,
 * the launcher activity of the manifest is started the way Android starts it, against the stand-in
 * API server, and after the splash delay the screen the app reached is printed with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 0 only when the run passed and ran at least one test, so a run of zero tests
        // also exits with 1.
        System.exit(result.wasSuccessful() && result.getRunCount() > 0 ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server takes its address from the app's `api_base_url` string resource.
        StubApiServer server = StubApiServer.start(app.getString(R.string.api_base_url));
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = start(launch);
            System.out.println("Started " + splash.getClass().getSimpleName());
            // `peekNextStartedActivity` leaves the intent in the queue, so
            // `getNextStartedActivity` on the next line can take that same intent.
            Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent next = shadowOf(app).getNextStartedActivity();
            Activity screen = start(next);
            // Runs the tasks posted to the main looper during setup, so the texts printed include
            // what those tasks changed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Reached " + screen.getClass().getSimpleName() + ":");
            printTexts(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component, and a null component throws here. `asSubclass` throws
        // ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // `isShown` is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped entirely.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
