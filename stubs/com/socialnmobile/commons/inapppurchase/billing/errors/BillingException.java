// Stand-in for the vendor in-app purchase library; not the real library: the billing error the
// billing calls declare (a kind of exception.BillingException, so callers catching either name
// catch it).
package com.socialnmobile.commons.inapppurchase.billing.errors;

public class BillingException extends com.socialnmobile.commons.inapppurchase.billing.exception.BillingException {

    public BillingException(String message) {
        super(message);
    }

    public BillingException(String message, Throwable cause) {
        super(message, cause);
    }
}
