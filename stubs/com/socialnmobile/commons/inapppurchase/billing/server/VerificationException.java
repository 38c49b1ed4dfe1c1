// Stand-in for the vendor in-app purchase library; not the real library: a signature did not
// verify.
package com.socialnmobile.commons.inapppurchase.billing.server;

public class VerificationException extends Exception {
    public VerificationException(String message) {
        super(message);
    }
}
