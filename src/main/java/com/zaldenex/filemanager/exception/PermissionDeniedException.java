/*
 * ExceptionFactory creates this with the path and cause when a message contains "EACCES";
 * cause-only and empty forms also exist.
 */
package com.zaldenex.filemanager.exception;

public class PermissionDeniedException extends FileException {

    public PermissionDeniedException(Throwable t) {
        super(t);
    }

    public PermissionDeniedException() {
        super();
    }

    public PermissionDeniedException(String path, Throwable t) {
        super(path, t);
    }

}
