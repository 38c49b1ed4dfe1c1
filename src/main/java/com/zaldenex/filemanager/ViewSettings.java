/*
 * Stores per-view display settings (view type, sort order, showing hidden files) in a separate
 * private SharedPreferences file for each combination of storage location, position and analysis
 * mode. Getters fall back to defaults when nothing is stored. Setters save with commit, which
 * writes synchronously before returning.
 */
package com.zaldenex.filemanager;

import android.content.Context;
import android.content.SharedPreferences;

public class ViewSettings {

    /**
     * For example, a location id of 3 at position 1 gives settings_3_1, or settings_3_1_analysis
     * in analysis mode, so the two modes never share values.
     */
    public static String getPrefsName(StorageLocation location, int position, boolean analysis) {
        String key;
        if (!analysis) {
            key =  "settings_" + location.getId() + "_" + position;
        } else {
            key = "settings_" + location.getId() + "_" + position + "_analysis";
        }
        return key;
    }

    private static SharedPreferences getPrefs(Context context, StorageLocation location, int position, boolean analysis) {
        String name = getPrefsName(location, position, analysis);
        SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return pref;
    }

    public static int getViewType(Context context, StorageLocation location, int position, boolean analysis) {
        return getPrefs(context, location, position, analysis)
                .getInt("view_type", 0);
    }

    public static void setViewType(Context context, StorageLocation location, int position, boolean analysis, int type) {
        SharedPreferences.Editor editor = getPrefs(context, location, position, analysis).edit();
        editor.putInt("view_type", type);
        editor.commit();
    }

    public static String getSortType(Context context, StorageLocation location, int position, boolean analysis) {
        String defaultSortOrder;
        // Analysis views default to SizeDown, and normal views default to the location's own sort
        // order.
        if (analysis) {
            defaultSortOrder = "SizeDown";
        } else {
            defaultSortOrder = location.getSortOrder();
        }
        return getPrefs(context, location, position, analysis)
                .getString("sort_type", defaultSortOrder);
    }

    public static void setSortType(Context context, StorageLocation location, int position, boolean analysis, String sortType) {
        SharedPreferences.Editor editor = getPrefs(context, location, position, analysis).edit();
        editor.putString("sort_type", sortType);
        editor.commit();
    }

    public static boolean isShowHidden(Context context, StorageLocation location, int position, boolean analysis) {
        return getPrefs(context, location, position, analysis)
                .getBoolean("show_hidden", false);
    }
}
