/*
 * Offers three of FileException's constructors, without the one taking both a path and a cause.
 */
package com.zaldenex.filemanager.exception;

public class OtherFileException extends FileException {

    public OtherFileException(Throwable t) {
        super(t);
    }

    public OtherFileException() {
        super();
    }

    public OtherFileException(String path) {
        super(path);
    }

}
