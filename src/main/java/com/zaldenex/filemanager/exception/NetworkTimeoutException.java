/*
 * ExceptionFactory.convertNetworkException returns this for socket, connection, host and SMB
 * timeout failures.
 */
package com.zaldenex.filemanager.exception;

/**
 * network exception
 */
public class NetworkTimeoutException extends FileException {

    public NetworkTimeoutException(String path, Throwable t) {
        super(path, t);
    }

}
