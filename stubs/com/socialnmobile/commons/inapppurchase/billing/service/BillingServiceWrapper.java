// Stand-in for the vendor in-app purchase library; not the real library: the Play billing (v3)
// client over the bound IInAppBillingService. It passes on what the service answers; the stand-in
// service (com.android.vending.billing.IInAppBillingService) answers unpaid.
package com.socialnmobile.commons.inapppurchase.billing.service;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.socialnmobile.commons.inapppurchase.billing.core.Serializer;
import com.socialnmobile.commons.inapppurchase.billing.core.SerializerException;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.SkuDetail;
import com.socialnmobile.commons.inapppurchase.billing.errors.BillingException;
import com.socialnmobile.commons.inapppurchase.billing.exception.BillingResponseException;
import com.socialnmobile.commons.inapppurchase.billing.helper.BillingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingServiceWrapper extends BillingHelper {

    private static final int API_VERSION = 3;

    private final String packageName;
    private final IInAppBillingService service;
    private final Serializer serializer;

    public BillingServiceWrapper(String packageName, IInAppBillingService service, Serializer serializer) {
        this.packageName = packageName;
        this.service = service;
        this.serializer = serializer;
    }

    private static Bundle checked(Bundle result) throws BillingException {
        if (result == null) {
            throw new BillingException("no answer from the billing service");
        }
        Object code = result.get("RESPONSE_CODE");
        int response = code instanceof Number ? ((Number) code).intValue() : 0;
        if (response != 0) {
            throw BillingResponseException.forCode(response);
        }
        return result;
    }

    @Override
    public PendingIntent getBuyIntent(String productId, String type, String developerPayload) throws BillingException {
        try {
            Bundle result = checked(service.getBuyIntent(API_VERSION, packageName, productId, type, developerPayload));
            return result.getParcelable("BUY_INTENT");
        } catch (RemoteException e) {
            throw new BillingException("billing service failed", e);
        }
    }

    @Override
    public ArrayList<InAppPurchaseDataSigned> getPurchases(String type) throws BillingException {
        ArrayList<InAppPurchaseDataSigned> purchases = new ArrayList<>();
        String continuation = null;
        try {
            do {
                Bundle result = checked(service.getPurchases(API_VERSION, packageName, type, continuation));
                List<String> items = result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                List<String> data = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        purchases.add(new InAppPurchaseDataSigned(
                                items != null && i < items.size() ? items.get(i) : null, data.get(i),
                                signatures != null && i < signatures.size() ? signatures.get(i) : null));
                    }
                }
                continuation = result.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuation != null);
        } catch (RemoteException e) {
            throw new BillingException("billing service failed", e);
        }
        return purchases;
    }

    @Override
    public Map<String, SkuDetail> getSkuDetails(ArrayList<String> productIds) throws BillingException {
        Map<String, SkuDetail> details = new HashMap<>();
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", productIds);
        try {
            for (String type : new String[] {"subs", "inapp"}) {
                List<String> list = checked(service.getSkuDetails(API_VERSION, packageName, type, query))
                        .getStringArrayList("DETAILS_LIST");
                if (list != null) {
                    for (String json : list) {
                        SkuDetail detail = serializer.deserialize(json, SkuDetail.class);
                        if (detail != null && !details.containsKey(detail.productId)) {
                            details.put(detail.productId, detail);
                        }
                    }
                }
            }
        } catch (RemoteException | SerializerException e) {
            throw new BillingException("billing service failed", e);
        }
        return details;
    }
}
