// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: an object that is given the raw JSON it was read from.
package com.onedrive.sdk.serializer;

import com.google.gson.JsonObject;

public interface IJsonBackedObject {

    void setRawObject(ISerializer serializer, JsonObject json);
}
