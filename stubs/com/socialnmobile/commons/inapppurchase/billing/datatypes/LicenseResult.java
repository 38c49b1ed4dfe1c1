// Stand-in for the vendor in-app purchase library; not the real library: a licence token returned
// by a licence-server call.
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

import com.socialnmobile.commons.inapppurchase.billing.core.License;

public class LicenseResult<T extends License> extends LicenseToken<T> {

    public LicenseResult(String token, T data) {
        super(token, data);
    }
}
