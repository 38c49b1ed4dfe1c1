package com.zaldenex.filemanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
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
 *
 * <p>The device's media store is Robolectric's (FakeMediaProvider); startMediaStore() and
 * scanMediaFile() play the media provider and scanner.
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

    /**
     * Brings the media store up on the main thread, as a device's media provider runs before an
     * app starts: one query opens its SQLite database and reads it. Robolectric runs the store on
     * the calling thread and binds each native SQLite method on its first call, through a chain
     * deeper than the app's 32 KB worker stacks hold. The store exists only once Robolectric has
     * made the Application, after onSetupApplicationState (its only hook), so the host calls this
     * before it starts the launcher activity.
     */
    public static void startMediaStore() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Files.getContentUri("external"), null, null, null, null);
        cursor.getCount();
        cursor.close();
    }

    /**
     * What a device's media scanner does for a file: its row (path, size, modified time) in the
     * media store. Robolectric's store names an inserted file itself, so the path is set after.
     */
    public static void scanMediaFile(File file) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        Uri row = resolver.insert(MediaStore.Files.getContentUri("external"), values);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        resolver.update(row, values, null, null);
    }
}
