// Stand-in for the vendor in-app purchase library; not the real library: checks a signature over
// data.
package com.socialnmobile.commons.inapppurchase.security.api;

public interface Verifier {

    boolean verify(byte[] data, byte[] signature);
}
