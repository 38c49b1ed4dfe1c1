// Stand-in for the vendor in-app purchase library; not the real library: the Play billing (v3)
// client as the payment screen uses it. The instance calls are made by BillingServiceWrapper.
package com.socialnmobile.commons.inapppurchase.billing.helper;

import android.app.PendingIntent;
import android.content.Intent;

import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.SkuDetail;
import com.socialnmobile.commons.inapppurchase.billing.errors.BillingException;
import com.socialnmobile.commons.inapppurchase.billing.exception.BillingResponseException;

import java.util.ArrayList;
import java.util.Map;

public abstract class BillingHelper {

    /** The intent that binds the Play billing service. */
    public static Intent getServiceIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    /** Reads the result of a Play purchase flow; a response code other than OK is thrown. */
    public static InAppPurchaseDataSigned parsePurchaseResult(Intent data) throws BillingResponseException {
        Object code = data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE");
        int response = code instanceof Number ? ((Number) code).intValue() : 0;
        if (response != 0) {
            throw BillingResponseException.forCode(response);
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (purchaseData == null || signature == null) {
            throw BillingResponseException.forCode(6);
        }
        return new InAppPurchaseDataSigned(null, purchaseData, signature);
    }

    public abstract PendingIntent getBuyIntent(String productId, String type, String developerPayload)
            throws BillingException;

    public abstract ArrayList<InAppPurchaseDataSigned> getPurchases(String type) throws BillingException;

    public abstract Map<String, SkuDetail> getSkuDetails(ArrayList<String> productIds) throws BillingException;
}
