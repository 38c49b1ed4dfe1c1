/*
 * A FileException whose message is the given text, with no cause.
 */
package com.zaldenex.filemanager.exception;

public class TextMessageException extends FileException {

    public TextMessageException(String message) {
        super(message);
    }

}
