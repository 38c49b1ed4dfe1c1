/*
 * Returned by ExceptionFactory when an error message contains "EFBIG".
 */
package com.zaldenex.filemanager.exception;

public class FileTooLargeException extends FileException {

    public FileTooLargeException(String path, Throwable t) {
        super(path, t);
    }

}
