// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: the client a request runs with. Simplified: the access token is asked for directly (the
// real SDK goes through an authenticator).
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.serializer.ISerializer;

public interface IOneDriveClient {

    /** The API base address, e.g. https://api.onedrive.com/v1.0 */
    String getServiceRoot();

    /** The OAuth access token sent as "Authorization: bearer ...", or null. */
    String getAccessToken();

    ISerializer getSerializer();
}
