// Stand-in for the vendor in-app purchase library; not the real library: Play billing response 3
// BILLING_UNAVAILABLE.
package com.socialnmobile.commons.inapppurchase.billing.exception.response;

import com.socialnmobile.commons.inapppurchase.billing.exception.BillingResponseException;

public class BillingUnavailableException extends BillingResponseException {

    public BillingUnavailableException(int responseCode) {
        super(responseCode);
    }
}
