// Stand-in for Google Mobile Ads (play-services-ads); not the real library: an ad request (carries
// nothing).
package com.google.android.gms.ads;

public final class AdRequest {

    /** The failure code given to listeners: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
