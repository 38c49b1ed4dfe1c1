// Stand-in for the vendor in-app purchase library; not the real library: the licence server
// rejected the request as malformed.
package com.socialnmobile.commons.inapppurchase.billing.core;

public class LicenseRequestException extends Exception {
}
