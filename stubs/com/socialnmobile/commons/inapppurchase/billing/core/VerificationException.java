// Stand-in for the vendor in-app purchase library; not the real library: a signature did not verify
// (a kind of server.VerificationException).
package com.socialnmobile.commons.inapppurchase.billing.core;

public class VerificationException extends com.socialnmobile.commons.inapppurchase.billing.server.VerificationException {
    public VerificationException(String message) {
        super(message);
    }
}
