package com.zaldenex.filemanager;

import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

/**
 * Host part of every Robolectric test (registered in META-INF/services): before each test's
 * Application starts, the device gets its primary external storage as a phone has it: one
 * directory for the whole run (the app caches the path, as it does on a device), mounted,
 * emulated, not removable, with the public folders (DCIM, Music...) inside it. Robolectric's
 * default is "removed" storage with no state per directory, which a device never reports.
 *
 * <p>Also, the process-wide local broadcast manager (support library) starts each test without
 * the receivers of the screens of earlier tests: those screens are gone, but as Robolectric
 * keeps the library's singleton for the whole run, each of them would still react to the app's
 * local broadcasts (e.g. every earlier home screen reloading on a storage change at once).
 */
public class TestSupportDevice implements TestEnvironmentLifecyclePlugin {

    private static final File PRIMARY = primary();

    /**
     * target/primary-storage, emptied when the first test of the run starts (a system property
     * marks it for the sandboxes that load this class later).
     */
    private static File primary() {
        String path = System.getProperty("testsupport.primaryStorage");
        if (path == null) {
            File dir = new File("target", "primary-storage").getAbsoluteFile();
            delete(dir);
            path = dir.getPath();
            System.setProperty("testsupport.primaryStorage", path);
        }
        return new File(path);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Override
    public void onSetupApplicationState() {
        PRIMARY.mkdirs();
        Path path = PRIMARY.toPath();
        ShadowEnvironment.setExternalStorageDirectory(path);
        ShadowEnvironment.setExternalStoragePublicDirectory(path);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(PRIMARY, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        ShadowEnvironment.setExternalStorageEmulated(PRIMARY, true);
        ShadowEnvironment.setExternalStorageRemovable(PRIMARY, false);
        forgetLocalReceivers();
    }

    private static void forgetLocalReceivers() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
