// Stand-in for the vendor in-app purchase library; not the real library: purchase or licence data
// could not be read.
package com.socialnmobile.commons.inapppurchase.billing.server;

public class SerializationException extends Exception {

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
