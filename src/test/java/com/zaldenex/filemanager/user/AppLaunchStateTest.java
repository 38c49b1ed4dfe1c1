/*
 * Checks AppLaunchState's bookkeeping from a cleared install: what the first launch stores (count,
 * a navigation type from 1 to 6, first launch time, install version code, recycle-bin default,
 * storage-full threshold), what a second launch leaves alone, and how each stored type maps to a
 * name and a layout kind. The class keeps static state (context, count, cached type), so it is
 * saved before each test and put back after.
 */
package com.zaldenex.filemanager.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launch bookkeeping in USER_SETTINGS: the launch count, the navigation type drawn on the first
 * launch (and what it decides), and the first launch's records.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchStateTest {

    /**
     * AppLaunchState's statics as they were before the test; restore sets them back.
     */
    private Context savedContext;
    private long savedCount;
    private int savedType;

    @Before
    public void keep() {
        savedContext = AppLaunchState.context;
        savedCount = AppLaunchState.launchCount;
        savedType = AppLaunchState.navigationTypeCache;
        // A fresh install (this test's application may have started the process already).
        Context app = RuntimeEnvironment.getApplication();
        // Both preference files are cleared with commit, which writes before returning, so the
        // next onAppLaunch sees a first launch.
        app.getSharedPreferences("USER_SETTINGS", Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    }

    @After
    public void restore() {
        AppLaunchState.context = savedContext;
        AppLaunchState.launchCount = savedCount;
        AppLaunchState.navigationTypeCache = savedType;
    }

    @Test
    public void theFirstLaunchDrawsANavigationTypeAndRecordsTheInstall() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences user = app.getSharedPreferences("USER_SETTINGS", Context.MODE_PRIVATE);
        AppLaunchState.onAppLaunch(app);
        assertTrue(AppLaunchState.isFirstLaunch());
        // The stored count runs one ahead: 2 after the first launch, 3 after the second, when
        // getLaunchCount returns 2.
        assertEquals(2L, user.getLong("launch_count", 0));
        int type = AppLaunchState.getNavigationType();
        assertTrue(type >= 1 && type <= 6);
        // The drawn type is kept as a string, e.g. type 4 as "4".
        assertEquals(String.valueOf(type), user.getString("navigation_type", null));
        assertTrue(AppLaunchState.getFirstLaunchTime() > 0);
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
                AppLaunchState.getInstallVersionCode());
        // The recycle bin is on for the navigation types that have it (5 and 6).
        assertEquals(type == 5 || type == 6, AppPreferences.isRecycleBinEnabled(app));
        // The first launch also sets a storage-full threshold between 95 and 98.
        int threshold = AppPreferences.getStorageFullThreshold(app);
        assertTrue(String.valueOf(threshold), threshold >= 95 && threshold <= 98);

        // The next launch only counts.
        long firstTime = AppLaunchState.getFirstLaunchTime();
        // Sets the recycle-bin switch to the opposite of what the first launch chose, so the next
        // assert shows a later launch leaves it as it is.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_recycle_bin", type != 5 && type != 6).commit();
        AppLaunchState.onAppLaunch(app);
        assertFalse(AppLaunchState.isFirstLaunch());
        assertEquals(2L, AppLaunchState.getLaunchCount());
        assertEquals(3L, user.getLong("launch_count", 0));
        assertEquals(type, AppLaunchState.getNavigationType());
        // The first launch time and the navigation type stay as the first launch set them.
        assertEquals(firstTime, AppLaunchState.getFirstLaunchTime());
        assertEquals(type != 5 && type != 6, AppPreferences.isRecycleBinEnabled(app));
    }

    @Test
    public void theStoredNavigationTypeDecidesTheLayoutKind() {
        Context app = RuntimeEnvironment.getApplication();
        AppLaunchState.onAppLaunch(app);
        SharedPreferences user = app.getSharedPreferences("USER_SETTINGS", Context.MODE_PRIVATE);
        // Names are looked up by type minus one: type 1 is names[0].
        String[] names = app.getResources().getStringArray(com.vkkarthiapp.filemanager.R.array.dev_settings_navigation_type_string);
        for (int type = 1; type <= 6; type++) {
            user.edit().putString("navigation_type", String.valueOf(type)).commit();
            // Clears the cache so getNavigationType reads the string just stored.
            AppLaunchState.clearNavigationTypeCache();
            assertEquals(type, AppLaunchState.getNavigationType());
            assertEquals(names[type - 1], AppLaunchState.getNavigationTypeString());
            // Types 3, 4 and 5 are multi-pane, type 2 is simple, and types 1 and 6 are neither.
            assertEquals(type == 3 || type == 4 || type == 5, AppLaunchState.isMultiPaneNavigation());
            assertEquals(type == 2, AppLaunchState.isSimpleNavigation());
        }
        // The cached type holds until the cache is cleared.
        user.edit().putString("navigation_type", "1").commit();
        // The loop ended on type 6, which stays cached although "1" is now stored.
        assertEquals(6, AppLaunchState.getNavigationType());
    }
}
