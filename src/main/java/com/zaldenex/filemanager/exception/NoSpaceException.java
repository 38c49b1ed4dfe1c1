/*
 * Returned by ExceptionFactory when an error message contains "ENOSPC".
 */
package com.zaldenex.filemanager.exception;

public class NoSpaceException extends FileException {

    public NoSpaceException(String path, Throwable t) {
        super(path, t);
    }

}
