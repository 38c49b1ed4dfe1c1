/*
 * Callback contract for reporting an action, a result with a code and extra text, or a click on a
 * storage location.
 */
package com.zaldenex.filemanager.listener;

import com.zaldenex.filemanager.StorageLocation;

public interface FileActionListener {

    void onFileAction(StorageLocation location, int action);

    void onFileResult(StorageLocation location, String path, int resultCode, String extra);

    void onFileClicked(StorageLocation location);
 }
