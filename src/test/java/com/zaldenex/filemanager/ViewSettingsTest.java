/*
 * Checks a location's view settings. A FileListFragment is opened, the view settings dialog is
 * opened from its menu, and the RadioGroup bound into the preference list is checked, which stores
 * the choice in the location's own SharedPreferences file and makes the open folder switch to its
 * grid. A second test reads sort orders straight through ViewSettings, with separate values for
 * the normal view and the analysis view of the same location id. TestSupportFragments launches and
 * closes the main screen around each test.
 */
package com.zaldenex.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;

import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.fragment.LocationSettingsFragment;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A location's view settings: the view type radio buttons (RadioGroupPreference) and the sort
 * order, kept per location in "settings_<id>_<key>" and read back by the location's list.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewSettingsTest {

    @After
    public void close() {
        TestSupportFragments.closeMain();
    }

    @Test
    public void theViewTypeChosenInTheSettingsIsStoredAndShownByTheFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = TestSupportFragments.mainStorageFolder("view-settings");
        new FileOutputStream(new File(dir, "a.txt")).close();
        MainActivity activity = TestSupportFragments.launchMain();
        FileListFragment folder = TestSupportDialogs.openFolder(activity, dir);
        // The folder starts in list mode, the stored default type 0.
        assertEquals(View.VISIBLE, folder.getView().findViewById(R.id.list).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_view_settings);
        DialogFragment dialog = TestSupportDialogs.dialog(activity, "settings");
        assertNotNull(dialog);
        LocationSettingsFragment settings = null;
        // The dialog hosts its preferences as a child fragment, so the settings fragment is
        // searched among the dialog's children; if several matched, the last one would be kept.
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (f instanceof LocationSettingsFragment) {
                settings = (LocationSettingsFragment) f;
            }
        }
        assertNotNull(settings);
        // The preference file name joins the location key "main" and id 0, so each location and id
        // has its own file.
        assertEquals("settings_main_0", settings.getPreferenceManager().getSharedPreferencesName());

        // The radio group is bound with the stored type (0, list) checked.
        RadioGroup group = bind(settings).findViewById(R.id.view_type);
        assertNotNull(group);
        assertEquals(R.id.view_list, group.getCheckedRadioButtonId());

        // Checking the grid button stores type 2, read back both through ViewSettings and straight
        // from the preference file.
        group.check(R.id.view_grid);
        TestSupportFragments.idle();
        assertEquals(2, ViewSettings.getViewType(context, StorageLocation.MAINSTORAGE, 0, false));
        assertEquals(2, context.getSharedPreferences("settings_main_0", 0).getInt("view_type", -1));
        // The folder reloads and shows its grid.
        assertTrue(TestSupportFragments.waitFor(() ->
                folder.getView().findViewById(R.id.grid).getVisibility() == View.VISIBLE));

        // Puts the stored type back to 0, list, after the test.
        ViewSettings.setViewType(context, StorageLocation.MAINSTORAGE, 0, false, 0);
    }

    @Test
    public void theSortOrderDefaultsToTheLocationsOrderOrSizeInAnalysis() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, the defaults depend on the location and the analysis flag:
        // MAINSTORAGE gives "NameUp", DOWNLOAD gives "DateDown", analysis gives "SizeDown".
        assertEquals("NameUp", ViewSettings.getSortType(context, StorageLocation.MAINSTORAGE, 3, false));
        assertEquals("DateDown", ViewSettings.getSortType(context, StorageLocation.DOWNLOAD, 3, false));
        assertEquals("SizeDown", ViewSettings.getSortType(context, StorageLocation.MAINSTORAGE, 3, true));

        ViewSettings.setSortType(context, StorageLocation.MAINSTORAGE, 3, false, "DateUp");
        assertEquals("DateUp", ViewSettings.getSortType(context, StorageLocation.MAINSTORAGE, 3, false));
        // The analysis view of the same location keeps its own settings.
        assertEquals("SizeDown", ViewSettings.getSortType(context, StorageLocation.MAINSTORAGE, 3, true));
        // The normal view's value is saved under "sort_type" in "settings_main_3", while the
        // analysis value is kept apart.
        assertEquals("DateUp", context.getSharedPreferences("settings_main_3", 0).getString("sort_type", null));
    }

    /** Lays the settings list out, so its rows (and the radio group) are bound; returns it. */
    private static View bind(PreferenceFragmentCompat settings) {
        // Preference rows are bound only when the RecyclerView is laid out and the main looper has
        // run, so both steps come before any findViewById on the result.
        RecyclerView list = settings.getListView();
        TestSupportFragments.layOut(list);
        TestSupportFragments.idle();
        return list;
    }
}
