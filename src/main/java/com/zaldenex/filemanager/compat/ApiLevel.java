package com.zaldenex.filemanager.compat;

import android.os.Build;

/**
 * API level checks for calls that exist only from a given release on.
 */
public class ApiLevel {

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
