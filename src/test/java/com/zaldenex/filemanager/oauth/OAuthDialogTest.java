/*
 * Drives OAuthDialog on a Robolectric activity by handing URLs straight to its WebView's client,
 * as the page would. redirect opens the dialog, checks the authorize URL was loaded, then passes
 * one redirect to shouldOverrideUrlLoading. Result records which of its three callbacks fired and
 * with what. In the code flow the token address is a MockWebServer answering JSON, and the test
 * waits with idleUntil until a callback has fired. After shutdown the same address fails. A load
 * error reported through onReceivedError ends the flow and closes the dialog.
 */
package com.zaldenex.filemanager.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaldenex.filemanager.TestSupportRemote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The OAuth2 sign-in page: how the redirect back to the app ends the flow. The code flow's token
 * address is MockWebServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthDialogTest {

    /** Records how the flow ended. */
    static class Result implements OAuthDialog.OAuthCallback {
        /**
         * volatile because the test thread polls these fields while a callback may set them from
         * another thread.
         */
        volatile String ended;
        volatile Bundle bundle;
        volatile AuthException error;

        @Override
        public void onCancelled() {
            ended = "cancelled";
        }

        @Override
        public void onSuccess(Bundle bundle) {
            this.bundle = bundle;
            // ended is written after bundle, so a reader that sees "success" through the volatile
            // write also sees the bundle.
            ended = "success";
        }

        @Override
        public void onError(AuthException e) {
            error = e;
            ended = "error";
        }
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Opens the page with token address tokenUrl and gives the redirect to it. */
    private Result redirect(String tokenUrl, String url) {
        Result result = new Result();
        OAuthDialog dialog = OAuthDialog.create(activity, "https://auth.example/authorize?client_id=id", tokenUrl,
                "id", "secret", "https://app.example/cb", result);
        dialog.show();
        WebView web = TestSupportRemote.webView(dialog);
        assertEquals("https://auth.example/authorize?client_id=id", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        return result;
    }

    @Test
    public void redirectEndsTheFlowByItsParameters() {
        // error=access_denied counts as a cancel; another error value goes to onError with that
        // value as the message.
        assertEquals("cancelled", redirect(null, "https://app.example/cb?error=access_denied").ended);

        Result error = redirect(null, "https://app.example/cb?error=server_error&state=1");
        assertEquals("error", error.ended);
        assertEquals("server_error", error.error.getMessage());

        // the token flow: the fragment's values, over any of the query's
        Result token = redirect(null, "https://app.example/cb?state=1#access_token=t%2B1&token_type=bearer");
        assertEquals("success", token.ended);
        // %2B decodes to +; state comes from the query, as the fragment has none.
        assertEquals("t+1", token.bundle.getString("access_token"));
        assertEquals("1", token.bundle.getString("state"));

        // a page on the way is loaded, and the flow goes on
        Result pending = redirect(null, "https://auth.example/login");
        // A URL that is not the redirect address leaves every callback unfired.
        assertNull(pending.ended);
    }

    @Test
    public void codeIsTradedForTokensAtTheTokenAddress() throws Exception {
        MockWebServer server = TestSupportRemote.webServer(request -> TestSupportRemote.json(200,
                "{\"access_token\":\"at\",\"token_type\":\"bearer\",\"expires_in\":3600,\"refresh_token\":\"rt\"}"));
        try {
            Result result = redirect(server.url("/token").toString(), "https://app.example/cb?code=c1");
            // Unlike the redirects above, which end before redirect returns, the exchange finishes
            // only after a wait.
            TestSupportRemote.idleUntil(() -> result.ended != null);
            assertEquals("success", result.ended);
            assertEquals("at", result.bundle.getString("access_token"));
            assertEquals("rt", result.bundle.getString("refresh_token"));
            // The JSON number 3600 comes back in the bundle as the string "3600".
            assertEquals("3600", result.bundle.getString("expires_in"));
            RecordedRequest request = server.takeRequest();
            // an OAuth token request is a URL-encoded form
            assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
            // redirect_uri is form-encoded, ":" to %3A and "/" to %2F, and grant_type is
            // authorization_code.
            assertEquals("client_id=id&client_secret=secret&code=c1&redirect_uri=https%3A%2F%2Fapp.example%2Fcb"
                    + "&grant_type=authorization_code", request.getBody().readUtf8());
        } finally {
            // Shut down even when an assertion fails, which also makes the same URL refuse
            // connections below.
            server.shutdown();
        }

        // the token address is gone now
        Result unreachable = redirect(server.url("/token").toString(), "https://app.example/cb?code=c2");
        TestSupportRemote.idleUntil(() -> unreachable.ended != null);
        assertEquals("error", unreachable.ended);
        // A failed exchange reports an error and never fills the bundle.
        assertNull(unreachable.bundle);
    }

    @Test
    public void pageThatFailsToLoadEndsTheFlowWithAnError() {
        Result result = new Result();
        // The empty secret and null token address are never used, since the flow ends on the load
        // error.
        OAuthDialog dialog = OAuthDialog.create(activity, "https://auth.example/authorize", null, "id", "", "https://app.example/cb", result);
        dialog.show();
        WebView web = TestSupportRemote.webView(dialog);
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                "https://auth.example/authorize");
        assertEquals("error", result.ended);
        // The load error also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }
}
