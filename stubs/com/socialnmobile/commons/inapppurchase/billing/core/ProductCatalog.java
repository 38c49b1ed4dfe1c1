// Stand-in for the vendor in-app purchase library; not the real library: the product catalogue
// contract.
package com.socialnmobile.commons.inapppurchase.billing.core;

public interface ProductCatalog {
}
