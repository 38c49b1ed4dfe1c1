// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: the file facet of an item.
package com.onedrive.sdk.extensions;

public class File {

    public String mimeType;
}
