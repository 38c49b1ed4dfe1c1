/*
 * Builds the Gson that LicenseSerializer uses to read license JSON. It has three deserializers:
 * Date, Product and License. A Date is read from a plain number, and a Product from a bare id
 * string. A License is dispatched on its fields to a concrete subclass, which Gson then fills
 * reflectively. Its nested Date and Product fields go through the first two adapters. JSON of the
 * wrong shape throws JsonParseException, which LicenseSerializer wraps.
 */
package com.zaldenex.filemanager.license.components;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zaldenex.filemanager.license.datatypes.LicenseByCoupon;
import com.socialnmobile.commons.inapppurchase.billing.core.License;
import com.socialnmobile.commons.inapppurchase.billing.core.SubscriptionLicense;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.Product;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson for the license JSON. Times are epoch milliseconds, a product is written as its product id,
 * and a license is read as the concrete kind: one that carries its Play purchase ("purchaseData")
 * is a SubscriptionLicense, any other was granted for a coupon.
 */
public class LicenseGsonFactory {

    /**
     * Each call builds a new Gson; it keeps no state between calls.
     */
    public static Gson create() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                        // A string time such as an ISO date is rejected, and 1500 gives a Date
                        // whose getTime() is 1500.
                        if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()) {
                            throw new JsonParseException("time is not a number: " + json);
                        }
                        return new Date(json.getAsLong());
                    }
                })
                .registerTypeAdapter(Product.class, new JsonDeserializer<Product>() {
                    @Override
                    public Product deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                        // A bare string such as "premium_basic_yearly" gives a Product with only
                        // id set.
                        if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
                            throw new JsonParseException("product id is not a string: " + json);
                        }
                        Product product = new Product();
                        product.id = json.getAsString();
                        return product;
                    }
                })
                .registerTypeAdapter(License.class, new JsonDeserializer<License>() {
                    @Override
                    public License deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                        if (!json.isJsonObject()) {
                            throw new JsonParseException("license is not an object: " + json);
                        }
                        // Only the presence of the key counts, even when its value is null.
                        if (json.getAsJsonObject().has("purchaseData")) {
                            // registerTypeAdapter binds the exact type License, so deserializing a
                            // subclass uses Gson's reflective adapter and does not come back here.
                            return context.deserialize(json, SubscriptionLicense.class);
                        }
                        return context.deserialize(json, LicenseByCoupon.class);
                    }
                })
                .create();
    }
}
