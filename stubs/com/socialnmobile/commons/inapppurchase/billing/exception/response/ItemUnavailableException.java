// Stand-in for the vendor in-app purchase library; not the real library: Play billing response 4
// ITEM_UNAVAILABLE.
package com.socialnmobile.commons.inapppurchase.billing.exception.response;

import com.socialnmobile.commons.inapppurchase.billing.exception.BillingResponseException;

public class ItemUnavailableException extends BillingResponseException {

    public ItemUnavailableException(int responseCode) {
        super(responseCode);
    }
}
