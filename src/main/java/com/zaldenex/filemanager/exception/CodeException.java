/*
 * A FileException that carries an int code, with no message or cause.
 */
package com.zaldenex.filemanager.exception;

public class CodeException extends FileException {

    int code;

    public CodeException(int code) {
        super();
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
