/*
 * Reports the outcome of a file operation: destination, request code, result text and success
 * flag.
 */
package com.zaldenex.filemanager.listener;

import com.zaldenex.filemanager.StorageLocation;

public interface OperationCallback {

    void onFileOperation(StorageLocation destination, int requestCode, String result, boolean success);

}
