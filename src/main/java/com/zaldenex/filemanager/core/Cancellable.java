/*
 * Single-method contract for asking whether a task has been cancelled; PriorityAsyncTask
 * implements it.
 */
package com.zaldenex.filemanager.core;

public interface Cancellable {
    public boolean isCancelled();
}
