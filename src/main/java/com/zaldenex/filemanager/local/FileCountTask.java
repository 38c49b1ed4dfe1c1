package com.zaldenex.filemanager.local;

import android.os.SystemClock;

import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.FileException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Counts the files and folders in the given entries and their subtrees, and adds up the file
 * sizes. The given entries count too: a selected folder is one folder, a selected file one file.
 * The listener gets the counts in the order (files, folders, bytes): as progress while the walk
 * runs, then once more with the final values before onFinished. A cancelled count calls neither.
 */
public class FileCountTask extends PriorityAsyncTask<Void, Void, FileCountTask.Counts> {

    public interface CountListener {
        void onProgress(int fileCount, int directoryCount, long size);

        void onFinished(int fileCount, int directoryCount, long size, Map<String, CountStats> counts);
    }

    /**
     * Totals of one given folder, kept under the folder's path key.
     */
    public static class CountStats {
        public long totalSize;
    }

    static class Counts {
        int fileCount;
        int directoryCount;
        long size;
        Map<String, CountStats> stats = new HashMap<String, CountStats>();
    }

    private final FileSystem fileSystem;
    private final List<FileEntry> files;
    private final boolean skipRecycleBin;
    private final CountListener listener;

    // Running totals, read by onProgressUpdate on the main thread.
    private volatile int fileCount;
    private volatile int directoryCount;
    private volatile long size;

    /**
     * skipRecycleBin: children that are recycle-bin items are left out, as the delete walk does
     * when it deletes inside the recycle bin.
     */
    public FileCountTask(FileSystem fileSystem, List<FileEntry> files, boolean skipRecycleBin, CountListener listener) {
        super(Priority.NORMAL);
        this.fileSystem = fileSystem;
        this.files = files;
        this.skipRecycleBin = skipRecycleBin;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Held until the result or the cancellation is delivered.
        fileSystem.acquire();
    }

    @Override
    protected Counts doInBackground2(Void... params) {
        Counts counts = new Counts();
        long lastUpdate = 0;
        for (FileEntry item : files) {
            long itemSize = 0;
            Stack<FileEntry> stack = new Stack<FileEntry>();
            stack.push(item);
            while (!stack.isEmpty()) {
                if (isCancelled()) {
                    return counts;
                }
                FileEntry f = stack.pop();
                if (f.isDirectory()) {
                    counts.directoryCount++;
                    try {
                        for (FileEntry child : fileSystem.listFiles(f)) {
                            if (skipRecycleBin && RecycleBinFileSystem.isInRecycleBin(child)) {
                                continue;
                            }
                            stack.push(child);
                        }
                    } catch (FileException e) {
                        // An unreadable folder adds nothing below it.
                    }
                } else {
                    long length = f.getSize();
                    counts.fileCount++;
                    counts.size += length;
                    itemSize += length;
                }

                // At most one progress update every 100 ms.
                long time = SystemClock.uptimeMillis();
                if (time - lastUpdate >= 100L) {
                    lastUpdate = time;
                    fileCount = counts.fileCount;
                    directoryCount = counts.directoryCount;
                    size = counts.size;
                    publishProgress();
                }
            }
            if (item.isDirectory()) {
                CountStats stats = new CountStats();
                stats.totalSize = itemSize;
                counts.stats.put(item.getUri(), stats);
            }
        }
        return counts;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        listener.onProgress(fileCount, directoryCount, size);
    }

    @Override
    protected void onPostExecute(Counts counts) {
        fileSystem.release();
        listener.onProgress(counts.fileCount, counts.directoryCount, counts.size);
        listener.onFinished(counts.fileCount, counts.directoryCount, counts.size, counts.stats);
    }

    @Override
    protected void onCancelled(Counts counts) {
        fileSystem.release();
    }
}
