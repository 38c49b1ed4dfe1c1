// Stand-in for the vendor in-app purchase library; not the real library: Play billing response 7
// ITEM_ALREADY_OWNED.
package com.socialnmobile.commons.inapppurchase.billing.exception.response;

import com.socialnmobile.commons.inapppurchase.billing.exception.BillingResponseException;

public class ItemAlreadyOwnedException extends BillingResponseException {

    public ItemAlreadyOwnedException(int responseCode) {
        super(responseCode);
    }
}
