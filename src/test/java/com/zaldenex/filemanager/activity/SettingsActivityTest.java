/*
 * Launches SettingsActivity with setup() and checks several things in one pass. The analytics log
 * must record the screen, and a SettingsFragment must fill R.id.fragment_container under the
 * settings title. Both premium entries must be disabled, "show_system" must be absent, and the
 * threshold summary must name the chosen entry. Storing "100" as the threshold must turn off the
 * storage-full alert, and the toolbar's button must close the screen.
 */
package com.zaldenex.filemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import com.zaldenex.filemanager.TestSupportLog;
import com.zaldenex.filemanager.fragment.SettingsFragment;
import com.zaldenex.filemanager.user.AppPreferences;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen: the app's preferences in the fragment container, the screen tracked, the
 * premium entry off while billing is off, and a changed threshold stored for the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theSettingsAreShownTrackedAndStored() {
        // The capture of the "Analytics" tag is open only while the activity is built. It is
        // closed in finally so that it closes even when the assertion throws.
        TestSupportLog hits = new TestSupportLog("Analytics");
        SettingsActivity activity;
        try {
            activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertTrue(hits.messages().toString(), hits.messages().toString().contains("screen=SettingsActivity"));
        } finally {
            hits.close();
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(fragment instanceof SettingsFragment);
        SettingsFragment settings = (SettingsFragment) fragment;
        assertEquals(activity.getString(R.string.menu_settings), activity.getSupportActionBar().getTitle());

        // No billing: the premium entries cannot be opened.
        assertFalse(settings.findPreference("payment_screen").isEnabled());
        assertFalse(settings.findPreference("settings_payment").isEnabled());
        // Nothing reads "show_system", so no switch offers it.
        assertNull(settings.findPreference("show_system"));

        // The threshold preference is a ListPreference, so getEntry() returns the label of the
        // stored value; the summary must be the explanation string formatted with that label.
        ListPreference threshold = (ListPreference) settings.findPreference("storage_full_threshold");
        // The summary explains the threshold with the chosen entry.
        assertEquals(activity.getString(R.string.storage_full_threshold_explanation, threshold.getEntry()),
                threshold.getSummary().toString());
        // setValue writes the string straight to the default SharedPreferences. With "100" stored,
        // isStorageFullAlertEnabled must return false.
        threshold.setValue("100");
        assertEquals("100", PreferenceManager.getDefaultSharedPreferences(activity).getString("storage_full_threshold", null));
        assertFalse(AppPreferences.isStorageFullAlertEnabled(activity));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The loop clicks every ImageButton child of the toolbar, which holds the navigation
        // button, and the activity must then be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
