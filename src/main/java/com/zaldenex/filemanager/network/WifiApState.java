package com.zaldenex.filemanager.network;

/**
 * Hotspot states, indexed by the value reported by WifiManager.getWifiApState()
 */
public enum WifiApState {
    /**
     * The ordinal of each constant is the index that WifiApManager.getState uses.
     */
    WIFI_AP_STATE_DISABLING,
    WIFI_AP_STATE_DISABLED,
    WIFI_AP_STATE_ENABLING,
    WIFI_AP_STATE_ENABLED,
    WIFI_AP_STATE_FAILED
}
