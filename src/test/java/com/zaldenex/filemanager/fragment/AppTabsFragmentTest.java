/*
 * Robolectric tests of the installed apps screen. setUp registers two packages with the shadow
 * package manager before the activity starts: a user app "Notes" and a system-flagged "Phone
 * core". Each gets a 1234-byte APK in a scratch folder and a launcher activity. The APP bookmark
 * is then opened. Helpers reach a tab's AppListLayout through the pager adapter by key, read the
 * ApkItem labels from its list, and wait until the expected labels load. Tests select items and
 * use the bottom menu, then check the intents recorded by the shadow activity or files on disk.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.dialog.LocationDialog;
import com.zaldenex.filemanager.widget.AppListLayout;
import com.zaldenex.filemanager.widget.AppPagerAdapter;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The installed apps (AppTabsFragment): the downloaded and all-apps tabs, launching an app,
 * uninstall, backup, app details and the search filter.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTabsFragmentTest {

    private MainActivity activity;
    private AppTabsFragment apps;
    private File apks;

    @Before
    public void setUp() throws Exception {
        apks = TestSupportFragments.mainStorageFolder("apks");
        // Packages are installed before launchMain so the app lists see them on their first load.
        install("org.example.notes", "Notes", 0);
        install("org.example.system", "Phone core", ApplicationInfo.FLAG_SYSTEM);
        activity = TestSupportFragments.launchMain();
        TestSupportFragments.bindCommandService();
        activity.openBookmark(Bookmark.create(activity, StorageLocation.APP), "test", null, false);
        apps = (AppTabsFragment) TestSupportFragments.current(activity);
    }

    @After
    public void tearDown() {
        TestSupportFragments.closeMain();
        TestSupportFragments.deleteTree(apks);
    }

    @Test
    public void theTabsListDownloadedAndAllAppsAndATapLaunchesOne() {
        awaitLabels(page("APPS_DOWNLOADED"), "Notes");
        List<String> all = awaitLabels(page("APPS_ALL"), "Notes", "Phone core");
        assertTrue(all.contains("Phone core"));
        // The system flag keeps "Phone core" out of the downloaded tab while the all-apps tab
        // lists it.
        assertFalse(labels(page("APPS_DOWNLOADED")).contains("Phone core"));

        ListView list = list(page("APPS_DOWNLOADED"));
        int notes = labels(page("APPS_DOWNLOADED")).indexOf("Notes");
        // The item's view is taken from the adapter and passed to performItemClick; the launch
        // then shows up as the activity's next started intent.
        list.performItemClick(list.getAdapter().getView(notes, null, list), notes, notes);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.notes", launch.getComponent().getPackageName());
    }

    @Test
    public void uninstallAsksForEachUserAppAndRefusesASelectionWithASystemApp() {
        awaitLabels(page("APPS_DOWNLOADED"), "Notes");
        check(page("APPS_DOWNLOADED"), "Notes");
        TestSupportFragments.click(apps.getView().findViewById(R.id.bottom_menu_uninstall));
        // Uninstalling a user app starts the system delete screen with a package: URI.
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:org.example.notes"), delete.getData());

        showTab("APPS_ALL");
        awaitLabels(page("APPS_ALL"), "Notes", "Phone core");
        check(page("APPS_ALL"), "Phone core");
        // Clearing queued intents means the null below proves that nothing was started for a
        // selection holding a system app.
        shadowOf(activity).clearNextStartedActivities();
        TestSupportFragments.click(apps.getView().findViewById(R.id.bottom_menu_uninstall));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The refusal shows the include_system_apps text somewhere in the activity's content view.
        assertTrue(TestSupportFragments.texts(activity.findViewById(android.R.id.content))
                .contains(activity.getString(R.string.include_system_apps)));
    }

    @Test
    public void backupCopiesTheApkAndPropertiesOpenTheAppDetails() throws Exception {
        awaitLabels(page("APPS_DOWNLOADED"), "Notes");
        check(page("APPS_DOWNLOADED"), "Notes");
        TestSupportFragments.click(apps.getView().findViewById(R.id.bottom_menu_properties));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:org.example.notes"), details.getData());

        // Selects Notes again before the backup.
        check(page("APPS_DOWNLOADED"), "Notes");
        ListView list = list(page("APPS_DOWNLOADED"));
        ApkItem notes = (ApkItem) list.getAdapter().getItem(labels(page("APPS_DOWNLOADED")).indexOf("Notes"));
        // The backup file is removed first, so the wait below can only succeed once a new copy is
        // written.
        final File backup = AppFileProvider.getInstance(activity).getBackupFile(notes);
        backup.delete();
        TestSupportFragments.click(apps.getView().findViewById(R.id.bottom_menu_backup));
        try {
            TestSupportFragments.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // 1234 is the size of the APK written in install, so a full copy has exactly
                    // this length.
                    return backup.length() == 1234;
                }
            });
            assertEquals(1234, backup.length());
        } finally {
            // Deleting in finally keeps the backup from outliving the test even when the wait or
            // the assertion fails.
            backup.delete();
        }
    }

    @Test
    public void searchFiltersTheAllAppsTab() {
        awaitLabels(page("APPS_ALL"), "Notes", "Phone core");
        MenuItem search = TestSupportFragments.menuItem(activity, R.id.menu_search);
        assertNotNull(search);
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(R.id.edit)).setText("phone");
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !labels(page("APPS_ALL")).contains("Notes");
            }
        });
        assertEquals(Arrays.asList("Phone core"), labels(page("APPS_ALL")));
    }

    @Test
    public void theMenusViewSettingsSwitchTheAppsToTheGrid() {
        awaitLabels(page("APPS_DOWNLOADED"), "Notes");
        assertNotNull(TestSupportFragments.menuItem(activity, R.id.menu_view_settings));
        shadowOf(activity).clickMenuItem(R.id.menu_view_settings);
        TestSupportFragments.idle();
        // The view settings dialog is found by its "settings" tag; choosing the grid radio button
        // is expected to hide the list and show the grid on the page.
        LocationDialog dialog = (LocationDialog) activity.getSupportFragmentManager().findFragmentByTag("settings");
        ((RadioGroup) TestSupportFragments.find(dialog.getDialog().getWindow().getDecorView(), RadioGroup.class))
                .check(R.id.view_grid);
        TestSupportFragments.idle();
        assertEquals(View.GONE, list(page("APPS_DOWNLOADED")).getVisibility());
        assertEquals(View.VISIBLE, page("APPS_DOWNLOADED").findViewById(R.id.grid).getVisibility());
    }

    // ---- helpers

    /** An installed app, with its APK and a launcher activity, as the device has it at start. */
    private void install(String packageName, String label, int flags) throws Exception {
        // Writes 1234 zero bytes as the APK; sourceDir below points at this file.
        File apk = new File(apks, packageName + ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[1234]);
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        // A main activity named after the package, with a MAIN/LAUNCHER filter, gives the tap on
        // the app an activity to start.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    private AppListLayout page(String key) {
        AppPagerAdapter adapter = (AppPagerAdapter) ((ViewPager) apps.getView().findViewById(R.id.app_tabs_vp_pager)).getAdapter();
        // Tabs are addressed by key, and the adapter maps the key to its page index.
        return adapter.getPage(adapter.indexOfKey(key));
    }

    private void showTab(String key) {
        ViewPager pager = (ViewPager) apps.getView().findViewById(R.id.app_tabs_vp_pager);
        pager.setCurrentItem(((AppPagerAdapter) pager.getAdapter()).indexOfKey(key));
        TestSupportFragments.idle();
    }

    private static ListView list(AppListLayout page) {
        return (ListView) page.findViewById(R.id.list);
    }

    private static List<String> labels(AppListLayout page) {
        ListView list = list(page);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((ApkItem) list.getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }

    private static List<String> awaitLabels(final AppListLayout page, final String... expected) {
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return labels(page).containsAll(Arrays.asList(expected));
            }
        });
        List<String> labels = labels(page);
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList(expected)));
        return labels;
    }

    private static void check(AppListLayout page, String label) {
        AbsListView list = list(page);
        // indexOf returns -1 for a missing label, so the label must already be loaded.
        list.setItemChecked(labels(page).indexOf(label), true);
        TestSupportFragments.idle();
    }
}
