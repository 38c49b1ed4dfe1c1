package com.zaldenex.filemanager.util;

import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.TypedValue;
import android.widget.RadioButton;

import com.vkkarthiapp.filemanager.R;

/**
 * Checks of the running API level, and a widget tint that older releases do not apply by
 * themselves.
 */
public class AppUtils {

    /**
     * KitKat (4.4) lets apps write to the SD card only in their own folders.
     */
    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * Storage and account permissions are granted at run time from Marshmallow on.
     */
    public static boolean usesRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * From Lollipop on, the SD card and USB volumes are written through a granted document tree.
     */
    public static boolean usesDocumentAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Documents can be moved to another parent by their provider from Nougat on.
     */
    public static boolean supportsDocumentMove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * USB drives are mounted as storage volumes from Marshmallow on.
     */
    public static boolean isUsbVolumeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Before Marshmallow, USB drives may be mounted under fixed /mnt paths, which are searched
     * then.
     */
    public static boolean isMntUsbScanEnabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * The public Documents folder exists from KitKat on.
     */
    public static boolean supportsDocumentsDirectory() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * From KitKat on, HttpURLConnection sends chunked request bodies reliably, so uploads need not
     * be held in memory.
     */
    public static boolean useChunkedStreaming() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Tints the button with the theme's control colors (accent when checked), as AppCompat does
     * for its own widgets.
     */
    public static void styleRadioButton(RadioButton button) {
        TypedValue accent = new TypedValue();
        TypedValue normal = new TypedValue();
        button.getContext().getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        button.getContext().getTheme().resolveAttribute(R.attr.colorControlNormal, normal, true);
        int normalColor = normal.resourceId != 0
                ? button.getContext().getResources().getColor(normal.resourceId) : normal.data;
        ColorStateList colors = new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
                new int[] { accent.data, normalColor });
        CompoundButtonCompat.setButtonTintList(button, colors);
    }
}
