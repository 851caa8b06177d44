/*
 * Robolectric tests that inflate the app's layouts, or build its controls in a bare activity, and
 * then check what they render and how they respond. Each test drives one control through its
 * public calls and reads back visibility, text, animations, clipboard or fragment state. The
 * wrapperHost rule sets the wrapper system property before each test, so the one test marked
 * Wrapped sees a wrapped app. startX samples a translate animation at its first frame, which gives
 * the slide direction as the sign of a pixel offset.
 */
package com.pelrinex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Matrix;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelrinex.android.controls.BreezyEditText;
import com.pelrinex.android.controls.BreezyHeader;
import com.pelrinex.android.controls.BreezyWebView;
import com.pelrinex.android.controls.BusyDialog;
import com.pelrinex.android.controls.FixedViewFlipper;
import com.pelrinex.android.controls.LinearFragmentLayout;
import com.pelrinex.android.controls.SectionView;
import com.pelrinex.android.fragments.HeaderFragment;
import com.pelrinex.android.fragments.HelpFragment;
import com.pelrinex.api.models.PrintContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import roboguice.activity.RoboFragmentActivity;

/**
 * Jobs 29-30: PrinterSelectionActivity's header, and the shared controls and fragments used from
 * layouts and code as the app's screens use them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ControlsTest {

    /**
     * The rule runs around every test, so the wrapper property is already set when the lazily
     * created application first reads it, and it is cleared afterwards.
     */
    @Rule
    public TestRule host = EntryPointsTest.wrapperHost();

    private static Activity screen() {
        // A plain activity taken through its whole start-up gives a context with the app's
        // resources for inflating layouts and showing toasts and dialogs.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Job 29: the print context's document name is shown in the header fragment, in place of the logo.
    @Test
    public void printerSelectionShowsDocumentName() {
        PrintContext ctx = new PrintContext();
        ctx.setDocumentName("minutes.pdf");
        // The activity gets the print context only as a parcelable extra under EXTRAS_KEY_PARCEL.
        Intent intent = new Intent().putExtra(PrintContext.EXTRAS_KEY_PARCEL, ctx);
        PrinterSelectionActivity activity = Robolectric.buildActivity(PrinterSelectionActivity.class, intent).setup().get();

        BreezyHeader header = activity.findViewById(R.id.breezy_header);
        assertEquals("minutes.pdf", ((TextView) header.findViewById(R.id.headerTextView)).getText().toString());
        // INVISIBLE rather than GONE, so the logo keeps its space in the header while the text is
        // shown.
        assertEquals(View.INVISIBLE, header.findViewById(R.id.logoImageView).getVisibility());
    }

    // Job 30: a layout's header shows the logo until it gets text; a section takes its header attribute.
    @Test
    public void headerAndSectionFromLayout() {
        Activity activity = screen();
        View layout = LayoutInflater.from(activity).inflate(R.layout.print_options_activity_layout, null);
        BreezyHeader header = layout.findViewById(R.id.breezy_header);
        // An empty header counts as no text, so the logo stays visible.
        header.setHeader("");
        assertEquals(View.VISIBLE, header.findViewById(R.id.logoImageView).getVisibility());
        header.setHeader(R.string.app_name);
        assertEquals(View.INVISIBLE, header.findViewById(R.id.logoImageView).getVisibility());
        assertEquals(activity.getString(R.string.app_name), ((TextView) header.findViewById(R.id.headerTextView)).getText().toString());

        // The section is found as the parent of the print_color view, so this relies on that view
        // sitting directly inside the section.
        SectionView section = (SectionView) layout.findViewById(R.id.print_color).getParent();
        assertEquals(activity.getString(R.string.print_options_section), ((TextView) section.findViewById(R.id.txtHeader)).getText().toString());
    }

    // Wrapped by the MDM app: copy and cut leave the clipboard alone and say why; no context menu.
    @Test
    @EntryPointsTest.Wrapped
    public void copyBlockedWhenWrapped() {
        Activity activity = screen();
        BreezyEditText field = LayoutInflater.from(activity).inflate(R.layout.send_fax_fragment_layout, null).findViewById(R.id.faxNumberTextField);
        field.setText("5551234567");
        // With the whole text selected, copy and cut would act on all of it; a true return only
        // means the menu item was handled.
        field.selectAll();
        assertTrue(field.onTextContextMenuItem(android.R.id.copy));
        assertTrue(field.onTextContextMenuItem(android.R.id.cut));
        assertEquals(activity.getString(R.string.copy_protection_message), ShadowToast.getTextOfLatestToast());
        // An empty clipboard together with the unchanged text shows that neither copy nor cut took
        // effect.
        assertFalse(activity.getSystemService(ClipboardManager.class).hasPrimaryClip());
        assertEquals("5551234567", field.getText().toString());

        BreezyWebView web = (BreezyWebView) LayoutInflater.from(activity).inflate(R.layout.webview_fragment_layout, null);
        // A one-element array lets the lambda record a call, since a lambda cannot assign a local
        // variable.
        boolean[] menuCreated = { false };
        web.setOnCreateContextMenuListener((menu, view, info) -> menuCreated[0] = true);
        // The call reports the menu as handled, yet the listener that would build it never runs.
        assertTrue(web.showContextMenu());
        assertFalse(menuCreated[0]);
    }

    // The busy dialog spins from show until dismiss, and back cannot close it.
    @Test
    public void busyDialogSpinsUntilDismissed() {
        BusyDialog busy = new BusyDialog(screen());
        // The indicator is looked up before show, so the same view is checked while showing and
        // after dismiss.
        View spinner = busy.findViewById(R.id.busyIndicatorImage);
        busy.show();
        assertTrue(busy.isShowing());
        // A repeat count of INFINITE keeps the spinner turning for as long as the dialog shows.
        assertEquals(Animation.INFINITE, spinner.getAnimation().getRepeatCount());
        busy.onBackPressed();
        assertTrue(busy.isShowing());
        busy.dismiss();
        assertFalse(busy.isShowing());
        // A null animation after dismiss means the animation was cleared from the view, not only
        // left behind while hidden.
        assertNull(spinner.getAnimation());
    }

    // The flipper slides toward the shown child: a later child comes in from the right, an earlier from the left.
    @Test
    public void flipperAnimatesTowardShownChild() {
        Activity activity = screen();
        FixedViewFlipper flipper = new FixedViewFlipper(activity);
        View first = new View(activity);
        View second = new View(activity);
        View third = new View(activity);
        flipper.addView(first);
        flipper.addView(second);
        flipper.addView(third);

        // Going from child 0 to child 2 is forward, so the in animation starts right of its end
        // and startX is positive.
        flipper.showView(third);
        assertEquals(2, flipper.getDisplayedChild());
        assertTrue(startX(flipper.getInAnimation()) > 0);
        // Going from child 2 back to child 0, the in animation starts left of its end, so startX
        // is negative.
        flipper.showView(first);
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(startX(flipper.getInAnimation()) < 0);
        // Passing false switches animation off, so the flipper is left with no in animation at
        // all.
        flipper.showView(second, false);
        assertEquals(1, flipper.getDisplayedChild());
        assertNull(flipper.getInAnimation());
    }

    // The fragment layout keeps a back stack: back shows the previous fragment again. The help fragment loads help_url.
    @Test
    public void fragmentLayoutBackStack() {
        RoboFragmentActivity activity = Robolectric.buildActivity(RoboFragmentActivity.class).setup().get();
        LinearFragmentLayout layout = new LinearFragmentLayout(activity);
        // The layout needs an id, since a view without one cannot serve as a fragment container.
        layout.setId(View.generateViewId());
        activity.setContentView(layout);
        FragmentManager manager = activity.getSupportFragmentManager();
        layout.setFragmentManager(manager);
        HeaderFragment header = new HeaderFragment();
        HelpFragment help = new HelpFragment();

        layout.showFragment(header);
        // Commits are asynchronous, so pending transactions are run now to let the asserts see
        // their result.
        manager.executePendingTransactions();
        layout.showFragment(help);
        manager.executePendingTransactions();
        assertSame(help, layout.getCurrentFragment());
        // The earlier fragment is removed from the manager, not just hidden behind the new one.
        assertFalse(header.isAdded());
        assertSame(layout, help.getView().getParent());
        // The help fragment's web view has been asked to load the help_url string resource.
        assertEquals(activity.getString(R.string.help_url), shadowOf((WebView) help.getView().findViewById(R.id.web_view)).getLastLoadedUrl());

        layout.back();
        manager.executePendingTransactions();
        assertSame(header, layout.getCurrentFragment());
        assertFalse(help.isAdded());
        assertSame(layout, header.getView().getParent());
        // A single child after back shows that the help fragment's view was removed and not left
        // stacked under the header's.
        assertEquals(1, layout.getChildCount());
    }

    /** Where a translate animation starts, in pixels from its end (parent 100 px wide). */
    private static float startX(Animation animation) {
        // A 10 x 10 view in a 100 x 100 parent resolves any relative values, so an animation
        // starting one parent width to the right would return 100 and one to the left would return
        // -100.
        animation.initialize(10, 10, 100, 100);
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        // Time 0 equals the start time, so this is the animation's first frame.
        animation.getTransformation(0, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        // MTRANS_X is the matrix's horizontal translation, the offset of the view from its end
        // position.
        return values[Matrix.MTRANS_X];
    }
}
