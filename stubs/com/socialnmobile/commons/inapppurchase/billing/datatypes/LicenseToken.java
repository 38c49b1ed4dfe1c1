// Stand-in for the vendor in-app purchase library; not the real library: a licence token signed by
// the licence server. Token form (this stand-in's): base64url(licence JSON) "."
// base64url(signature); parse() accepts it only when the verifier confirms the signature with the
// server's public key.
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

import android.util.Base64;

import com.socialnmobile.commons.inapppurchase.billing.core.License;
import com.socialnmobile.commons.inapppurchase.billing.core.Serializer;
import com.socialnmobile.commons.inapppurchase.billing.core.SerializerException;
import com.socialnmobile.commons.inapppurchase.billing.core.VerificationException;
import com.socialnmobile.commons.inapppurchase.security.api.Verifier;

import java.nio.charset.Charset;

public class LicenseToken<T extends License> {

    private final String token;
    private final T data;

    public LicenseToken(String token, T data) {
        this.token = token;
        this.data = data;
    }

    public String getToken() {
        return token;
    }

    public T getData() {
        return data;
    }

    public static LicenseToken<License> parse(Verifier verifier, Serializer serializer, String token)
            throws VerificationException, SerializerException {
        if (verifier == null) {
            throw new VerificationException("no verifier");
        }
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot <= 0) {
            throw new SerializerException("malformed licence token");
        }
        byte[] body;
        byte[] signature;
        try {
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            body = Base64.decode(token.substring(0, dot), flags);
            signature = Base64.decode(token.substring(dot + 1), flags);
        } catch (IllegalArgumentException e) {
            throw new SerializerException("malformed licence token", e);
        }
        if (!verifier.verify(body, signature)) {
            throw new VerificationException("licence token signature does not verify");
        }
        License license = serializer.deserialize(new String(body, Charset.forName("UTF-8")), License.class);
        if (license == null) {
            throw new SerializerException("empty licence");
        }
        return new LicenseToken<License>(token, license);
    }
}
