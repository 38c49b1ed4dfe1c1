// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: marks a request type.
package com.onedrive.sdk.http;

public interface IHttpRequest {
}
