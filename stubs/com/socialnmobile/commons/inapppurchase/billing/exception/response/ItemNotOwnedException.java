// Stand-in for the vendor in-app purchase library; not the real library: Play billing response 8
// ITEM_NOT_OWNED.
package com.socialnmobile.commons.inapppurchase.billing.exception.response;

import com.socialnmobile.commons.inapppurchase.billing.exception.BillingResponseException;

public class ItemNotOwnedException extends BillingResponseException {

    public ItemNotOwnedException(int responseCode) {
        super(responseCode);
    }
}
