/*
 * A FileException that carries a boolean flag, with no message or cause.
 */
package com.zaldenex.filemanager.exception;

public class FlagException extends FileException {

    boolean flag;

    public FlagException(boolean flag) {
        super();
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
