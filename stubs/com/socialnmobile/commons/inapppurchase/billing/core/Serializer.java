// Stand-in for the vendor in-app purchase library; not the real library: the contract of the app's
// serializer for purchase and licence JSON (the app's LicenseSerializer implements it).
package com.socialnmobile.commons.inapppurchase.billing.core;

public interface Serializer {

    /** Reads {@code data} as {@code type}; for License.class it must give the concrete licence. */
    <T> T deserialize(String data, Class<T> type) throws SerializerException;
}
