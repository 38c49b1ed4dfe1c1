// Stand-in for the vendor in-app purchase library; not the real library: Play billing response 1
// USER_CANCELED.
package com.socialnmobile.commons.inapppurchase.billing.exception.response;

import com.socialnmobile.commons.inapppurchase.billing.exception.BillingResponseException;

public class UserCanceledException extends BillingResponseException {

    public UserCanceledException(int responseCode) {
        super(responseCode);
    }
}
