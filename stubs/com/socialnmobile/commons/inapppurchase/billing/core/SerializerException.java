// Stand-in for the vendor in-app purchase library; not the real library: purchase or licence data
// could not be read (a kind of server.SerializationException).
package com.socialnmobile.commons.inapppurchase.billing.core;

public class SerializerException extends com.socialnmobile.commons.inapppurchase.billing.server.SerializationException {

    public SerializerException(String message) {
        super(message);
    }

    public SerializerException(String message, Throwable cause) {
        super(message, cause);
    }
}
