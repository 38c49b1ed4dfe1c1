// Stand-in for the vendor in-app purchase library; not the real library: Play billing response 2
// SERVICE_UNAVAILABLE.
package com.socialnmobile.commons.inapppurchase.billing.exception.response;

import com.socialnmobile.commons.inapppurchase.billing.exception.BillingResponseException;

public class ServiceUnavailableException extends BillingResponseException {

    public ServiceUnavailableException(int responseCode) {
        super(responseCode);
    }
}
