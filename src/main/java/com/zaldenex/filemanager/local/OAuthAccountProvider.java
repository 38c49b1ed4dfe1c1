package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.oauth.AuthException;
import com.zaldenex.filemanager.oauth.OAuthDialog;

/**
 * A cloud store whose accounts sign in through OAuthDialog: each account slot keeps its access
 * token under "token_&lt;index&gt;".
 */
abstract class OAuthAccountProvider extends CloudAccountProvider {

    OAuthAccountProvider(String prefsName, String... accountKeys) {
        super(prefsName, "token", accountKeys);
    }

    /**
     * Shows the sign-in dialog for this account slot.
     */
    abstract void signIn(Activity activity, CloudOperationCallback callback);

    /**
     * Starts the connect task for the token; activity is null right after a sign-in.
     */
    abstract void connect(String token, Activity activity, CloudOperationCallback callback);

    /**
     * An account slot without a token is signed in first.
     */
    @Override
    public void prepareStorageAccess(Activity activity, Fragment fragment, CloudOperationCallback callback) {
        String token = getPrefs().getString("token_" + getFlags(), null);
        if (token == null) {
            signIn(activity, callback);
        } else {
            connect(token, activity, callback);
        }
    }

    /**
     * Checks the token in the background (doInBackground2, which sets unauthorized when the store
     * refuses the token) and tells the callback.
     */
    abstract static class TokenConnectTask<P extends OAuthAccountProvider> extends PriorityAsyncTask<Object, Void, Boolean> {

        final P helper;
        final String token;
        final Activity activity;
        final CloudOperationCallback callback;
        boolean unauthorized;

        TokenConnectTask(P helper, String token, Activity activity, CloudOperationCallback callback) {
            super(Priority.HIGHER);
            this.helper = helper;
            this.token = token;
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onConnecting();
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // an expired or revoked token asks for a new sign-in
            if (unauthorized && activity != null && !activity.isFinishing()) {
                helper.signIn(activity, callback);
            } else if (callback != null) {
                callback.onResult(ok, null);
            }
        }
    }

    /**
     * Signs the account in with the implicit (token) flow: the service's settings
     * "<service>.client.id", "<service>.redirect.uri" and "<service>.auth.url" override the
     * defaults; the token is saved in the slot and the account connected.
     */
    void signInForToken(Activity activity, String service, String defaultAuthUrl, String defaultRedirectUri,
                        final CloudOperationCallback callback) {
        final int index = getFlags();
        String clientId = System.getProperty(service + ".client.id", "");
        String redirectUri = System.getProperty(service + ".redirect.uri", defaultRedirectUri);
        String authUrl = Uri.parse(System.getProperty(service + ".auth.url", defaultAuthUrl)).buildUpon()
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .build().toString();
        OAuthDialog.create(activity, authUrl, null, clientId, "", redirectUri, new SignInCallback(callback) {
            @Override
            void signedIn(String token, Bundle bundle) {
                editSlot(index, token).commit();
                connect(token, null, callback);
            }
        }).show();
    }

    /**
     * The sign-in dialog's answer: a cancel, an error or an answer without an access token fails
     * the sign-in; an access token goes to signedIn.
     */
    abstract class SignInCallback implements OAuthDialog.OAuthCallback {

        final CloudOperationCallback callback;

        SignInCallback(CloudOperationCallback callback) {
            this.callback = callback;
        }

        abstract void signedIn(String token, Bundle bundle);

        @Override
        public void onCancelled() {
            callback.onResult(false, null);
        }

        @Override
        public void onSuccess(Bundle bundle) {
            String token = bundle.getString("access_token");
            if (token == null) {
                callback.onResult(false, null);
                return;
            }
            signedIn(token, bundle);
        }

        @Override
        public void onError(AuthException e) {
            callback.onResult(false, e.getMessage());
        }
    }
}
