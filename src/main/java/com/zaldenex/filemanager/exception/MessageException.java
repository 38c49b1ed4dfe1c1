/*
 * A FileException whose message is the given text, with no cause.
 */
package com.zaldenex.filemanager.exception;

public class MessageException extends FileException {

    public MessageException(String message) {
        super(message);
    }

}
