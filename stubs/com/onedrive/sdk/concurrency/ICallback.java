// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: the result callback of a request.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {

    void success(Result result);

    void failure(ClientException ex);
}
