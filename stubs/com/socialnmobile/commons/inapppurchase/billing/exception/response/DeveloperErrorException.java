// Stand-in for the vendor in-app purchase library; not the real library: Play billing response 5
// DEVELOPER_ERROR.
package com.socialnmobile.commons.inapppurchase.billing.exception.response;

import com.socialnmobile.commons.inapppurchase.billing.exception.BillingResponseException;

public class DeveloperErrorException extends BillingResponseException {

    public DeveloperErrorException(int responseCode) {
        super(responseCode);
    }
}
