// Stand-in for the vendor in-app purchase library; not the real library: base of the billing-side
// errors.
package com.socialnmobile.commons.inapppurchase.billing.exception;

public class BillingException extends Exception {

    public BillingException(String message) {
        super(message);
    }

    public BillingException(String message, Throwable cause) {
        super(message, cause);
    }
}
