/*
 * Wraps reads and writes of app settings in the default shared preferences file, which is separate
 * from the USER_SETTINGS file used by AppLaunchState. Each accessor opens the preferences anew and
 * supplies its own default, so a key that is absent returns that default. The storage-full
 * threshold is kept as a string and parsed on each read.
 */
package com.zaldenex.filemanager.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.zaldenex.filemanager.StorageUtils;

/**
 * 사용자 설정값에 따라 달라지는 변수를 접근하기 위한 공통 인터페이스이다.
 */
public class AppPreferences {

    public static boolean isInternalImageViewerEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The internal viewer, player and editor switches all default to on.
        return pref.getBoolean("use_internal_image_viewer", true);
    }

    public static boolean isInternalMusicPlayerEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("use_internal_music_player", true);
    }

    public static boolean isInternalTextEditorEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("use_internal_text_editor", true);
    }

    public static boolean isRecycleBinEnabled(Context context) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to true when never written; AppLaunchState overwrites it on first launch
            // according to the navigation type.
            return pref.getBoolean("use_recycle_bin", true);
    }

    public static void setRecycleBinEnabled(Context context, boolean enabled) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("use_recycle_bin", enabled);
        e.apply();
    }

    public static boolean isRecycleBinConfirmationEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("recycle_bin_confirmation_2", true);
    }

    public static boolean isShowSystemFiles(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("show_system", false);
    }

    public static boolean isShowAddToFavorite(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("show_add_to_favorite", true);
    }

    public static boolean isShowAddToHomeScreen(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("show_add_to_home_screen", false);
    }

    public static boolean isStorageFullAlertEnabled(Context context) {
        // A threshold of 100 or more turns the alert off; the default of 97 leaves it on.
        return getStorageFullThreshold(context) < 100;
    }

    public static int getStorageFullThreshold(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int threshold = 97;
        try {
            // Stored as a string, so it is parsed here; a non-numeric value falls back to 97
            // instead of throwing.
            threshold = Integer.valueOf(pref.getString("storage_full_threshold",
                    String.valueOf(97)));
        } catch (NumberFormatException e) {
        }
        return threshold;
    }

    public static void resetStorageFullThreshold(Context context) {
        // Written as a string so that getStorageFullThreshold can parse it back.
        int number = StorageUtils.getSizeBasedPercent();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = pref.edit();
        e.putString("storage_full_threshold", String.valueOf(number));
        e.apply();
    }
}
