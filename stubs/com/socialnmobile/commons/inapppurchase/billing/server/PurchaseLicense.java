// Stand-in for the vendor in-app purchase library; not the real library: the licence the server
// issues for a verified Play purchase.
package com.socialnmobile.commons.inapppurchase.billing.server;

import com.socialnmobile.commons.inapppurchase.billing.core.SubscriptionLicense;

public class PurchaseLicense extends SubscriptionLicense {
}
