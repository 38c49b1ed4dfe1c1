package com.zaldenex.filemanager.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The hotspot (Wi-Fi access point) state and configuration, read through WifiManager's hidden
 * methods. The platform's answers are played by a WifiManager whose hidden state method answers
 * what the test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiApManagerTest {

    /** The device's WifiManager with the hotspot state of the platform (10..14), or a failure. */
    static class Wifi extends WifiManager {
        Integer apState;

        Wifi(Context context) {
            super(context, new android.net.wifi.IWifiManager.Default(), Looper.getMainLooper());
        }

        @Override
        public int getWifiApState() {
            if (apState == null) {
                throw new SecurityException("not allowed");
            }
            return apState;
        }

        @Override
        public WifiConfiguration getWifiApConfiguration() {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "phone-hotspot";
            return config;
        }
    }

    @Test
    public void thePlatformsHotspotStatesAreMappedAndFailuresGiveFailed() {
        final Wifi wifi = new Wifi(RuntimeEnvironment.getApplication());
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                return Context.WIFI_SERVICE.equals(name) ? wifi : super.getSystemService(name);
            }
        };
        WifiApManager manager = new WifiApManager(context);
        assertEquals("phone-hotspot", manager.getConfiguration().SSID);

        wifi.apState = 13;
        assertEquals(WifiApState.WIFI_AP_STATE_ENABLED, manager.getState());
        assertTrue(manager.isEnabled());
        wifi.apState = 11;
        assertEquals(WifiApState.WIFI_AP_STATE_DISABLED, manager.getState());
        assertFalse(manager.isEnabled());
        // Older releases count from 0.
        wifi.apState = 2;
        assertEquals(WifiApState.WIFI_AP_STATE_ENABLING, manager.getState());
        // Unknown values and refused calls.
        wifi.apState = 17;
        assertEquals(WifiApState.WIFI_AP_STATE_FAILED, manager.getState());
        wifi.apState = null;
        assertEquals(WifiApState.WIFI_AP_STATE_FAILED, manager.getState());
        assertFalse(manager.isEnabled());
    }
}
