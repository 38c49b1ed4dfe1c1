// Stand-in for the vendor in-app purchase library; not the real library: a Play billing SKU detail
// (fields named as in the Play JSON).
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

public class SkuDetail {

    public String productId;
    public String type;
    public String price;
}
