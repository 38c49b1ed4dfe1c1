// Stand-in for the vendor in-app purchase library; not the real library: the common data of a
// licence (filled from the verified token JSON by the app's serializer).
package com.socialnmobile.commons.inapppurchase.billing.core;

import com.socialnmobile.commons.inapppurchase.billing.datatypes.Product;

import java.util.Date;

public class License {

    protected String productCategory;
    protected Product productId;
    protected String licenseeId;
    protected Date expiryTime;

    public String getProductCategory() {
        return productCategory;
    }

    public Product getProductId() {
        return productId;
    }

    public String getLicenseeId() {
        return licenseeId;
    }

    public Date getExpiryTime() {
        return expiryTime;
    }
}
