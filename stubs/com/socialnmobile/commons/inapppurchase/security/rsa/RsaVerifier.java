// Stand-in for the vendor in-app purchase library; not the real library: verifies SHA1withRSA
// signatures with an RSA public key (java.security); any failure counts as "does not verify".
package com.socialnmobile.commons.inapppurchase.security.rsa;

import com.socialnmobile.commons.inapppurchase.security.api.Verifier;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

public class RsaVerifier implements Verifier {

    private final PublicKey publicKey;

    public RsaVerifier(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public boolean verify(byte[] data, byte[] signature) {
        if (publicKey == null || data == null || signature == null) {
            return false;
        }
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(publicKey);
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
