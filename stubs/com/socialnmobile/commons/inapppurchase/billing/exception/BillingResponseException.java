// Stand-in for the vendor in-app purchase library; not the real library: Play billing answered a
// response code other than OK (codes of the Play billing v3 API).
package com.socialnmobile.commons.inapppurchase.billing.exception;

import com.socialnmobile.commons.inapppurchase.billing.exception.response.BillingErrorException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.BillingUnavailableException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.DeveloperErrorException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.ItemAlreadyOwnedException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.ItemNotOwnedException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.ItemUnavailableException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.ServiceUnavailableException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.UserCanceledException;

public class BillingResponseException extends com.socialnmobile.commons.inapppurchase.billing.errors.BillingException {

    public final int responseCode;

    public BillingResponseException(int responseCode) {
        super("billing response code " + responseCode);
        this.responseCode = responseCode;
    }

    /** The exception for a Play billing response code (0 = OK is not an error). */
    public static BillingResponseException forCode(int code) {
        switch (code) {
            case 1: return new UserCanceledException(code);
            case 2: return new ServiceUnavailableException(code);
            case 3: return new BillingUnavailableException(code);
            case 4: return new ItemUnavailableException(code);
            case 5: return new DeveloperErrorException(code);
            case 6: return new BillingErrorException(code);
            case 7: return new ItemAlreadyOwnedException(code);
            case 8: return new ItemNotOwnedException(code);
            default: return new BillingResponseException(code);
        }
    }
}
