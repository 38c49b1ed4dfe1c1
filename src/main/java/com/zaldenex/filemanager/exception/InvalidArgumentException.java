/*
 * Returned by ExceptionFactory.convertFileException when a message matches.
 */
package com.zaldenex.filemanager.exception;

/**
 * EINVAL - Invalid argument exception
 */
public class InvalidArgumentException extends FileException {

    public InvalidArgumentException(String path, Throwable t) {
        super(path, t);
    }

}
