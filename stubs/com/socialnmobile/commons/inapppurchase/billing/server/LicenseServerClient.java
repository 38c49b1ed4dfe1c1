// Stand-in for the vendor in-app purchase library; not the real library: the licence-server client.
// It never reaches a server: every call is refused with LicenseServerException 50300
// ("server down"), so no licence, purchase or coupon is ever granted through it. The app's
// LicenseComponent can extend it.
package com.socialnmobile.commons.inapppurchase.billing.server;

import com.socialnmobile.commons.inapppurchase.billing.core.License;
import com.socialnmobile.commons.inapppurchase.billing.core.LicenseRequestException;
import com.socialnmobile.commons.inapppurchase.billing.core.LicenseServerException;
import com.socialnmobile.commons.inapppurchase.billing.core.ProductCatalog;
import com.socialnmobile.commons.inapppurchase.billing.core.SubscriptionLicense;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseResult;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseToken;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.SkuDetail;

import java.io.IOException;

public class LicenseServerClient {

    private static LicenseServerException refused() {
        return new LicenseServerException(50300, "licence server not available");
    }

    public String createPurchasePayload(SkuDetail sku)
            throws IOException, InvalidResponseException, ServerException {
        throw refused();
    }

    public LicenseResult<PurchaseLicense> verifyPurchase(String type, InAppPurchaseDataSigned purchase)
            throws IOException, InvalidResponseException, VerificationException, ServerException {
        throw refused();
    }

    public <T extends License> LicenseResult<T> redeemCoupon(String couponCode)
            throws IOException, InvalidResponseException, VerificationException, ServerException {
        throw refused();
    }

    public <P extends ProductCatalog> P getProducts()
            throws IOException, InvalidResponseException, ServerException {
        throw refused();
    }

    public LicenseToken<SubscriptionLicense> refreshLicense(String token) throws IOException,
            LicenseServerException, LicenseRequestException,
            com.socialnmobile.commons.inapppurchase.billing.core.VerificationException {
        throw refused();
    }

    public LicenseToken<SubscriptionLicense> exchangePurchase(String type, InAppPurchaseDataSigned purchase)
            throws IOException, LicenseServerException, LicenseRequestException,
            com.socialnmobile.commons.inapppurchase.billing.core.VerificationException {
        throw refused();
    }
}
