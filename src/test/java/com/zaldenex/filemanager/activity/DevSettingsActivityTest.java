/*
 * Checks that DevSettingsActivity shows UserSettingsFragment with a "navigation_type"
 * ListPreference, and that a new value is written to the USER_SETTINGS preferences and returned at
 * once by AppLaunchState.getNavigationType. AppLaunchState keeps static fields, so setup saves
 * three of them by reflection before running the launch bookkeeping, and teardown writes them back
 * so other tests see the earlier state.
 */
package com.zaldenex.filemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.preference.ListPreference;

import com.zaldenex.filemanager.user.AppLaunchState;
import com.zaldenex.filemanager.user.UserSettingsFragment;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The developer settings screen: the navigation type in USER_SETTINGS, which the app reads
 * again as soon as it is changed here.
 */
@RunWith(RobolectricTestRunner.class)
public class DevSettingsActivityTest {

    /**
     * Saved values of AppLaunchState's context, launchCount and navigationTypeCache, in the order
     * that restore() writes them back.
     */
    private Object[] saved;

    @Before
    public void launchState() {
        // Read before onAppLaunch, which changes these fields.
        saved = new Object[] {ReflectionHelpers.getStaticField(AppLaunchState.class, "context"),
                ReflectionHelpers.getStaticField(AppLaunchState.class, "launchCount"),
                ReflectionHelpers.getStaticField(AppLaunchState.class, "navigationTypeCache")};
        // The launch bookkeeping of this test's application, as the app start does it.
        AppLaunchState.onAppLaunch(RuntimeEnvironment.getApplication());
    }

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(AppLaunchState.class, "context", saved[0]);
        ReflectionHelpers.setStaticField(AppLaunchState.class, "launchCount", saved[1]);
        ReflectionHelpers.setStaticField(AppLaunchState.class, "navigationTypeCache", saved[2]);
    }

    @Test
    public void aNavigationTypeChosenHereIsTheAppsNavigationTypeAtOnce() {
        DevSettingsActivity activity = Robolectric.buildActivity(DevSettingsActivity.class).setup().get();
        Fragment fragment = activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof UserSettingsFragment);
        assertEquals(activity.getString(R.string.debug), activity.getTitle());
        ListPreference type = (ListPreference) ((UserSettingsFragment) fragment).findPreference("navigation_type");
        String[] names = activity.getResources().getStringArray(R.array.dev_settings_navigation_type_string);
        // Navigation types start at 1 while the name array starts at 0; for example type 2 is
        // shown as names[1].
        assertEquals(names[AppLaunchState.getNavigationType() - 1], type.getSummary().toString());

        // Picks 4 when the current type is 2 and 2 otherwise, so the new value always differs from
        // the current one.
        int other = AppLaunchState.getNavigationType() == 2 ? 4 : 2;
        type.setValue(String.valueOf(other));
        assertEquals(String.valueOf(other), activity.getSharedPreferences("USER_SETTINGS", Context.MODE_PRIVATE)
                .getString("navigation_type", null));
        // The app returns the new type straight away, so the change does not wait for
        // navigationTypeCache to be rebuilt.
        assertEquals(other, AppLaunchState.getNavigationType());
        assertEquals(names[other - 1], type.getSummary().toString());
    }
}
