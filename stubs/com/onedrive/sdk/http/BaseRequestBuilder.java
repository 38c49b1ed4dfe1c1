// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: holds what a request is built from.
package com.onedrive.sdk.http;

import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.options.Option;

import java.util.ArrayList;
import java.util.List;

public class BaseRequestBuilder {

    private final String requestUrl;
    private final IOneDriveClient client;
    private final List<Option> options = new ArrayList<>();

    public BaseRequestBuilder(String requestUrl, IOneDriveClient client, List<Option> options) {
        this.requestUrl = requestUrl;
        this.client = client;
        if (options != null) {
            this.options.addAll(options);
        }
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public IOneDriveClient getClient() {
        return client;
    }

    public List<Option> getOptions() {
        return options;
    }
}
