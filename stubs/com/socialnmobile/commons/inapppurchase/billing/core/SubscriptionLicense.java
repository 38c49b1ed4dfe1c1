// Stand-in for the vendor in-app purchase library; not the real library: a licence granted for a
// Play subscription; it carries the purchase it was issued for.
package com.socialnmobile.commons.inapppurchase.billing.core;

import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseData;

public class SubscriptionLicense extends License {

    protected InAppPurchaseData purchaseData;

    /** The purchase inside the licence; trusted because the whole token was verified. */
    public InAppPurchaseData getVerifiedPurchaseData() {
        return purchaseData;
    }
}
