/*
 * Tests LicenseManager against the "license" shared preferences, where tokens are kept as a string
 * set under "license_token" followed by the category, and against billing service connections.
 * Every test builds a fresh LicenseManager on the Robolectric application. The first plants tokens
 * that fail verification and checks that each query falls back to empty, and the second listens on
 * LocalBroadcastManager for the status intent. The last two drive the ServiceConnection callbacks,
 * once through bindService and once by calling onServiceConnected with a Stub, and then wait until
 * the manager unbinds or logs an exchange error.
 */
package com.zaldenex.filemanager.license.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.TestSupportLog;
import com.zaldenex.filemanager.user.DeviceIdentifier;
import com.socialnmobile.commons.inapppurchase.billing.helper.BillingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The licence store: tokens kept per category in the "license" preferences and accepted only
 * when the licence server's signature verifies, and the check against Play billing run while the
 * billing service is bound. Billing and the licence server are stand-ins: billing answers unpaid
 * (or what a test's own Stub answers), the server refuses every request.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    /**
     * Every test queries this one category, so the preference key checked is always
     * "license_token" plus this value.
     */
    private static final String CATEGORY = LicenseManager.premiumBasicCategory;

    @Test
    public void tokensThatDoNotVerifyAreNotAccepted() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the set is stored before LicenseManager is constructed.
        app.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putStringSet("license_token" + CATEGORY, new HashSet<String>(Arrays.asList("not a token", "e30.AAAA")))
                .commit();
        LicenseManager manager = new LicenseManager(app);
        // With no token verifying, the queries give no licence, no expiry date and an empty expiry
        // text, and the category counts as not expired rather than expired.
        assertNull(manager.getLatestLicense(CATEGORY));
        assertNull(manager.getExpiryDate(CATEGORY));
        assertEquals("", manager.getExpiryText(CATEGORY));
        assertFalse(manager.isCategoryExpired(CATEGORY));
        // The licensee id is the manufacturer, the model and the device id joined by colons,
        // whatever the tokens hold.
        assertEquals(Build.MANUFACTURER + ":" + Build.MODEL + ":" + DeviceIdentifier.getDeviceId(app),
                manager.getLicenseeId2());
    }

    @Test
    public void theStatusIsBroadcastLocally() {
        final List<Intent> received = new ArrayList<Intent>();
        // Registered on the local manager, so only in-process broadcasts with this action reach
        // the list.
        android.support.v4.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, new IntentFilter("local.intent.action.LICENSE_STATUS_CHANGED"));
        new LicenseManager(RuntimeEnvironment.getApplication()).broadcastStatus(CATEGORY, false);
        // LocalBroadcastManager delivers through the main looper, so idling is needed before the
        // count is checked.
        TestSupportFragments.idle();
        assertEquals(1, received.size());
        // The default of true makes the assertion fail if broadcastStatus leaves out the VALID
        // extra.
        assertFalse(received.get(0).getBooleanExtra("VALID", true));
        assertEquals(CATEGORY, received.get(0).getStringExtra("PRODUCT_CATEGORY"));
    }

    @Test
    public void theCheckRunsWhileBillingIsBoundAndUnbindsAfterwards() {
        Application app = RuntimeEnvironment.getApplication();
        LicenseManager manager = new LicenseManager(app);
        // Robolectric answers bindService for the billing intent with this component and a plain
        // Binder, so the manager's onServiceConnected receives no real billing service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingHelper.getServiceIntent(),
                new ComponentName("com.android.vending", "billing"), new Binder());
        assertTrue(app.bindService(BillingHelper.getServiceIntent(), manager, Context.BIND_AUTO_CREATE));
        // waitFor polls until the manager has unbound itself, which marks the end of the check.
        assertTrue(TestSupportFragments.waitFor(() -> shadowOf(app).getUnboundServiceConnections().contains(manager)));
        // The connected flag is expected to be false again once the manager has unbound.
        assertFalse(manager.connected);
        assertNull(manager.getLatestLicense(CATEGORY));
    }

    @Test
    public void aPlayPurchaseIsExchangedWithTheLicenceServerAndNothingIsGrantedWhenItRefuses() {
        Application app = RuntimeEnvironment.getApplication();
        LicenseManager manager = new LicenseManager(app);
        // A single purchase in the JSON form of the billing purchase data, carrying the token that
        // the manager sends to the licence server.
        final String purchase = "{\"productId\":\"premium_basic_yearly\",\"purchaseState\":0,"
                + "\"purchaseTime\":1,\"purchaseToken\":\"token\"}";
        // Only getPurchases answers; the other two calls return null, as the check is expected to
        // reach the server without using them.
        IInAppBillingService.Stub billing = new IInAppBillingService.Stub() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                return null;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                return null;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuation) {
                Bundle b = new Bundle();
                // Response code 0 comes with three parallel lists, of SKUs, purchase data and
                // signatures, with one element each at the same index.
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("premium_basic_yearly")));
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(purchase)));
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("signature")));
                return b;
            }
        };
        // Captures log output under the CrashReporter tag; the refused exchange is reported there,
        // which gives the test something to wait for.
        TestSupportLog reports = new TestSupportLog("CrashReporter");
        try {
            // Called directly with the Stub instead of through bindService; the exchange completes
            // later, hence the waitFor on the log.
            manager.onServiceConnected(new ComponentName("com.android.vending", "billing"), billing);
            assertTrue(TestSupportFragments.waitFor(() -> reports.messages().toString().contains("LICENSE EXCHANGE ERROR")));
        } finally {
            // Closed in finally so that log capture does not leak into other tests when the wait
            // fails.
            reports.close();
        }
        assertNull(manager.getLatestLicense(CATEGORY));
        assertFalse(manager.isCategoryExpired(CATEGORY));
        // A refused exchange stores nothing, so the token key is not even created.
        assertFalse(app.getSharedPreferences("license", Context.MODE_PRIVATE).contains("license_token" + CATEGORY));
    }
}
