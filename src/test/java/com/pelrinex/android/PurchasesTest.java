/*
 * Exercises buying credits, upgrading the plan and restoring purchases through IabHelper's test
 * hooks, and checks the account on StubApiServer. The helper's recorded purchases are cleared
 * before and after every test, so a payment set with `pay` lasts only for one test. `pay` marks a
 * product as paid for the next purchase flow, and `buy` clicks the purchase button. `idle` drains
 * the main looper so store answers, server calls and dialogs have all run before the assertions.
 * `owned` queries the helper's inventory, which shows whether a purchase was consumed.
 */
package com.pelrinex.android;

import static com.pelrinex.android.Screens.dialogMessage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelrinex.android.billing.util.IabHelper;
import com.pelrinex.android.billing.util.Purchase;
import com.pelrinex.android.util.UserSettings;
import com.pelrinex.api.BreezyClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 22-24: buy credits, upgrade plan, restore purchases (billing stand-in, stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    @Rule
    public StubServerRule api = new StubServerRule();

    @Before
    public void logIn() {
        IabHelper.clearPurchasesForTesting();
        // The client's own test executor: server calls run in call order, their answers are posted to
        // the main looper, so the wrapper's goods are in before the screen's.
        BreezyClient.getInstance().setTestThreadExecutor();
        Await.logIn("ann@example.com", "secret1");
        // Fails early if the login did not leave the client authenticated.
        assertTrue(BreezyClient.getInstance().isAuthenticated());
    }

    @After
    public void forgetPurchases() {
        IabHelper.clearPurchasesForTesting();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pay(String sku, String order) throws Exception {
        // Builds the purchase JSON by plain concatenation, so `sku` and `order` must not contain
        // quotes or backslashes.
        IabHelper.setPaidPurchaseForTesting(new Purchase("{\"productId\":\"" + sku + "\",\"orderId\":\"" + order + "\"}"));
    }

    private static RadioGroup options(PurchaseActivity activity) {
        // The purchase options are the group that is the layout's first child.
        return (RadioGroup) ((LinearLayout) activity.findViewById(R.id.view_purchase_credits_layout)).getChildAt(0);
    }

    private static void buy(PurchaseActivity activity) {
        Button buy = (Button) activity.findViewById(R.id.btn_purchase);
        // `checkedPerformClick` throws unless the button is shown and enabled, so a disabled
        // button fails the test here.
        shadowOf(buy).checkedPerformClick();
    }

    private static boolean owned(String sku) {
        // A one-element array lets the lambda hand back its result. If the callback never runs,
        // the method returns false.
        final boolean[] owned = new boolean[1];
        new IabHelper(RuntimeEnvironment.getApplication(), null).queryInventoryAsync(false, (result, inv) -> owned[0] = inv.hasPurchase(sku));
        // Lets a callback that was posted to the main looper run before the flag is read.
        idle();
        return owned[0];
    }

    private static boolean unconsumedFlag() {
        // The method name is used as spelled.
        return UserSettings.getInstance(RuntimeEnvironment.getApplication()).hasUncnosumedProducts();
    }

    /** Job 22: goods as radio buttons (last checked), buy, paid in the store -> server credits, consumed, notice. */
    @Test
    public void buyCredits() throws Exception {
        PurchaseCreditsActivity activity = Robolectric.buildActivity(PurchaseCreditsActivity.class).setup().get();
        idle();
        RadioGroup group = options(activity);
        // The last option is the second child from the end of the group.
        RadioButton last = (RadioButton) group.getChildAt(group.getChildCount() - 2);
        assertEquals("  100 page credits - $6.99", last.getText().toString());
        assertEquals(last.getId(), group.getCheckedRadioButtonId());

        pay("credits_100", "order-22");
        buy(activity);
        idle();

        // 20 credits plus the 100 bought gives 120, and the product was consumed afterwards.
        assertEquals(120, api.server().getUser("ann@example.com").getPageCredits());
        assertFalse(owned("credits_100"));
        assertFalse(unconsumedFlag());
        assertEquals(activity.getString(R.string.purchase_success_format, "100 page credits"), dialogMessage());
    }

    /** Unpaid -> purchase error, no credits; item already owned (response 7) -> the flag and its message. */
    @Test
    public void unpaidAndAlreadyOwnedPurchases() throws Exception {
        PurchaseCreditsActivity activity = Robolectric.buildActivity(PurchaseCreditsActivity.class).setup().get();
        idle();

        // Nothing was paid, so the buy fails and the balance stays at 20.
        buy(activity);
        idle();
        assertEquals(activity.getString(R.string.purchase_error_message), dialogMessage());
        assertEquals(20, api.server().getUser("ann@example.com").getPageCredits());
        assertFalse(unconsumedFlag());

        // Bought earlier elsewhere (another install) and not consumed: the store still owns it.
        pay("credits_100", "order-elsewhere");
        // Running a purchase flow on a separate helper leaves `credits_100` owned but unconsumed,
        // so the next buy is refused as already owned.
        new IabHelper(activity, null).launchPurchaseFlow(activity, "credits_100", 1, (result, info) -> { });
        idle();

        buy(activity);
        idle();
        assertEquals(activity.getString(R.string.purchase_already_owned), dialogMessage());
        assertTrue(unconsumedFlag());
        assertEquals(20, api.server().getUser("ann@example.com").getPageCredits());
    }

    /** Job 23: My account's plan row -> plans above tier 1 only, buy; unpaid -> error; paid -> the plan changes on the server. */
    @Test
    public void upgradePlan() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.getLocalActivityManager().getCurrentActivity().findViewById(R.id.payment_plan).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, next).setup().get();
        idle();
        RadioGroup group = options(activity);
        // Four children, with the plans at indices 0 and 2.
        assertEquals(4, group.getChildCount());
        assertEquals(" Plus - $4.99", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertEquals(" Business - $9.99", ((RadioButton) group.getChildAt(2)).getText().toString());

        buy(activity);
        idle();
        assertEquals(activity.getString(R.string.purchase_error_message), dialogMessage());
        // The plan stays at id 1 after the unpaid attempt; the paid Business purchase below moves
        // it to 3.
        assertEquals(1, api.server().getUser("ann@example.com").getPaymentPlanId());

        pay("plan_business_monthly", "order-23");
        buy(activity);
        idle();

        assertEquals(3, api.server().getUser("ann@example.com").getPaymentPlanId());
        assertFalse(owned("plan_business_monthly"));
        assertEquals(activity.getString(R.string.purchase_plan_success), dialogMessage());
    }

    /** Job 24: an owned purchase is restored after setup: sent to the server, then consumed. */
    @Test
    public void restorePurchases() throws Exception {
        // The purchase is paid before the screen exists, so setup finds it owned and restores it:
        // 20 plus 10 gives 30.
        pay("credits_10", "order-24");
        PurchaseCreditsActivity activity = Robolectric.buildActivity(PurchaseCreditsActivity.class).setup().get();
        idle();

        assertEquals(30, api.server().getUser("ann@example.com").getPageCredits());
        assertFalse(owned("credits_10"));
        assertEquals(activity.getString(R.string.purchase_success_format, "10 page credits"), dialogMessage());
    }

    /** Job 24: billing unavailable on the device -> the notice, and "not available" in place of the goods. */
    @Test
    public void billingUnavailableShowsNotice() {
        IabHelper.setBillingUnavailableForTesting();
        PurchaseCreditsActivity activity = Robolectric.buildActivity(PurchaseCreditsActivity.class).setup().get();
        idle();
        assertEquals(activity.getString(R.string.generic_billing_unsupported), dialogMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.billing_not_available_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.purchasableContainer).getVisibility());
    }

    /** The goods and the checked option come back from saved state that went through a parcel. */
    @Test
    public void purchasablesAndCheckedOptionSurviveSavedState() {
        ActivityController<PurchaseCreditsActivity> first = Robolectric.buildActivity(PurchaseCreditsActivity.class).setup();
        idle();
        RadioGroup group = options(first.get());
        group.check(group.getChildAt(0).getId());
        Bundle saved = new Bundle();
        // The state is saved after pause and stop.
        first.pause().stop().saveInstanceState(saved);

        Parcel parcel = Parcel.obtain();
        // The parcel round trip means only values that survive parcelling reach the second screen.
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        // The test's class loader is passed to `readBundle` for reading the bundle back.
        Bundle restored = parcel.readBundle(PurchasesTest.class.getClassLoader());
        parcel.recycle();

        PurchaseCreditsActivity second = Robolectric.buildActivity(PurchaseCreditsActivity.class).setup(restored).get();
        idle();
        group = options(second);
        // All six children come back, with the first option still checked and the buy button
        // enabled.
        assertEquals(6, group.getChildCount());
        RadioButton firstOption = (RadioButton) group.getChildAt(0);
        assertEquals("  10 page credits - $0.99", firstOption.getText().toString());
        assertEquals(firstOption.getId(), group.getCheckedRadioButtonId());
        assertTrue(second.findViewById(R.id.btn_purchase).isEnabled());
    }
}
