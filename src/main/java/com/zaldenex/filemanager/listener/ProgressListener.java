/*
 * Receives progress updates as a current amount paired with a total.
 */
package com.zaldenex.filemanager.listener;

public interface ProgressListener {

    void onProgress(long progress, long total);

}
