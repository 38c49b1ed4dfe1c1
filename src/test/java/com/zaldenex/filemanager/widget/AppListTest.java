/*
 * Robolectric tests of the app list screen, run against a shadow package manager seeded with three
 * apps. Before and after each test the image loader and the app store's static instance are reset,
 * so a store built for an earlier test's application is not reused. setUp then installs two user
 * apps and one system app, each with an APK file of known size and a green icon. Each test opens
 * the app bookmark through open(), reaches a tab's AppListLayout through the pager adapter, and
 * lays its list or grid out at a fixed 1080 by 1920 so that rows exist as children for the helpers
 * to search by name.
 */
package com.zaldenex.filemanager.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportDialogs;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.ViewSettings;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The app list screen: its two tabs of installed apps (AppPagerAdapter), each a list or grid
 * (AppListLayout) of app rows (FileListAdapter), with their selection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppListTest {

    /**
     * Set by open(); the tests that read started intents or views in the window use it only after
     * open() has run.
     */
    private MainActivity activity;
    /**
     * Last-update time given to every installed package; setUp fills it before any install() call
     * so each PackageInfo carries it.
     */
    private long updated;

    /** The app store is process-wide and keeps the application it was first made with. */
    @Before
    @After
    public void forgetApps() throws Exception {
        // The loader reset runs first. The app store's static instance is then cleared by
        // reflection so the next lookup builds it against the current test's application.
        TestSupportDialogs.forgetImageLoader();
        Field field = AppFileProvider.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws IOException {
        // The seconds are set to zero, but the milliseconds keep whatever getInstance returned;
        // only the date part is asserted, so they do not matter.
        Calendar time = Calendar.getInstance();
        time.set(2021, Calendar.MARCH, 4, 9, 0, 0);
        updated = time.getTimeInMillis();
        // Sizes are 2048, 1024 and 4096 bytes. Only the last app gets FLAG_SYSTEM, which keeps it
        // off the downloaded tab.
        install("com.example.zeta", "Zeta Notes", "2.1", 2048, false);
        install("com.example.alpha", "Alpha Clock", "1.0", 1024, false);
        install("com.example.system", "Beta Service", "9", 4096, true);
    }

    /** Installs an app as the package manager would list it, with an APK of this size. */
    private void install(String name, String label, String version, int size, boolean system) throws IOException {
        // A real file of size zero bytes is written where sourceDir points, so an APK exists whose
        // length matches the size the row is expected to show.
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[size]);
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        info.lastUpdateTime = updated;
        // nonLocalizedLabel supplies the label directly, without a string resource. sourceDir and
        // publicSourceDir both point at the written file.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Its launcher icon, as the system hands it out.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // A solid colour lets a test tell the loaded icon from the placeholder by its centre pixel
        // alone.
        icon.eraseColor(Color.GREEN);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(name,
                new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
    }

    /**
     * Loading is asynchronous, so this waits until page 1, the tab that also lists system apps,
     * shows the system app before returning the pager.
     */
    private ViewPager open() {
        activity = TestSupportFragments.launchMain();
        activity.openBookmark(Bookmark.create(activity, StorageLocation.APP, 0), "test", null, false);
        final ViewPager pager = (ViewPager) TestSupportFragments.current(activity).getView().findViewById(R.id.app_tabs_vp_pager);
        TestSupportFragments.waitFor(() -> labels(page(pager, 1)).contains("Beta Service"));
        return pager;
    }

    private static AppListLayout page(ViewPager pager, int index) {
        // getPage returns the AppListLayout the adapter keeps for that tab index.
        return ((AppPagerAdapter) pager.getAdapter()).getPage(index);
    }

    /** The list or grid the page shows, laid out. */
    private static AbsListView shown(AppListLayout page) {
        // The list is tried first. When it is not visible the grid is taken instead, because the
        // saved view type decides which of the two the page shows.
        AbsListView list = (AbsListView) page.findViewById(R.id.list);
        if (list.getVisibility() != View.VISIBLE) {
            list = (AbsListView) page.findViewById(R.id.grid);
        }
        // Pending main-thread work runs first so the adapter is current. An explicit measure and
        // layout then creates the child rows, which row() needs because it looks only at attached
        // children.
        TestSupportFragments.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> labels(AppListLayout page) {
        AbsListView list = shown(page);
        List<String> labels = new ArrayList<String>();
        // Labels are read from the adapter's items rather than from children, so rows outside the
        // laid-out area are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((ApkItem) list.getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }

    private static View row(AbsListView list, String label) {
        // Only laid-out children are searched, matched by their filename text. When no child
        // matches, an AssertionError carrying the label is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.filename);
            if (name.getText().toString().equals(label)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void theTabsListTheDownloadedAndAllAppsWithSizeAndDate() {
        final ViewPager pager = open();
        TabLayout tabs = (TabLayout) TestSupportFragments.current(activity).getView().findViewById(R.id.tab_layout);
        assertEquals(activity.getString(R.string.apps_downloaded), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.apps_all), tabs.getTabAt(1).getText().toString());

        // Page 0 leaves out the FLAG_SYSTEM app, while page 1 lists all three apps.
        List<String> downloaded = labels(page(pager, 0));
        assertTrue(downloaded.containsAll(Arrays.asList("Alpha Clock", "Zeta Notes")));
        assertFalse(downloaded.contains("Beta Service"));
        // Sorted by name.
        assertTrue(downloaded.indexOf("Alpha Clock") < downloaded.indexOf("Zeta Notes"));
        assertTrue(labels(page(pager, 1)).containsAll(Arrays.asList("Alpha Clock", "Beta Service", "Zeta Notes")));

        final AbsListView list = shown(page(pager, 0));
        // The row's first three texts are the name, the short date of lastUpdateTime, and the
        // size. For example, 2048 bytes shows as 2.05 kB, which is 2048 / 1000 rounded to two
        // decimals.
        assertEquals(Arrays.asList("Zeta Notes", "3/4/21", "2.05 kB"), TestSupportFragments.texts(row(list, "Zeta Notes")).subList(0, 3));
        // The app's icon comes in through the thumbnail loader.
        // The type icon shown until then is a bitmap too.
        TestSupportFragments.waitFor(() -> {
            // The row is looked up afresh on every poll rather than kept, then its centre pixel is
            // compared with the green set by install().
            Bitmap icon = ((BitmapDrawable) ((ImageView) row(shown(page(pager, 0)), "Zeta Notes").findViewById(R.id.icon)).getDrawable()).getBitmap();
            return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2) == Color.GREEN;
        });
        // The check is repeated outside waitFor so that the final state is reported through a
        // plain assertion.
        Bitmap icon = ((BitmapDrawable) ((ImageView) row(shown(page(pager, 0)), "Zeta Notes").findViewById(R.id.icon)).getDrawable()).getBitmap();
        assertEquals(Color.GREEN, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
    }

    @Test
    public void tappingAnAppStartsItAndItsInfoButtonOpensItsSettings() {
        // The launcher resolve info is registered before open(), so that the tap can find a launch
        // activity for the package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.zeta");
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.zeta";
        main.activityInfo.name = "com.example.zeta.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, main);
        ViewPager pager = open();
        AbsListView list = shown(page(pager, 0));
        int position = labels(page(pager, 0)).indexOf("Zeta Notes");
        // The click is fired as the list would fire it on a tap, with the adapter position used as
        // both position and id.
        list.performItemClick(row(list, "Zeta Notes"), position, position);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.zeta", started.getComponent().getPackageName());

        // The info button in the same row starts the app details settings action. Its data URI is
        // "package:" followed by the package name.
        row(list, "Zeta Notes").findViewById(R.id.info).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.example.zeta", details.getData().toString());
    }

    @Test
    public void selectingAppsShowsTheCountAndSelectAllChecksEveryRow() {
        ViewPager pager = open();
        AppListLayout page = page(pager, 0);
        AbsListView list = shown(page);
        // Tapping the icon, rather than the row itself, starts the action mode with that one item
        // checked, and it shows the bottom menu.
        row(list, "Zeta Notes").findViewById(R.id.icon).performClick();
        TestSupportFragments.idle();
        assertTrue(page.isActionModeActive());
        assertEquals(1, page.getCheckedItems().size());
        assertEquals("Zeta Notes", page.getCheckedItems().get(0).getLabel());
        View bar = TestSupportFragments.current(activity).getView().findViewById(R.id.bottom_menu_layout);
        assertEquals(View.VISIBLE, bar.getVisibility());

        activity.getWindow().getDecorView().findViewById(R.id.menu_select_all).performClick();
        TestSupportFragments.idle();
        // After select all, the number of checked items equals the adapter's count on this tab.
        assertEquals(list.getAdapter().getCount(), page.getCheckedItems().size());
        // Everything selected: the same item deselects all and ends the selection.
        activity.getWindow().getDecorView().findViewById(R.id.menu_select_all).performClick();
        TestSupportFragments.idle();
        assertFalse(page.isActionModeActive());
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** A finger held on the view until the long press fires. */
    private static void longPress(AbsListView list, View child) {
        // The centre of the child is used. Child positions are already relative to the list, so
        // they serve as touch coordinates.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The main looper is advanced past the long-press timeout plus a 200 ms margin, so that
        // the pending long-press callback fires before the up event arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // The up event keeps the original down time, so both events belong to one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TestSupportFragments.idle();
    }

    @Test
    public void selectAllInTheGridChecksTheGridsRows() {
        // View type 2 is saved for the app location's key 0 before open(), so the page is built
        // showing its grid.
        ViewSettings.setViewType(RuntimeEnvironment.getApplication(), StorageLocation.APP, 0, false, 2);
        ViewPager pager = open();
        AppListLayout page = page(pager, 0);
        AbsListView grid = shown(page);
        assertEquals(R.id.grid, grid.getId());
        // The grid shows names only.
        assertEquals(Arrays.asList("Zeta Notes"), TestSupportFragments.texts(row(grid, "Zeta Notes")));
        // Here the selection starts with a long press on the grid cell.
        longPress(grid, row(grid, "Zeta Notes"));
        assertEquals(1, page.getCheckedItems().size());
        activity.getWindow().getDecorView().findViewById(R.id.menu_select_all).performClick();
        TestSupportFragments.idle();
        // Select all in the grid checks as many items as the grid's adapter holds.
        assertEquals(grid.getAdapter().getCount(), page.getCheckedItems().size());
    }
}
