/*
 * Builds a GET request for the signed-in user's profile on top of the OneDrive SDK request
 * classes. createMeRequestBuilder makes a builder for the fixed profile endpoint, buildRequest
 * turns it into a MeRequest, and get sends it asynchronously to the callback. The SDK deserializes
 * the response into Profile because that class is handed to the base request.
 */
package com.zaldenex.filemanager.local;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OneDriveApi {

    public static class MeRequest extends com.onedrive.sdk.http.BaseRequest implements com.onedrive.sdk.http.IHttpRequest {

        public MeRequest(String requestUrl, com.onedrive.sdk.extensions.IOneDriveClient client, List<com.onedrive.sdk.options.Option> options) {
            super(requestUrl, client, options, Profile.class);
        }

        public void get(com.onedrive.sdk.concurrency.ICallback<Profile> callback) {
            send(com.onedrive.sdk.http.HttpMethod.GET, callback, null);
        }


    }
    public static class MeRequestBuilder extends com.onedrive.sdk.http.BaseRequestBuilder {

        public MeRequestBuilder(String requestUrl, com.onedrive.sdk.extensions.IOneDriveClient client, List<com.onedrive.sdk.options.Option> options) {
            super(requestUrl, client, options);
        }

        /**
         * Reuses the builder's stored URL and client with the caller's options; the no-argument
         * form passes whatever options the builder was created with.
         */
        public MeRequest buildRequest(List<com.onedrive.sdk.options.Option> requestOptions) {
            return new MeRequest(getRequestUrl(), getClient(), requestOptions);
        }

        public MeRequest buildRequest() {
            return buildRequest(getOptions());
        }
    }

    /**
     * OneDrive user profile
     */
    public static class Profile implements com.onedrive.sdk.serializer.IJsonBackedObject {
        /**
         * Gson maps only the name field from the JSON; setRawObject keeps nothing, so other
         * profile fields are dropped.
         */
        @SerializedName("name")
        public String name;

        @Override
        public void setRawObject(com.onedrive.sdk.serializer.ISerializer serializer, com.google.gson.JsonObject element) {
        }
    }

    public static MeRequestBuilder createMeRequestBuilder(com.onedrive.sdk.extensions.IOneDriveClient client) {
        return new MeRequestBuilder("https://apis.live.net/v5.0/me", client, null);
    }

}
