// Stand-in for the vendor in-app purchase library; not the real library: the licence server refused
// a licence request (a kind of server.ServerException, with its code).
package com.socialnmobile.commons.inapppurchase.billing.core;

import com.socialnmobile.commons.inapppurchase.billing.server.ServerException;

public class LicenseServerException extends ServerException {

    public LicenseServerException(int code, String message) {
        super(code, message);
    }
}
