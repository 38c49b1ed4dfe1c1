/*
 * Checks preference screens in two hosts. The first is SettingsActivity, built directly with
 * Robolectric. The second is the LocationDialog tagged "settings" that a FileListFragment opens,
 * whose preference sheet is the child fragment in R.id.content. The file-list tests launch
 * MainActivity, create a folder on main storage with small files, and open it through a bookmark
 * built from that folder's path. tearDown closes the activity and deletes the folder if a test
 * made one.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.activity.SettingsActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.dialog.LocationDialog;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The preference screens: the app settings (SettingsFragment in SettingsActivity), and the
 * selection and location sheets the file list opens in a LocationDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private MainActivity activity;
    /**
     * Stays null in the app-settings test, which uses no folder, so tearDown only deletes it when
     * set.
     */
    private File dir;

    @After
    public void tearDown() {
        TestSupportFragments.closeMain();
        if (dir != null) {
            TestSupportFragments.deleteTree(dir);
        }
    }

    @Test
    public void theAppSettingsKeepPurchasesOffAndShowTheVersionAndTheWarningLevel() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The package's versionName is set before the activity is built, so the version preference
        // can be checked against a known value.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName).versionName = "7.3.1";
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestSupportFragments.idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // No billing on this device: no purchase.
        assertFalse(screen.findPreference("settings_payment").isEnabled());
        assertFalse(screen.findPreference("payment_screen").isEnabled());
        assertEquals("7.3.1", String.valueOf(screen.findPreference("app_version").getSummary()));
        ListPreference threshold = (ListPreference) screen.findPreference("storage_full_threshold");
        // The warning level is explained with the chosen percentage.
        String explanation = settings.getString(R.string.storage_full_threshold_explanation);
        // The explanation is a format string with one %s, filled with the chosen level; the
        // default shown here is "97%".
        assertEquals(String.format(explanation, "97%"), String.valueOf(threshold.getSummary()));

        // Above 100 the summary is the chosen entry alone.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("storage_full_threshold", "101").commit();
        TestSupportFragments.idle();
        // The prefix is the explanation's text before its %s, which any formatted summary would
        // start with; for "Warn at %s" it would be "Warn at ".
        String prefix = explanation.substring(0, explanation.indexOf("%s"));
        assertFalse(String.valueOf(threshold.getSummary()).startsWith(prefix));
    }

    @Test
    public void selectionSettingsOfferTheRecycleBinOnlyWhereItApplies() throws Exception {
        activity = TestSupportFragments.launchMain();
        dir = TestSupportFragments.mainStorageFolder("selection-settings");
        new File(dir, "a.txt").createNewFile();

        // Main storage supports the recycle bin, so both bin options are enabled there.
        PreferenceFragmentCompat sheet = selectionSheet(StorageLocation.MAINSTORAGE);
        assertTrue(sheet.findPreference("use_recycle_bin").isEnabled());
        assertTrue(sheet.findPreference("recycle_bin_confirmation_2").isEnabled());

        // The file system root (SYSTEM) has no recycle bin.
        sheet = selectionSheet(StorageLocation.SYSTEM);
        assertFalse(sheet.findPreference("use_recycle_bin").isEnabled());
        assertFalse(sheet.findPreference("recycle_bin_confirmation_2").isEnabled());
    }

    @Test
    public void locationSettingsUseTheLocationsOwnSettingsAndTheirSortReordersTheList() throws Exception {
        activity = TestSupportFragments.launchMain();
        dir = TestSupportFragments.mainStorageFolder("location-settings");
        new File(dir, "a.txt").createNewFile();
        new File(dir, "b.txt").createNewFile();
        FileListFragment f = open(StorageLocation.MAINSTORAGE);
        TestSupportFragments.awaitNames(f, "a.txt", "b.txt");

        shadowOf(activity).clickMenuItem(R.id.menu_view_settings);
        PreferenceFragmentCompat sheet = sheet();
        // The sheet writes to the "settings_main_0" preferences file, which belongs to this
        // main-storage location rather than to the app-wide settings.
        assertEquals("settings_main_0", sheet.getPreferenceManager().getSharedPreferencesName());
        assertNotNull(sheet.findPreference("settings_view"));
        ListPreference sort = (ListPreference) sheet.findPreference("sort_type");
        // The default is "NameUp"; setting "NameDown" reverses the list without reopening the
        // folder.
        assertEquals("NameUp", sort.getValue());
        sort.setValue("NameDown");
        TestSupportFragments.awaitNames(f, "b.txt", "a.txt");

        // In analysis mode the sheet edits the analysis settings, without the view type.
        shadowOf(activity).clickMenuItem(R.id.menu_analyze);
        TestSupportFragments.idle();
        shadowOf(activity).clickMenuItem(R.id.menu_view_settings);
        sheet = sheet();
        assertEquals("settings_main_0_analysis", sheet.getPreferenceManager().getSharedPreferencesName());
        assertNull(sheet.findPreference("settings_view"));
        // The analysis settings keep their own sort, which defaults to "SizeDown".
        assertEquals("SizeDown", ((ListPreference) sheet.findPreference("sort_type")).getValue());
    }

    // ---- helpers

    private FileListFragment open(StorageLocation location) {
        activity.openBookmark(Bookmark.create("d", location, 0, dir.getAbsolutePath(), null, true), "test", null, false);
        return (FileListFragment) TestSupportFragments.current(activity);
    }

    /** Selects the file in the location and opens the selection settings of its action mode. */
    private PreferenceFragmentCompat selectionSheet(StorageLocation location) {
        // Each call opens the location afresh. It dismisses the dialog and ends the action mode
        // before returning, so the next call starts from a plain list.
        FileListFragment f = open(location);
        TestSupportFragments.awaitNames(f, "a.txt");
        f.getActiveView().setItemChecked(0, true);
        f.handleMenuAction(R.id.menu_selection_settings, false);
        // The sheet is captured before the dialog is dismissed; the tests only read its
        // preferences afterwards.
        PreferenceFragmentCompat sheet = sheet();
        ((LocationDialog) activity.getSupportFragmentManager().findFragmentByTag("settings")).dismiss();
        f.finishActionMode();
        TestSupportFragments.idle();
        return sheet;
    }

    /** The preference sheet inside the LocationDialog on screen. */
    private PreferenceFragmentCompat sheet() {
        // Idling first lets the dialog and its child fragment attach before they are looked up.
        TestSupportFragments.idle();
        LocationDialog dialog = (LocationDialog) activity.getSupportFragmentManager().findFragmentByTag("settings");
        assertNotNull(dialog);
        Fragment child = dialog.getChildFragmentManager().findFragmentById(R.id.content);
        assertNotNull(child);
        return (PreferenceFragmentCompat) child;
    }
}
