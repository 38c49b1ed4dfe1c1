/*
 * Keeps a back stack of visited folders, with their list position and offset, for each pair of
 * storage and slot. getInstance caches one instance per pair in a static map. push ignores null
 * and repeats of the top entry and keeps at most 16 entries, dropping the oldest; pop returns
 * entries in reverse order. save records a visit as a history bookmark in the database on a serial
 * background task.
 */
package com.zaldenex.filemanager.bookmark;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.PathUtils;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class NavigationHistory {


    private static Map<String,NavigationHistory> instances = new HashMap<>();
    private Stack<HistoryEntry> stack;
    private final StorageLocation storage;
    private final int slot;
    public static NavigationHistory getInstance(StorageLocation storage, int slot) {
        // The key is the storage id followed by the slot number as text; a new instance is created
        // only the first time a key is seen.
        final String key = storage.getId() + slot;
        if (!instances.containsKey(key)){
            instances.put(key, new NavigationHistory(storage, slot));
        }
        return instances.get(key);
    }

    protected NavigationHistory(StorageLocation storage, int slot) {
        stack = new Stack<HistoryEntry>();
        this.storage = storage;
        this.slot = slot;
    }

    /**
     * Skips a null file and a file that compares equal to the top entry, so repeated visits to one
     * folder add one entry. On the 17th distinct push, index 0, the oldest entry, is removed,
     * keeping the size at 16.
     */
    public void push(FileEntry file, int position, int offset) {
        HistoryEntry entry = new HistoryEntry(file, position, offset);
        if (file != null && (stack.empty() ||
                stack.peek().file.compareTo(entry.file) != 0)) {
            stack.push(entry);
            if (stack.size() > 16) {
                stack.remove(0);
            }
        }

    }

    /**
     * executeSerially runs the saves one after another, in the order they were requested.
     */
    public void save(Context context, FileEntry file) {
        new HistorySaveTask(context, file).executeSerially();
    }

    class HistorySaveTask extends PriorityAsyncTask<Void, Void, Boolean> {

        FileEntry file;
        Context context;

        public HistorySaveTask(Context context, FileEntry file) {
            super(Priority.NORMAL);
            this.file = file;
            this.context = context;
        }

        /**
         * A full database is reported and other SQLite errors are ignored; the result is true in
         * both cases, so callers cannot tell whether the write succeeded.
         */
        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                Bookmark bookmark = Bookmark.create(storage, slot, file.getPath(), file.getName(), file.isDirectory());
                BookmarkDatabase.addBookmark(context, bookmark, false);
            } catch (SQLiteFullException  e) {
                CrashReporter.getInstance().event("ADD_HISTORY_ERROR! SQLITEFULL").submit();

            } catch (SQLiteException e) {
            }
            return true;
        }

    }

    /**
     * Returns null instead of throwing when the stack is empty.
     */
    public HistoryEntry pop() {
        if (!stack.empty()) {
            return stack.pop();
        } else {
            return null;
        }
    }

    public void clear() {
        stack.clear();
    }

    /**
     * A path that is not normalized is reported and yields null. Stack iteration runs from the
     * bottom, so the oldest matching entry is returned.
     */
    public FileEntry findByPath(String path) {
        if (PathUtils.isNormalized(path) == false) {
            CrashReporter.getInstance().event("INVALID PATH FIND HISTORY").withTrace().detail(path).submit();
            return null;
        }
        for (HistoryEntry e : stack) {
            if (PathUtils.isSamePath(path, e.file.getPath())) {
                return e.file;
            }
        }
        return null;

    }

    /**
     * Holds a visited folder together with the position and offset given to push, for use when
     * going back to it.
     */
    public static class HistoryEntry {
        FileEntry file;
        int position;
        int offset;

        public int getPosition() {
            return position;
        }

        public int getOffset() {
            return offset;
        }

        public FileEntry getFile() {
            return file;
        }

        HistoryEntry(FileEntry file, int position, int offset) {
            this.file = file;
            this.position = position;
            this.offset = offset;
        }
    }


}
