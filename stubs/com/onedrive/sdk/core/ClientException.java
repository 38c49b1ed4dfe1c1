// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: a failed request.
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
