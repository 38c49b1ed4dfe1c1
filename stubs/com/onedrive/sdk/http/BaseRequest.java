// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: a request to the OneDrive REST API made with OkHttp; the JSON answer is read into the
// response class by the client's serializer. URLs of the public service are sent to the client's
// configured base address instead (the public API base is replaced by it; other absolute URLs keep
// their path on its host).
package com.onedrive.sdk.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.options.Option;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Each send runs on a shared cached thread pool and builds the OkHttp call from the URL, the
 * options as query parameters and the bearer token; the client's serializer reads the JSON answer,
 * and every failure reaches the callback as a ClientException, with the code and body text for a
 * failed status.
 */
public abstract class BaseRequest implements IHttpRequest {

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String requestUrl;
    private final IOneDriveClient client;
    private final List<Option> options = new ArrayList<>();
    private final Class<?> responseClass;

    public BaseRequest(String requestUrl, IOneDriveClient client, List<Option> options, Class<?> responseClass) {
        this.requestUrl = requestUrl;
        this.client = client;
        this.responseClass = responseClass;
        if (options != null) {
            this.options.addAll(options);
        }
    }

    /**
     * Sends the request on a background thread; the callback is called on the main thread.
     *
     * @param body object sent as JSON, or null for none
     */
    protected <T1, T2> void send(final HttpMethod method, final ICallback<T1> callback, final T2 body) {
        BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                T1 result = null;
                ClientException error = null;
                try {
                    result = BaseRequest.this.<T1>execute(method, body);
                } catch (ClientException e) {
                    error = e;
                } catch (RuntimeException e) {
                    error = new ClientException("OneDrive request failed: " + e, e);
                }
                deliver(callback, result, error);
            }
        });
    }

    private static <T> void deliver(final ICallback<T> callback, final T result, final ClientException error) {
        if (callback == null) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.failure(error);
                } else {
                    callback.success(result);
                }
            }
        };
        Looper main = Looper.getMainLooper();
        if (main != null) {
            new Handler(main).post(r);
        } else {
            r.run();
        }
    }

    @SuppressWarnings("unchecked")
    private <T1> T1 execute(HttpMethod method, Object body) {
        HttpUrl url = HttpUrl.parse(resolve(requestUrl, client.getServiceRoot()));
        if (url == null) {
            throw new ClientException("bad request URL: " + requestUrl, null);
        }
        HttpUrl.Builder u = url.newBuilder();
        for (Option o : options) {
            u.addQueryParameter(o.getName(), o.getValue());
        }
        Request.Builder b = new Request.Builder().url(u.build());
        String token = client.getAccessToken();
        if (token != null) {
            b.header("Authorization", "bearer " + token);
        }
        RequestBody requestBody = body == null ? null : RequestBody.create(JSON, new Gson().toJson(body));
        // POST, PUT and PATCH without a body still get an empty JSON body, because OkHttp rejects
        // those methods without one.
        if (requestBody == null && (method == HttpMethod.POST || method == HttpMethod.PUT || method == HttpMethod.PATCH)) {
            requestBody = RequestBody.create(JSON, "");
        }
        b.method(method.name(), requestBody);
        try (Response response = HTTP.newCall(b.build()).execute()) {
            ResponseBody rb = response.body();
            String text = rb == null ? "" : rb.string();
            if (!response.isSuccessful()) {
                throw new ClientException(method + " " + url + ": " + response.code() + " " + text, null);
            }
            if (responseClass == null || text.isEmpty()) {
                return null;
            }
            return (T1) client.getSerializer().deserializeObject(text, responseClass);
        } catch (IOException e) {
            throw new ClientException(method + " " + url + ": " + e, e);
        }
    }

    static String resolve(String url, String serviceRoot) {
        String def = OneDriveClient.DEFAULT_SERVICE_ROOT;
        if (serviceRoot == null || serviceRoot.equals(def)) {
            return url;
        }
        if (url.startsWith(def)) {
            return serviceRoot + url.substring(def.length());
        }
        HttpUrl u = HttpUrl.parse(url);
        HttpUrl base = HttpUrl.parse(serviceRoot);
        if (u == null || base == null) {
            return url;
        }
        // Other absolute URLs keep their path and query but take the scheme, host and port of the
        // root, so the root's own path is not added.
        return u.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build().toString();
    }
}
