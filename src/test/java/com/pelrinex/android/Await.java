/*
 * Turns the app's callback-style API calls into blocking calls a Robolectric test can read, by
 * draining the main looper until a condition holds. `until` is the loop the others share. `result`
 * stores either the value or the error in one reference and waits until it is set. `done` adapts a
 * no-result callback onto `result`, and `logIn` builds on `done`. Every wait polls every 20 ms on
 * the test thread and fails the test with an AssertionError on an API error or after the 10-second
 * limit.
 */
package com.pelrinex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.VoidOperationCallback;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test helper: the app answers from its own threads and posts back to the main looper; this runs the
 * main looper until the condition holds (10 s at most).
 */
public final class Await {
    private Await() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every message already posted to the main looper, so callbacks sent from the
            // app's threads run here, on the test thread, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that turns true on the last pass still
            // returns normally.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of looping on.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a call of the app's API client and returns its result; an error fails the test. */
    public static <T> T result(Consumer<OperationCallback<T>> request) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        request.accept(new OperationCallback<T>() {
            @Override
            protected void onCompleted(T result) {
                // The result is wrapped in a one-element array, so a null result still makes the
                // reference non-null and ends the wait.
                outcome.set(new Object[] { result });
            }

            @Override
            protected void onError(Exception error) {
                outcome.set(error);
            }
        });
        until(() -> outcome.get() != null);
        // Only onError stores an Exception; a stored result is always inside an Object[], so it
        // never matches here.
        if (outcome.get() instanceof Exception) {
            throw new AssertionError((Exception) outcome.get());
        }
        @SuppressWarnings("unchecked")
        T result = (T) ((Object[]) outcome.get())[0];
        return result;
    }

    /** Runs a call of the app's API client that answers with no result; an error fails the test. */
    public static void done(Consumer<VoidOperationCallback> request) {
        result(cb -> request.accept(new VoidOperationCallback() {
            @Override
            public void onCompleted() {
                // A no-result completion is passed on as null, which the array wrapper in result
                // still counts as done.
                cb.notifyCompleted(null);
            }

            @Override
            public void onError(Exception error) {
                cb.notifyError(error);
            }
        }));
    }

    /** Logs the user in through the app's API client (not its screens). */
    public static void logIn(String email, String password) {
        done(cb -> BreezyClient.getInstance().authenticateUser(email, password, cb));
    }
}
