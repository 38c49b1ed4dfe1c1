package com.zaldenex.filemanager.license.components;

import com.google.gson.Gson;
import com.socialnmobile.commons.inapppurchase.billing.server.LicenseServerClient;
import com.socialnmobile.commons.inapppurchase.security.api.Verifier;

/**
 * The app's license server client for one licensee (this device): the server address, the verifier
 * of the server's token signatures, the license JSON readers and the licensee id. The requests
 * (purchase payload, purchase verification, coupons, products, license refresh and exchange) are
 * the library's LicenseServerClient calls.
 */
public class LicenseComponent extends LicenseServerClient {
    private final String baseUrl;
    private final Verifier verifier;
    private final Gson gson;
    private final LicenseSerializer serializer;
    private final String licenseeId;

    public LicenseComponent(String baseUrl, Verifier verifier, Gson gson, LicenseSerializer serializer, String licenseeId) {
        this.baseUrl = baseUrl;
        this.verifier = verifier;
        this.gson = gson;
        this.serializer = serializer;
        this.licenseeId = licenseeId;
    }
}
