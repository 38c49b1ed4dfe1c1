package com.zaldenex.filemanager.local;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OneDriveApi {

    public static class MeRequest extends com.onedrive.sdk.f.c_2 implements com.onedrive.sdk.f.m {

        public MeRequest(String requestUrl, com.onedrive.sdk.d.y client, List<com.onedrive.sdk.h.b_2> options) {
            super(requestUrl, client, options, Profile.class);
        }

        public void get(com.onedrive.sdk.b.e_2<Profile> callback) {
            a(com.onedrive.sdk.f.h.GET, callback, null);
        }


    }
    public static class MeRequestBuilder extends com.onedrive.sdk.f.d_2 {

        public MeRequestBuilder(String requestUrl, com.onedrive.sdk.d.y client, List<com.onedrive.sdk.h.b_2> options) {
            super(requestUrl, client, options);
        }

        public MeRequest buildRequest(List<com.onedrive.sdk.h.b_2> requestOptions) {
            return new MeRequest(e(), d(), requestOptions);
        }

        public MeRequest buildRequest() {
            return buildRequest(f());
        }
    }

    /**
     * OneDrive user profile
     */
    public static class Profile implements com.onedrive.sdk.serializer.d_2 {
        @SerializedName("name")
        public String name;

        @Override
        public void a(com.onedrive.sdk.serializer.e_2 serializer, com.google.gson.n element) {
        }
    }

    public static MeRequestBuilder createMeRequestBuilder(com.onedrive.sdk.d.y client) {
        return new MeRequestBuilder("https://apis.live.net/v5.0/me", client, null);
    }

}
