package com.zaldenex.filemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.dialog.PromoCodeDialog;
import com.socialnmobile.commons.inapppurchase.billing.helper.BillingHelper;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The premium screen against the stand-ins: Play billing answers as for an account that bought
 * nothing, and the licence server refuses every request (server down).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    private PaymentActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingHelper.getServiceIntent(),
                new ComponentName("com.android.vending", "billing"), new Binder());
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        TestSupportFragments.idle();
        return activity;
    }

    private static boolean shows(Activity activity, int resId) {
        return TestSupportFragments.texts(activity.getWindow().getDecorView()).contains(activity.getString(resId));
    }

    @Test
    public void anUnpaidAccountIsOfferedPremiumAndTheRefusingServerIsReported() {
        final PaymentActivity activity = launch();
        assertEquals(activity.getString(R.string.upgrade_to_premium), activity.getTitle());
        assertTrue(TestSupportFragments.waitFor(() -> shows(activity, R.string.error_payment_server_down)));
        // No product, no price: nothing can be bought.
        assertEquals(View.GONE, activity.findViewById(R.id.payment_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aPromoCodeGoesToTheLicenceServerWhichRefusesIt() {
        final PaymentActivity activity = launch();
        assertTrue(TestSupportFragments.waitFor(() -> shows(activity, R.string.error_payment_server_down)));
        // That first message goes after its time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertFalse(shows(activity, R.string.error_payment_server_down));
        // The promo code button sits in the panel that shows once a product has loaded, which
        // the refusing server never lets happen; the screen's own opener of the dialog is used.
        activity.openPromoCodeDialog();
        TestSupportFragments.idle();
        PromoCodeDialog dialog = (PromoCodeDialog) activity.getSupportFragmentManager().findFragmentByTag("promo");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.promo_text)).setText("ABCD-EFGH-IJKL-MNOP");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupportFragments.idle();
        assertTrue(activity.couponTask != null);
        assertTrue(TestSupportFragments.waitFor(() -> activity.couponTask.getStatus()
                == com.zaldenex.filemanager.core.PriorityAsyncTask.Status.FINISHED));
        assertTrue(shows(activity, R.string.error_payment_server_down));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void theResultOfThePlayPurchaseFlowIsReportedByItsResponseCode() {
        final PaymentActivity activity = launch();
        // Cancelled by the user: nothing is said.
        activity.onActivityResult(30001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1));
        TestSupportFragments.idle();
        assertFalse(shows(activity, R.string.error_network));
        // Play service unavailable: a network error, but only for a RESULT_OK return.
        activity.onActivityResult(30001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 2));
        TestSupportFragments.idle();
        assertFalse(shows(activity, R.string.error_network));
        activity.onActivityResult(30001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 2));
        assertTrue(TestSupportFragments.waitFor(() -> shows(activity, R.string.error_network)));
        // Another request's result is not read.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 5));
        TestSupportFragments.idle();
        assertFalse(shows(activity, R.string.error_payment));
    }
}
