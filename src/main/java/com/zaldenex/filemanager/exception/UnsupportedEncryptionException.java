/*
 * Returned by ExceptionFactory when a message reports that an unsupported encryption feature was
 * used.
 */
package com.zaldenex.filemanager.exception;

public class UnsupportedEncryptionException extends FileException {

    public UnsupportedEncryptionException(String path, Throwable t) {
        super(path, t);
    }

}
