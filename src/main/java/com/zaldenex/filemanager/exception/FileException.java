/*
 * Base checked exception for file errors; path-taking constructors pass the path as the exception
 * message.
 */
package com.zaldenex.filemanager.exception;

public class FileException extends Exception {

    public FileException(Throwable t) {
        super(t);
    }

    public FileException() {
        super();
    }

    public FileException(String path) {
        super(path);
    }

    public FileException(String path, Throwable t) {
        super(path, t);
    }
}
