// Stand-in for the vendor in-app purchase library; not the real library: the licence server refused
// a request; code is the server's error code (e.g. 50300 server down).
package com.socialnmobile.commons.inapppurchase.billing.server;

public class ServerException extends Exception {

    public final int code;

    public ServerException(int code, String message) {
        super(message + " (" + code + ")");
        this.code = code;
    }
}
