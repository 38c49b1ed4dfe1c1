// Stand-in for the vendor in-app purchase library; not the real library: thrown for a product id
// that no catalog knows.
package com.socialnmobile.commons.inapppurchase.billing.errors;

public class InvalidProductIdException extends BillingException {
    public InvalidProductIdException(String message) {
        super(message);
    }
}
