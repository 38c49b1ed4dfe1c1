// Stand-in for the vendor in-app purchase library; not the real library: a purchase as Play returns
// it: the item id, the purchase JSON and Play's signature of it.
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

import com.socialnmobile.commons.inapppurchase.billing.core.Serializer;
import com.socialnmobile.commons.inapppurchase.billing.core.SerializerException;

public class InAppPurchaseDataSigned {

    public final String item;
    public final String purchaseData;
    public final String signature;

    public InAppPurchaseDataSigned(String item, String purchaseData, String signature) {
        this.item = item;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    /** Reads the purchase JSON without checking the signature (the licence server checks it). */
    public InAppPurchaseData getUnverifiedPurchaseData(Serializer serializer) throws SerializerException {
        if (purchaseData == null) {
            throw new SerializerException("no purchase data");
        }
        return serializer.deserialize(purchaseData, InAppPurchaseData.class);
    }
}
