// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: reads API JSON into objects.
package com.onedrive.sdk.serializer;

public interface ISerializer {

    <T> T deserializeObject(String json, Class<T> type);
}
