/*
 * Static helpers that let Robolectric tests read and act on the app's UI. They read the message of
 * the latest alert dialog, press one of its buttons, and fill a text field. tapDialogButton needs
 * a dialog with that button to have been shown; otherwise it fails with a NullPointerException.
 */
package com.pelrinex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: what the user reads and does on the app's screens and dialogs. */
public final class Screens {
    private Screens() {
    }

    /** The latest alert dialog's message; "" while none has been shown. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a dialog with no message into the text "null", not "".
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps a button of the latest alert dialog; the dialog hands the click on through the main looper. */
    public static void tapDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Without this idle, the listener that the click posted to the main looper would not yet
        // have run when the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the screen's text field with this id. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
