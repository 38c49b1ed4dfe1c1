/*
 * Checks the figures TaskProgress gives for display, using the stats object of a DownloadTask
 * built on the SYSTEM file system with no entries. JUnit makes a new instance of the test class
 * for each test, so each test starts from fresh figures.
 */
package com.zaldenex.filemanager.backup;

import static org.junit.Assert.assertEquals;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystemRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The figures the progress bar, the percentage and the notification show.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskProgressTest {

    /**
     * Only the stats object is used; the task is built with a null first argument and an empty
     * entry list.
     */
    private final TaskProgress progress = new DownloadTask(null,
            FileSystemRegistry.getOrCreate(StorageLocation.SYSTEM, 0), new ArrayList<FileEntry>()).getStats();

    @Test
    public void bytesAboveTheBarsRangeAreCountedInKilobytes() {
        assertEquals("0%", progress.getPercentText());
        progress.setTotalBytes(3L * 1024 * 1024 * 1024);
        progress.addDoneBytes(1024L * 1024 * 1024);
        // 3 GiB is 3,221,225,472 bytes, more than an int can hold. The figures shown are therefore
        // in kilobytes: a total of 3,145,728 and progress of 1,048,576, and one third of that
        // gives 33.33%.
        assertEquals(3 * 1024 * 1024, progress.getDisplayTotal());
        assertEquals(1024 * 1024, progress.getDisplayProgressValue());
        assertEquals(String.format("%.2f%%", 33.33f), progress.getPercentText());
    }

    @Test
    public void deletesCountItemsInsteadOfBytes() {
        // With the indeterminate flag set, the figures are item counts and the 1000 bytes are
        // ignored. One success and one failure make 2 of 4, which gives 50% and "2 / 4".
        progress.setIndeterminate(true);
        progress.setTotalBytes(1000);
        progress.setTotalCount(4);
        progress.addResult(TaskProgress.ItemResult.SUCCESS, 1);
        progress.addResult(TaskProgress.ItemResult.FAILURE, 1);
        assertEquals(4, progress.getDisplayTotal());
        assertEquals(2, progress.getDisplayProgressValue());
        assertEquals(String.format("%.2f%%", 50f), progress.getPercentText());
        assertEquals("2 / 4", progress.getCountSummary());
    }
}
