/*
 * A FileException that only wraps a cause, with no path.
 */
package com.zaldenex.filemanager.exception;

public class CauseWrapperException extends FileException {

    public CauseWrapperException(Throwable t) {
        super(t);
    }

}
