package com.zaldenex.filemanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.SortOrder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Small test data on the device's primary storage, and waiting for background work.
 */
public class TestSupportFiles {

    /** A new empty folder on the primary storage, named after prefix. */
    public static File newFolder(String prefix) {
        File dir = new File(Environment.getExternalStorageDirectory(), prefix + "-" + System.nanoTime());
        assertTrue(dir.mkdirs());
        return dir;
    }

    /** A file of size zero bytes in dir. */
    public static File write(File dir, String name, int size) throws IOException {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(new byte[size]);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Idles the main looper until condition holds, for up to 10 s (background tasks post their
     * results to it); returns the last answer.
     */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /** The entries sorted by name, each as "name/" (a folder) or "name:size". */
    public static List<String> names(List<FileEntry> entries) {
        List<String> names = new ArrayList<String>();
        for (FileEntry e : FileUtils.sortFiles(entries, SortOrder.getByName("NameUp"))) {
            names.add(e.getName() + (e.isDirectory() ? "/" : ":" + e.getSize()));
        }
        return names;
    }
}
