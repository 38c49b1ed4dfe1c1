// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: a client holding an access token. The API base address is, in this order: the value
// given to setServiceRoot, the system property "onedrive.service.root", or the public OneDrive API
// (so tests can point it at 127.0.0.1).
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.serializer.DefaultSerializer;
import com.onedrive.sdk.serializer.ISerializer;

public class OneDriveClient implements IOneDriveClient {

    public static final String DEFAULT_SERVICE_ROOT = "https://api.onedrive.com/v1.0";
    public static final String SERVICE_ROOT_PROPERTY = "onedrive.service.root";

    private static volatile String serviceRoot;

    private final String accessToken;
    private final ISerializer serializer = new DefaultSerializer();

    public OneDriveClient(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Sets the API base address for every client; null goes back to the property or default. */
    public static void setServiceRoot(String root) {
        serviceRoot = root;
    }

    @Override
    public String getServiceRoot() {
        String root = serviceRoot;
        if (root == null) {
            root = System.getProperty(SERVICE_ROOT_PROPERTY, DEFAULT_SERVICE_ROOT);
        }
        return root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public ISerializer getSerializer() {
        return serializer;
    }
}
