/*
 * A FileException that only wraps a cause, with no path.
 */
package com.zaldenex.filemanager.exception;

public class WrappedFileException extends FileException {

    public WrappedFileException(Throwable t) {
        super(t);
    }

}
