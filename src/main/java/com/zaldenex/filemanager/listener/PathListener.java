/*
 * Single-method callback that receives the new path whenever a path changes.
 */
package com.zaldenex.filemanager.listener;

public interface PathListener {

    void onPathChanged(String newPath);

}
