/*
 * Queries the device hotspot through WifiManager methods looked up by name at runtime. getState
 * maps the raw state number onto WifiApState by position, isEnabled compares the result against
 * ENABLED, and getConfiguration returns the hotspot WifiConfiguration. Any failure is logged and
 * turned into WIFI_AP_STATE_FAILED or null.
 */
package com.zaldenex.filemanager.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * テザリングの状態チェック
 */
public class WifiApManager {


    private Context context;

    public WifiApManager(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private final WifiManager wifiManager;

    public WifiApState getState() {
        Method method;
        try {
            method = wifiManager.getClass().getMethod("getWifiApState");

            int tmp = (Integer) method.invoke(wifiManager);

            // values of 10 and above are offset by 10
            if (tmp >= 10) {
                tmp = tmp - 10;
            }
            // Indexes into the enum's declared order: a raw 13 becomes 3, which is
            // WIFI_AP_STATE_ENABLED. A value outside 0 to 4 after the offset throws and ends in
            // the catch below, which returns FAILED.
            return WifiApState.class.getEnumConstants()[tmp];

        } catch (Exception e) {
            Log.e(this.getClass().toString(), "", e);
            return WifiApState.WIFI_AP_STATE_FAILED;
        }
    }

    public boolean isEnabled() {
        return getState() == WifiApState.WIFI_AP_STATE_ENABLED;
    }

    public WifiConfiguration getConfiguration() {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(wifiManager);
        }
        catch (Exception e) {
            Log.e(this.getClass().toString(), "", e);
            return null;
        }
    }

    public String getHotspotIp() {
        return "192.168.43.1";
    }
}
