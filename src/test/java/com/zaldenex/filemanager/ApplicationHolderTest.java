/*
 * Runs the app start again for each test on a fresh install and checks what it sets up. It also
 * checks how package broadcasts reach path listeners, how resumed activities are counted, and how
 * crash reporting chains to the previous handler. Setup saves the static state that the start
 * overwrites: the holder and three AppLaunchState fields, read by reflection. It then clears both
 * preference stores and calls Application.onCreate. Teardown writes the saved values back, so
 * later tests in the same JVM find the holder they built. The crash test saves and restores its
 * own static state.
 */
package com.zaldenex.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;

import com.zaldenex.filemanager.activity.SettingsActivity;
import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.core.LocalBroadcastManager;
import com.zaldenex.filemanager.license.purchase.LicenseManager;
import com.zaldenex.filemanager.listener.PathListener;
import com.zaldenex.filemanager.receiver.StorageCheckReceiver;
import com.zaldenex.filemanager.user.AppLaunchState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * The app start (FileManagerApp.onCreate -> ApplicationHolder). The app's singletons live as long
 * as the test JVM, so the holder built by an earlier test is put aside and the start runs again
 * for this test's Application, as it does when the process starts; the holder is put back after.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationHolderTest {

    /**
     * Holder from an earlier test; put back after this test so its singletons stay consistent.
     */
    private ApplicationHolder previous;
    /**
     * Saved context, launch count and navigation type cache, in that order; restore() depends on
     * that order.
     */
    private Object[] launchState;
    private final List<String> paths = new ArrayList<String>();

    @Before
    public void restartApp() {
        previous = ApplicationHolder.instance;
        launchState = new Object[] {ReflectionHelpers.getStaticField(AppLaunchState.class, "context"),
                ReflectionHelpers.getStaticField(AppLaunchState.class, "launchCount"),
                ReflectionHelpers.getStaticField(AppLaunchState.class, "navigationTypeCache")};
        // Cleared so the app provider is built again against this test's Application.
        ReflectionHelpers.setStaticField(AppFileProvider.class, "instance", null);
        // A fresh install (this test's application may have started the process already).
        Application app = RuntimeEnvironment.getApplication();
        // Both stores are cleared so the start takes its first-launch path: counting, drawing a
        // navigation type, recording the install.
        app.getSharedPreferences("USER_SETTINGS", Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Without this the start would find a holder and build nothing, as the second-start check
        // below shows.
        ApplicationHolder.instance = null;
        app.onCreate();
    }

    @After
    public void restore() {
        ApplicationHolder.instance = previous;
        ReflectionHelpers.setStaticField(AppLaunchState.class, "context", launchState[0]);
        ReflectionHelpers.setStaticField(AppLaunchState.class, "launchCount", launchState[1]);
        ReflectionHelpers.setStaticField(AppLaunchState.class, "navigationTypeCache", launchState[2]);
        // Cleared again so no provider built against this test's Application outlives it.
        ReflectionHelpers.setStaticField(AppFileProvider.class, "instance", null);
    }

    @Test
    public void startSetsUpTheAppsServicesFirstLaunchStateAndStorageCheck() {
        Application app = RuntimeEnvironment.getApplication();
        // Checks identity, not equals: the holder must keep the very Application it was started
        // with.
        assertTrue(ApplicationHolder.getInstance().getAppContext() == app);
        assertNotNull(LocalBroadcastManager.getInstance());
        assertNotNull(LicenseManager.getInstance());
        assertNotNull(com.zaldenex.filemanager.cache.LocalManager.getInstance());

        // First launch of this install: counted, navigation type drawn, install recorded, the
        // recycle bin follows the navigation type.
        SharedPreferences user = app.getSharedPreferences("USER_SETTINGS", Context.MODE_PRIVATE);
        // The stored count reads 2 after this one start from cleared preferences.
        assertEquals(2L, user.getLong("launch_count", 0));
        int type = Integer.parseInt(user.getString("navigation_type", "0"));
        // The type is stored as a string; the drawn value must lie between 1 and 6.
        assertTrue(type >= 1 && type <= 6);
        assertTrue(user.getLong("first_launch_time", 0) > 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default passed is the opposite of the expected value, so a missing preference fails
        // instead of passing.
        assertEquals(type == 5 || type == 6, prefs.getBoolean("use_recycle_bin", !(type == 5 || type == 6)));
        // The start must write a two-digit threshold from 95 to 98.
        assertTrue(prefs.getString("storage_full_threshold", "").matches("9[5-8]"));

        // Logging: "FileManager.<class>" loggers under a WARNING root.
        assertEquals("FileManager.StorageUtils", LogUtils.getClassLogger(StorageUtils.class).getName());
        // The empty name is the root logger; the start must set it to WARNING.
        assertEquals(Level.WARNING, LogManager.getLogManager().getLogger("").getLevel());

        // The storage-full check is scheduled twice a day.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // getNextScheduledAlarm returns null when no alarm was set, so the start must have
        // scheduled one.
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());
        // The alarm's PendingIntent must aim at the storage check receiver.
        assertEquals(StorageCheckReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A second start of the same process builds nothing new.
        ApplicationHolder holder = ApplicationHolder.getInstance();
        // Called with a holder already present, initialize keeps that instance and does not count
        // another launch.
        ApplicationHolder.initialize(app);
        assertTrue(holder == ApplicationHolder.getInstance());
        assertEquals(2L, user.getLong("launch_count", 0));
    }

    @Test
    public void packageBroadcastsUpdateTheAppListAndReachTheRegisteredPathListeners() {
        Application app = RuntimeEnvironment.getApplication();
        PathListener listener = new PathListener() {
            @Override
            public void onPathChanged(String newPath) {
                paths.add(newPath);
            }
        };
        PathListener removed = new PathListener() {
            @Override
            public void onPathChanged(String newPath) {
                paths.add("removed listener: " + newPath);
            }
        };
        ApplicationHolder.getInstance().addListener(listener);
        // This listener is added and removed at once; the two recorded paths below prove it was
        // never called.
        ApplicationHolder.getInstance().addListener(removed);
        ApplicationHolder.getInstance().removeListener(removed);
        // The package must be absent before the install, or the check after the broadcast would
        // prove nothing.
        assertFalse(names(AppFileProvider.getInstance(app).getApps("APPS_ALL")).contains("com.example.added"));

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.added";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.name = "Added";
        // Registers the package with the shadow package manager, so a rescan of installed apps can
        // find it.
        shadowOf(app.getPackageManager()).installPackage(info);
        // The "package:" uri carries the package name, as the platform's own broadcast does.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        // Runs the receiver and any work it posted before the app list is read.
        TestSupportFragments.idle();
        assertTrue(names(AppFileProvider.getInstance(app).getApps("APPS_ALL")).contains("com.example.added"));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.added")));
        TestSupportFragments.idle();
        assertFalse(names(AppFileProvider.getInstance(app).getApps("APPS_ALL")).contains("com.example.added"));
        // Listeners get the broadcast's action string as the path: exactly one call per broadcast,
        // in order.
        assertEquals(2, paths.size());
        assertEquals(Intent.ACTION_PACKAGE_ADDED, paths.get(0));
        assertEquals(Intent.ACTION_PACKAGE_REMOVED, paths.get(1));
        // Removed so the holder does not keep a listener that writes to this test's list.
        ApplicationHolder.getInstance().removeListener(listener);
    }

    @Test
    public void resumedActivitiesAreCounted() {
        assertFalse(ApplicationHolder.getInstance().hasResumedActivity());
        // setup() takes the activity through create, start and resume, so the holder counts it as
        // resumed.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertTrue(ApplicationHolder.getInstance().hasResumedActivity());
        controller.pause();
        // After pause the count falls back, so a resumed activity is counted only while it is
        // resumed.
        assertFalse(ApplicationHolder.getInstance().hasResumedActivity());
        controller.stop().destroy();
    }

    @Test
    public void crashesAreReportedAndHandedOnToTheHandlerThatWasThereBefore() {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // Saved so the finally block can put the JVM's handler back whatever the assertions do.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // A process as the runtime starts it: a default handler is set before the Application is
        // constructed.
        ReflectionHelpers.setStaticField(ApplicationReporter.class, "initialized", false);
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn.add(e);
            }
        });
        TestSupportLog crashes = new TestSupportLog("CrashReporter");
        try {
            new FileManagerApp();
            // The second construction must not disturb the chain: the crash is still handed on
            // exactly once.
            new FileManagerApp();
            RuntimeException crash = new IllegalStateException("boom");
            // Calls the installed default handler directly, with a named thread, so the report can
            // be checked for that name.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker-1"), crash);
            assertEquals(1, handedOn.size());
            // Identity check: the earlier handler gets the same Throwable object, not a wrapper.
            assertTrue(handedOn.get(0) == crash);
            String report = crashes.messages().toString();
            // The report logged under "CrashReporter" must name the crashing thread.
            assertTrue(report, report.contains("UNCAUGHT EXCEPTION") && report.contains("worker-1"));

            // With no handler before it (a plain JVM), the crash is printed, not passed round and
            // round through the thread group, which would hand it back to the default handler.
            ReflectionHelpers.setStaticField(ApplicationReporter.class, "initialized", false);
            // No earlier handler, as in a plain JVM.
            Thread.setDefaultUncaughtExceptionHandler(null);
            new FileManagerApp();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker-2"), crash);
            // The crash is still reported, and the call returns instead of looping.
            assertTrue(crashes.messages().toString().contains("worker-2"));
        } finally {
            crashes.close();
            Thread.setDefaultUncaughtExceptionHandler(installed);
            // The flag is left set after the test, so later constructions of the app in this JVM
            // do not install the reporter again.
            ReflectionHelpers.setStaticField(ApplicationReporter.class, "initialized", true);
        }
    }

    /**
     * Package names of the listed apps, so membership can be checked by name.
     */
    private static List<String> names(List<ApkItem> items) {
        List<String> names = new ArrayList<String>();
        for (ApkItem item : items) {
            names.add(item.getPackageName());
        }
        return names;
    }
}
