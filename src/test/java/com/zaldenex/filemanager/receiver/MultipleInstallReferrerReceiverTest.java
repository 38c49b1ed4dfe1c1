/*
 * Checks that an install-referrer broadcast sent to this package reaches the analytics side. A
 * TestSupportLog opened with "Analytics" collects the messages, the broadcast is sent, and the
 * main looper is drained. The collected text must then contain the referrer string.
 */
package com.zaldenex.filemanager.receiver;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zaldenex.filemanager.TestSupportLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Play install referrer goes on to the analytics campaign receiver (a stand-in that logs it).
 */
@RunWith(RobolectricTestRunner.class)
public class MultipleInstallReferrerReceiverTest {

    @Test
    public void theReferrerIsHandedToAnalytics() {
        TestSupportLog analytics = new TestSupportLog("Analytics");
        try {
            Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                    .putExtra("referrer", "utm_source=test_campaign");
            RuntimeEnvironment.getApplication().sendBroadcast(referrer);
            // Sending only queues the broadcast. Idling the main looper delivers it to the
            // receiver before the assertion runs.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(analytics.messages().toString(), analytics.messages().toString().contains("utm_source=test_campaign"));
        } finally {
            analytics.close();
        }
    }
}
