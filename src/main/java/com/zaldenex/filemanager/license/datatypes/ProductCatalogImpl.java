package com.zaldenex.filemanager.license.datatypes;

import com.socialnmobile.commons.inapppurchase.billing.core.ProductCatalog;
import com.socialnmobile.commons.inapppurchase.billing.errors.InvalidProductIdException;

/**
 * The product categories. A product id starts with its category and "_", e.g. a yearly premium
 * basic product "premium_basic_yearly".
 */
public class ProductCatalogImpl implements ProductCatalog {

    public static final String CATEGORY_PREMIUM_BASIC = "premium_basic";

    public static String getProductCategoryStatic(String productId) throws InvalidProductIdException {
        if (productId != null && productId.startsWith(CATEGORY_PREMIUM_BASIC + "_")) {
            return CATEGORY_PREMIUM_BASIC;
        }
        throw new InvalidProductIdException("unknown product id: " + productId);
    }
}
