/*
 * Runs one directory search on a storage location and reports results through a FileListCallback.
 * It also exposes a cancel flag that the file system's search can poll through the Cancellable
 * interface. search resolves the start path, using the storage root when it is null, and looks up
 * the entry. It then hands the entry, filter, hidden-file setting, listener and this task to
 * FileSystem.search. The file system is acquired before the lookup and released in finally, so
 * each call holds it only for its own duration.
 */
package com.zaldenex.filemanager.search;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.ViewSettings;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.listener.FileListCallback;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.socialnmobile.commons.reporter.CrashReporter;

/**
 * 폴더내의 파일들의 목록을 가져오는 파일 검색 작업에 필요한 모든 상태를 담고 있다.
 */
public class SearchTask implements Cancellable {

    private FileListCallback listener;

    boolean cancelled;
    Context context;
    StorageLocation storage;
    int storageId;

    public SearchTask(Context context, StorageLocation storage, int storageId, FileListCallback listener) {
        this.context = context;
        this.storage = storage;
        this.storageId = storageId;
        this.listener = listener;
    }

    /**
     * Synchronized together with isCancelled so that a cancel from another thread is seen by code
     * polling isCancelled. It always reports success.
     */
    public synchronized boolean cancel() {
        this.cancelled = true;
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public void search(String path, String filter) {

        boolean showHidden = ViewSettings.isShowHidden(context, storage, storageId, false);

        FileSystem fileSystem = FileSystemRegistry.getOrCreate(storage, storageId);

        fileSystem.acquire();

        if (path == null) {
            path = storage.getRootPath();
        }

        // Clears any earlier cancel, so the same task can run again. A cancel issued before this
        // line has no effect on this run.
        cancelled = false;
        try {
            FileEntry entry = fileSystem.getEntry(path);
            // A missing entry and a non-directory both end in the FileException branch, which
            // calls onLoadFinished and returns.
            if (entry == null) {
                throw new FileException();
            }
            if (!entry.isDirectory()) {
                CrashReporter.getInstance()
                        .message("SEARCH NOT DIRECTORY")
                        .data((Object) (storage.getId() + ":" + path))
                        .send();
                throw new FileException();
            }
            fileSystem.search(
                    entry,
                    filter,
                    showHidden,
                    listener,
                    this);
            if (isCancelled()) {
                listener.onLoadStarted();
            }
        } catch (FileException e) {
            listener.onLoadFinished();
            return;
        } finally {
            fileSystem.release();
        }

    }
}
