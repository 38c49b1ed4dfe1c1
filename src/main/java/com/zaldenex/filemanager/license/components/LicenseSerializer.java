package com.zaldenex.filemanager.license.components;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.socialnmobile.commons.inapppurchase.billing.core.Serializer;
import com.socialnmobile.commons.inapppurchase.billing.core.SerializerException;

/**
 * Reads the license token, purchase and SKU JSON with the given Gson (see LicenseGsonFactory).
 * Malformed JSON is thrown as SerializerException.
 */
public class LicenseSerializer implements Serializer {
    private final Gson gson;

    public LicenseSerializer(Gson gson) {
        this.gson = gson;
    }

    @Override
    public <T> T deserialize(String data, Class<T> type) throws SerializerException {
        try {
            return gson.fromJson(data, type);
        } catch (JsonParseException e) {
            throw new SerializerException("cannot read " + type.getSimpleName(), e);
        }
    }
}
