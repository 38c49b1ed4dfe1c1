/*
 * Checks where per-file cache folders are placed and which files the background cleanup removes,
 * under Robolectric with the application context. Folder paths are built from a root, the location
 * name, the key and the hash of the entry's path. The cleanup test plants files with backdated
 * modification times on either side of the one-hour and two-week limits, then waits until the old
 * ones are gone before checking what survived.
 */
package com.zaldenex.filemanager.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystemRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheDirectoriesTest {

    /**
     * HOUR is a long, so multiples such as 15 * 24 * HOUR are computed in long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * Makes the folder if it is missing, writes a one-byte file and moves its modification time
     * back by age milliseconds, so cleanup sees the file as that old. The asserts fail the test if
     * the folder can't be made or the time can't be set.
     */
    private static File aged(File dir, String name, long age) throws Exception {
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File file = TestSupportFiles.write(dir, name, 1);
        assertTrue(file.setLastModified(System.currentTimeMillis() - age));
        return file;
    }

    @Test
    public void aFilesCacheCopyHasItsOwnFolderPerLocationKeyAndPath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileEntry entry = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 3).getHelper().fromPath("/docs/a.txt");
        File dir = CacheDirectories.getFileCacheDir(context, entry);
        assertTrue(dir.isDirectory());
        // For example, the recycle bin with key 3 and path /docs/a.txt gives <cache
        // root>/recycle_bin/3/<hash of "/docs/a.txt">, so the path itself never becomes nested
        // folder names.
        assertEquals(new File(CacheDirectories.getCacheRoot(context), "recycle_bin/3/" + "/docs/a.txt".hashCode()), dir);
        File temp = CacheDirectories.getTempFileCacheDir(context, entry);
        assertEquals(new File(CacheDirectories.getTempDir(context), "recycle_bin/3/" + "/docs/a.txt".hashCode()), temp);
        assertTrue(temp.isDirectory());
    }

    @Test
    public void cleanupDropsTempFilesAfterAnHourAndCachedFilesAfterTwoWeeks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // System.nanoTime() in the names gives each run fresh folders instead of ones left by an
        // earlier run.
        File temp = new File(CacheDirectories.getTempDir(context), "t" + System.nanoTime());
        // Two hours is past the one-hour limit for temp files, and half an hour is within it.
        final File oldTemp = aged(temp, "old", 2 * HOUR);
        File newTemp = aged(temp, "new", HOUR / 2);
        File cached = new File(CacheDirectories.getCacheRoot(context), "c" + System.nanoTime());
        // Fifteen days is past the two-week limit, and thirteen days is within it. The old file
        // sits alone in a sub folder so the test can also see that folder go once it is empty.
        final File oldCached = aged(new File(cached, "sub"), "old", 15 * 24 * HOUR);
        File newCached = aged(cached, "new", 13 * 24 * HOUR);

        // The cleanup runs as an async task, so the test waits with idleUntil for both old files
        // to disappear before it checks the newer ones.
        new CacheDirectories.CacheCleanupTask(context).executeParallel();
        assertTrue(TestSupportFiles.idleUntil(() -> !oldTemp.exists() && !oldCached.exists()));
        assertTrue(newTemp.exists());
        assertTrue(newCached.exists());
        // A folder left empty goes too.
        assertFalse(new File(cached, "sub").exists());
    }
}
