// Stand-in for the vendor in-app purchase library; not the real library: a Play purchase record
// (fields named as in the Play INAPP_PURCHASE_DATA JSON; purchaseState 0 = purchased).
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

public class InAppPurchaseData {

    public String productId;
    public int purchaseState;
    public long purchaseTime;
    public String purchaseToken;
}
