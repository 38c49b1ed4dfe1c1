package com.zaldenex.filemanager.license.datatypes;

import com.socialnmobile.commons.inapppurchase.billing.core.License;

/**
 * A license the license server grants for a redeemed coupon (promo code). It carries no Play
 * purchase.
 */
public class LicenseByCoupon extends License {
}
