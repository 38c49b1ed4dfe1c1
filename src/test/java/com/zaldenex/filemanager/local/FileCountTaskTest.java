/*
 * Runs FileCountTask on a local selection and records each listener callback as a string in calls,
 * so both the values and the order of progress and finish can be checked. count starts the task
 * with executeParallel and waits through idleUntil until onFinished has set stats.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileCountTaskTest {

    private final List<String> calls = new ArrayList<String>();
    private Map<String, FileCountTask.CountStats> stats;

    /**
     * stats stays null until onFinished sets it, which is what idleUntil waits for; it is never
     * reset, so a second call in the same test would return without waiting.
     */
    private void count(FileSystem fs, List<FileEntry> items, boolean skipRecycleBin) throws Exception {
        new FileCountTask(fs, items, skipRecycleBin, new FileCountTask.CountListener() {
            @Override
            public void onProgress(int fileCount, int directoryCount, long size) {
                calls.add("progress " + fileCount + "/" + directoryCount + "/" + size);
            }

            @Override
            public void onFinished(int fileCount, int directoryCount, long size, Map<String, FileCountTask.CountStats> counts) {
                calls.add("finished " + fileCount + "/" + directoryCount + "/" + size);
                stats = counts;
            }
        }).executeParallel();
        assertTrue(TestSupportFiles.idleUntil(() -> stats != null));
    }

    @Test
    public void countsTheFilesFoldersAndBytesOfTheSelectionAndEachFoldersTotal() throws Exception {
        File dir = TestSupportFiles.newFolder("count");
        File folder = new File(dir, "folder");
        assertTrue(new File(folder, "sub").mkdirs());
        TestSupportFiles.write(folder, "a.txt", 10);
        TestSupportFiles.write(new File(folder, "sub"), "b.txt", 20);
        // A 1000-byte file with a recycle-bin name, so counting it would show plainly in the
        // totals.
        TestSupportFiles.write(folder, ".$recycle_bin$_1_0", 1000);
        File single = TestSupportFiles.write(dir, "c.txt", 5);
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        FileEntry folderEntry = fs.getEntry(folder.getAbsolutePath());
        // The retain count before the task, compared at the end to show that the task gives back
        // what it took.
        int users = fs.getRetainCount();

        count(fs, Arrays.asList(folderEntry, fs.getEntry(single.getAbsolutePath())), true);
        // files, folders, bytes; recycled items inside the selection are left out.
        assertEquals("finished 3/2/35", calls.get(calls.size() - 1));
        assertEquals("progress 3/2/35", calls.get(calls.size() - 2));
        // The folder's own total is 10 + 20 = 30, without the 1000 recycled bytes; the selected
        // plain file gets no entry, so the map holds one.
        assertEquals(30, stats.get(folderEntry.getUri()).totalSize);
        assertEquals(1, stats.size());
        // The file system is let go once the count is delivered.
        assertEquals(users, fs.getRetainCount());
    }
}
