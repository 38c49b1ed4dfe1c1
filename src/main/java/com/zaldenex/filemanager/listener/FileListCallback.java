/*
 * Callback contract for a list load: start, delivery of the loaded FileEntry items, and finish.
 */
package com.zaldenex.filemanager.listener;

import com.zaldenex.filemanager.local.FileEntry;

import java.util.List;

public interface FileListCallback {

    void onItemsLoaded(List<FileEntry> items);

    void onLoadStarted();

    void onLoadFinished();

}
