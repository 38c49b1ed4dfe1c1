// Stand-in for the vendor in-app purchase library; not the real library: a product of the
// catalogue.
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

public class Product {

    public String id;
}
