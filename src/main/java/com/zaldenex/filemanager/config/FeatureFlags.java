package com.zaldenex.filemanager.config;

/**
 * Build-time switches for optional features.
 */
public class FeatureFlags {

    /**
     * SMB connections first try SMB2 (smbj) and fall back to SMB1 (jcifs).
     */
    public static boolean isSmb2Enabled() {
        return true;
    }

    /**
     * OneDrive is offered in the list of cloud storages that can be added.
     */
    public static boolean isOneDriveEnabled() {
        return true;
    }
}
