/*
 * Runs an OAuth authorization-code sign-in inside a full-window dialog holding a WebView. The page
 * at authUrl is loaded, and the outcome is detected in two ways: RedirectClient catches navigation
 * to redirectUri and reads code or error parameters, while AuthChromeClient watches page titles
 * for code= or error=. TokenTask exchanges a code for tokens by posting a form to tokenUrl off the
 * main thread, then reports through OAuthCallback. The finished flag and progressDialog are shared
 * between the web clients and TokenTask, and onCreate must build the layouts and padding before
 * setupWebView starts loading.
 */
package com.zaldenex.filemanager.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zaldenex.filemanager.LogUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.vkkarthiapp.filemanager.R;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class OAuthDialog extends Dialog {

    private static final Logger LOG = LogUtils.getClassLogger(OAuthDialog.class);

    private WebView webView;
    private ProgressDialog progressDialog;
    private FrameLayout rootLayout;
    private LinearLayout contentLayout;

    private String authUrl;
    private OAuthCallback callback;
    /**
     * Set when a code is taken from a page title and cleared when the token result arrives; while
     * it is set, onPageFinished leaves the progress dialog showing.
     */
    private boolean finished;
    private int paddingLarge;
    private int paddingSmall;
    private String redirectUri;
    private String clientId;
    private String clientSecret;
    private String tokenUrl;
    private Activity activity;

    /**
     * Use this rather than the constructor when a cancel, such as a back press, must reach
     * callback.onCancelled.
     */
    public static OAuthDialog create(final Activity a, final String authUrl, String tokenUrl, String clientId, String clientSecret, final String redirectUri, final OAuthCallback callback) {

        final OAuthDialog d = new OAuthDialog(a, authUrl, tokenUrl, clientId, clientSecret, redirectUri, callback);
        d.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancelled();
            }
        });
        return d;
    }

    public OAuthDialog(Activity activity, String authUrl, String tokenUrl, String clientId, String clientSecret, String redirectUri, OAuthCallback callback) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        CookieSyncManager.createInstance(activity);

        this.authUrl = authUrl;
        this.callback = callback;
        finished = false;
        this.activity = activity;
        this.redirectUri = redirectUri;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenUrl = tokenUrl;

        // A NullPointerException thrown by the base onWindowFocusChanged is swallowed, so a focus
        // change cannot crash the dialog.
        webView = new WebView(getContext()) {

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                try {
                    super.onWindowFocusChanged(hasFocus);
                } catch (NullPointerException e) {
                    // ignored
                }
            }
        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before setupWebView starts the load, because onPageStarted shows it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(getContext().getString(R.string.loading));

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        rootLayout = new FrameLayout(getContext());

        getWindow().setGravity(Gravity.CENTER);
        sizeWindow(getContext(), getWindow());

        // Padding in dp is converted to pixels: at density 2.0, 16 dp gives 32 and 8 dp gives 16.
        float density = getContext().getResources().getDisplayMetrics().density;
        paddingLarge = (int) (16 * density);
        paddingSmall = (int) (8 * density);


        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Must stay after the layouts and padding above, which setupWebView uses.
        setupWebView();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(rootLayout);
    }

    /**
     * Sizes the short display side against 480 to 800 dp and the long side against 800 to 1280 dp,
     * then clamps to the real width and height. A 1080x1920 portrait screen at density 3 has sides
     * of 360 and 640 dp, both at or below the small bound, so the window is 1080x1920. In
     * landscape, the 1920 height is clamped to the 1080 height in pixels.
     */
    public static void sizeWindow(Context context, Window window) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int mDisplayWidth =  metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        int mDisplayHeight = metrics.widthPixels < metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;

        int width = computeScaledSize(mDisplayWidth, metrics.density, 480, 800);
        int height = computeScaledSize(mDisplayHeight, metrics.density, 800, 1280);

        width = Math.min(width, metrics.widthPixels);
        height = Math.min(height, metrics.heightPixels);

        window.setLayout(width, height);
    }

    /**
     * Gives full size at or below smallSize dp, half at or above bigSize, and a linear blend in
     * between. With actualSize 1040, density 1, and bounds 800 and 1280, the weight is 0.5 +
     * 240/480 * 0.5 = 0.75, giving 780.
     */
    public static int computeScaledSize(int actualSize, float metricsDensity, int smallSize, int bigSize) {
        double sizeWeight = 0.5;
        int dpi = (int) (actualSize / metricsDensity);
        if (dpi <= smallSize) {
            sizeWeight = 1.0;
        } else if (dpi < bigSize) {
            sizeWeight = 0.5 + (double)(bigSize - dpi) / (double)(bigSize - smallSize) * 0.5;
        }
        // scale between half and the full size
        return (int) (sizeWeight * actualSize);
    }
    private void setupWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new RedirectClient());
        webView.setWebChromeClient(new AuthChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        try {
            webView.loadUrl(authUrl);
        }
        catch (SecurityException e) {

        }
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Kept hidden until onPageFinished shows it, while the progress dialog covers the load.
        webView.setVisibility(View.INVISIBLE);
        contentLayout.addView(webView);

        contentLayout.setBackgroundColor(Color.WHITE);

        rootLayout.setPadding(paddingSmall, paddingLarge, paddingSmall, paddingLarge);
        // Translucent black frame around the white content area.
        rootLayout.setBackgroundColor(0x88000000);
        rootLayout.addView(contentLayout);

    }

    private class AuthChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            LOG.fine("Receive Title: " + title);

            if (title != null) {
                // The code is the text after the first '=': a title "Success code=abc" yields
                // "abc".
                if (title.contains("code=")) {
                    String[] kv = title.split("=");

                    // Loading...を消す
                    webView.loadData("", "text/html", "utf-8");
                    // Keeps the progress dialog up when the blank page above finishes loading.
                    finished = true;
                    new TokenTask().execute(kv[1]);
                }
                else if (title.contains("error=")) {
                    // An error in the title is reported as a cancel, not through onError.
                    callback.onCancelled();
                    dismiss();
                }
            }
        }
    }

    private class RedirectClient extends WebViewClient {

        /**
         * Parses both the query after the last '?' and the fragment after '#'. Fragment values
         * replace query values with the same key, so "cb?code=a#code=b" gives code b.
         */
        public Bundle parseRedirectParams(String url) {
            String fragment;
            int anchorpos = url.indexOf('#');
            if (anchorpos < 0) {
                fragment = null;
            } else {
                fragment = url.substring(anchorpos+1);
            }
            if (anchorpos >= 0) {
                url = url.substring(0, anchorpos);
            }
            int qpos0 = url.lastIndexOf('?');
            String s0 = qpos0 >= 0 ? url.substring(qpos0 + 1) : null;
            Bundle b0 = parseQuery(s0);
            Bundle b1 = parseQuery(fragment);
            b0.putAll(b1);
            return b0;
        }
        /**
         * A null string gives an empty Bundle; keys and values are URL-decoded.
         */
        public Bundle parseQuery(String s) {
            Bundle params = new Bundle();
            if (s != null) {
                String array[] = s.split("&");
                for (String parameter : array) {
                    // Each pair is split at the first '='. A missing value is stored as "".
                    String v[] = parameter.split("=", 2);
                    params.putString(URLDecoder.decode(v[0]), v.length > 1 ? URLDecoder.decode(v[1]) : "");
                }
            }
            return params;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LOG.fine("Redirect URL: " + url);
            // This is a prefix match, so any URL that begins with redirectUri counts, whatever
            // follows.
            if (url.startsWith(redirectUri)) {
                Bundle b = parseRedirectParams(url);

                String error = b.getString("error");
                if (error == null) {
                    error =  b.getString("error_type");
                }
                // With no error, a code starts the token exchange; otherwise the parsed parameters
                // themselves go to onSuccess.
                if (error == null) {
                    if (b.containsKey("code")) {
                        new TokenTask().execute(b.getString("code"));
                    }
                    else {
                        callback.onSuccess(b);
                    }
                } else if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")){
                    callback.onCancelled();
                } else {
                    callback.onError(new AuthException(error));
                }
                // Runs on every redirect match, including right after a TokenTask starts; that
                // task still reports to callback when done.
                dismiss();
            }
            else {
                // Other URLs are loaded here and true is returned, so every navigation stays in
                // this WebView and passes through this check.
                webView.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The failing URL is stored as the exception's errorDescription.
            callback.onError(new AuthException(description, errorCode, failingUrl));
            dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // No dialog is shown once the activity is finishing.
            if (!activity.isFinishing()) {
                progressDialog.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.setVisibility(View.VISIBLE);
            if (!activity.isFinishing() && !finished && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * onPreExecute shows progress, doInBackground posts the code, and onPostExecute parses the
     * reply on the main thread.
     */
    private class TokenTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... code) {
            String sResponse = requestToken(code);
            return sResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            handleTokenResult(result);
        }

        /**
         * An IOException gives null, which handleTokenResult reports as a token error.
         */
        protected String requestToken(String... code) {
            String sCode = code[0];
            String sResponse = null;
            try {
                sResponse = postTokenRequest(tokenUrl, clientId, clientSecret, sCode, redirectUri);
            } catch (IOException e) {
            }
            return sResponse;
        }

        @Override
        protected void onPreExecute() {
            if (!activity.isFinishing()) {
                progressDialog.show();
            }
        }

        protected void handleTokenResult(String result) {
            // Clears the flag set by AuthChromeClient before the dialogs are closed.
            finished = false;
            if (!activity.isFinishing()) {
                progressDialog.dismiss();
            }

            JsonObject json = null;
            if (result != null) {
                try {
                    // Unparseable text leaves json null, which leads to onError.
                    json = new GsonBuilder().create().fromJson(result, JsonObject.class);
                } catch (JsonParseException e) {
                }
            }
            // Any JSON object counts as success: missing fields are simply left out, so the Bundle
            // may be empty. expires_in is kept as a string, so 3600 becomes "3600".
            if (json != null) {
                LOG.fine("Token response received");

                Bundle bundle = new Bundle();

                JsonPrimitive access_token = json.getAsJsonPrimitive("access_token");
                if (access_token != null) {
                    bundle.putString("access_token", access_token.getAsString());
                }
                JsonPrimitive refresh_token = json.getAsJsonPrimitive("refresh_token");
                if (refresh_token != null) {
                    bundle.putString("refresh_token", refresh_token.getAsString());
                }
                JsonPrimitive expires_in = json.getAsJsonPrimitive("expires_in");
                if (expires_in != null) {
                    bundle.putString("expires_in", expires_in.getAsString());
                }

                callback.onSuccess(bundle);
            } else {
                callback.onError(new AuthException("retrieve token error"));
            }
            if (!activity.isFinishing()) {
                dismiss();
            }
        }

        /**
         * Builds a fresh client with a 10-second connect timeout, leaving other timeouts at the
         * library defaults, and posts the code as a form with grant_type authorization_code. A
         * non-successful status closes the response and returns null.
         */
        String postTokenRequest(String url, String clientId, String clientSecret, String authorizationCode, String redirectUri) throws IOException {
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

            httpClientBuilder.connectTimeout(10L, TimeUnit.SECONDS);

            FormBody formBody = new FormBody.Builder()
                    .add("client_id", clientId)
                    .add("client_secret", clientSecret)
                    .add("code", authorizationCode)
                    .add("redirect_uri", redirectUri)
                    .add("grant_type", "authorization_code")
                    .build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.method("POST", formBody);

            Request request = requestBuilder.build();
            Response response = httpClientBuilder.build().newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }

            // A null from response.body() yields null, which is reported as an error.
            return response.body() == null ? null : response.body().string();
        }
    }

    /**
     * Receives the dialog's outcome: a cancel or decline, tokens or redirect parameters in a
     * Bundle, or an AuthException.
     */
    public static interface OAuthCallback {

        void onCancelled();

        void onSuccess(Bundle bundle);

        void onError(AuthException e);
    }

}
