/*
 * Declares the product catalog that exposes the premium basic yearly product used by licensing.
 */
package com.zaldenex.filemanager.license.catalog;

import com.socialnmobile.commons.inapppurchase.billing.core.ProductCatalog;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.Product;

public interface LicenseProducts extends ProductCatalog {

    Product getPremiumBasicYearly();

}
