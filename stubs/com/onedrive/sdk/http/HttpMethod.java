// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: HTTP methods.
package com.onedrive.sdk.http;

public enum HttpMethod {
    GET, POST, PATCH, PUT, DELETE
}
