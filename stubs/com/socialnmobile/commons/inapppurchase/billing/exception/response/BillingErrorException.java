// Stand-in for the vendor in-app purchase library; not the real library: Play billing response 6
// ERROR.
package com.socialnmobile.commons.inapppurchase.billing.exception.response;

import com.socialnmobile.commons.inapppurchase.billing.exception.BillingResponseException;

public class BillingErrorException extends BillingResponseException {

    public BillingErrorException(int responseCode) {
        super(responseCode);
    }
}
