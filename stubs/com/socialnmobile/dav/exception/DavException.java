// Stand-in for the vendor's WebDAV client library (com.socialnmobile.dav); not the real library:
// a failed WebDAV request. getStatusCode() is the HTTP status, or -1 when no answer came (the
// I/O error is then the cause).
package com.socialnmobile.dav.exception;

public class DavException extends Exception {

    private final int statusCode;

    public DavException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public DavException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = -1;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
