/*
 * Carries out the Dropbox SDK's HTTP requests with HttpURLConnection. Every request goes through
 * openConnection2, which applies the proxy and timeouts from a RequestConfig, the SDK's SSL
 * settings for HTTPS, the subclass hooks and the caller's headers. GET requests connect and read
 * the response at once. POST and PUT return an Uploader: the SDK writes the body to getBody, then
 * calls finish to read the response, or abort or close to give up. readResponse turns the status,
 * body stream and headers into the SDK's Response and serves both paths.
 */
package com.zaldenex.filemanager.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import com.zaldenex.filemanager.util.AppUtils;

/**
 *
 * 드롭박스 HTTP 통신을 수행
 * 업로드시 청크 모드값 설정
 *
 */
public class DropboxHttpRequestor extends com.dropbox.core.http.HttpRequestor {

    private static final Logger logger = Logger.getLogger(DropboxHttpRequestor.class.getCanonicalName());
    private final RequestConfig requestConfig;

    /**
     * Wraps one connection for a single upload. After finish, close or abort the connection field
     * is null, so each Uploader yields at most one response.
     */
    private class Uploader extends com.dropbox.core.http.HttpRequestor.Uploader {
        private HttpURLConnection connection;
        private final OutputStream outputStream;

        public Uploader(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            // The output stream is opened before connect, so doOutput and the streaming mode are
            // set while the connection can still accept them.
            this.outputStream = openOutputStream(connection);
            connection.connect();
        }

        @Override
        public OutputStream getBody() {
            return this.outputStream;
        }

        /**
         * Nulling the connection here makes a later finish() throw IllegalStateException, and an
         * IOException while closing is dropped.
         */
        @Override
        public void close() {
            if (this.connection != null) {
                if (this.connection.getDoOutput()) {
                    try {
                        com.dropbox.core.util.IOUtil.closeQuietly(this.connection.getOutputStream());
                    } catch (IOException ex) {
                    }
                }
                this.connection = null;
            }
        }

        @Override
        public void abort() {
            if (this.connection != null) {
                this.connection.disconnect();
                // Unlike close, abort drops the connection at once without closing the request
                // body stream.
                this.connection = null;
            }
        }

        @Override
        public Response finish() throws IOException {
            if (this.connection == null) {
                throw new IllegalStateException("Can't finish().  Uploader already closed.");
            } else {
                try {
                    Response result = DropboxHttpRequestor.this.readResponse(this.connection);
                    return result;
                } finally {
                    // The connection is cleared even when reading fails, so a second finish throws
                    // IllegalStateException instead of reading again.
                    this.connection = null;
                }
            }
        }
    }
    /**
     * Immutable set of proxy, connect timeout and read timeout in milliseconds, made through
     * RequestConfigBuilder.
     */
    public static final class RequestConfig {

        public static final RequestConfig DEFAULT = builder().build();

        private final Proxy proxy;
        private final long connectTimeout;
        private final long readTimeout;

        private RequestConfig(
                final Proxy proxy,
                final long connectTimeout,
                final long readTimeout) {
            this.proxy = proxy;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }

        public Proxy getProxy() {
            return proxy;
        }

        public long getConnectTimeout() {
            return connectTimeout;
        }

        public long getReadTimeout() {
            return readTimeout;
        }

        public static RequestConfigBuilder builder()
        {
            return new RequestConfigBuilder();
        }

        public static final class RequestConfigBuilder {

            private Proxy proxy;
            private long connectTimeout;
            private long readTimeout;

            private RequestConfigBuilder() {
                // The defaults are no proxy plus the two timeout constants from HttpRequestor.
                this(Proxy.NO_PROXY, com.dropbox.core.http.HttpRequestor.DEFAULT_CONNECT_TIMEOUT_MILLIS, com.dropbox.core.http.HttpRequestor.DEFAULT_READ_TIMEOUT_MILLIS);
            }

            private RequestConfigBuilder(
                    final Proxy proxy,
                    final long connectTimeout,
                    final long readTimeout) {
                this.proxy = proxy;
                this.connectTimeout = connectTimeout;
                this.readTimeout = readTimeout;
            }

            public RequestConfig build() {
                // Copies the builder's current values, so a built config no longer changes with
                // the builder.
                return new RequestConfig(
                        proxy,
                        connectTimeout,
                        readTimeout);
            }
        }

    }
    public DropboxHttpRequestor(RequestConfig requestConfig) {
        this.requestConfig = requestConfig;
    }


    /**
     * Shared requestor built from RequestConfig.DEFAULT: no proxy and the SDK's default timeouts.
     */
    public static final DropboxHttpRequestor DEFAULT = new DropboxHttpRequestor(RequestConfig.DEFAULT);

    @Override
    public com.dropbox.core.http.HttpRequestor.Uploader startPost(String url, Iterable<Header> headers) throws IOException {
        return this.createUploader(url, headers);
    }

    @Override
    public com.dropbox.core.http.HttpRequestor.Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        HttpURLConnection conn = this.openConnection2(url, headers);
        conn.setRequestMethod("PUT");
        return new Uploader(conn);
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        HttpURLConnection conn = this.openConnection2(url, headers);
        conn.setRequestMethod("GET");
        conn.connect();
        return readResponse(conn);
    }


    private Response readResponse(HttpURLConnection conn) throws IOException
    {

        InputStream body;

        int statusCode = conn.getResponseCode();

        // Codes below 400 read the normal stream. 4xx and 5xx codes read the error stream, e.g.
        // 404 gives getErrorStream. So does -1, which HttpURLConnection returns when the reply is
        // not valid HTTP. The returned Response owns the chosen stream.
        if (statusCode < 400 && statusCode != -1) {
            body = conn.getInputStream();
        } else {
            body = conn.getErrorStream();
        }

        this.onResponseStarted(conn);
        return new Response(statusCode, body , conn.getHeaderFields());
    }


    public Uploader createUploader(String url, Iterable<Header> headers) throws IOException
    {
        HttpURLConnection conn = this.openConnection2(url, headers);
        conn.setRequestMethod("POST");

        return new Uploader(conn);
    }


    /**
     * Hook for subclasses, called after SSLConfig.apply on HTTPS connections; empty here.
     */
    @Deprecated
    protected void configureHttps(HttpsURLConnection conn) throws IOException {

    }

    /**
     * Hook called on every connection after the SSL setup and before the headers are added; empty
     * here.
     */
    protected void configureConnection(HttpURLConnection conn) throws IOException {

    }

    /**
     * Hook called from readResponse once the status code is known, before the Response is built;
     * empty here.
     */
    protected void onResponseStarted(HttpURLConnection conn) throws IOException {
    }

    private static OutputStream openOutputStream(HttpURLConnection conn) throws IOException
    {
        conn.setDoOutput(true);
        // With chunked mode on, the body goes out in chunks of 256 * 1024 = 262144 bytes. Without
        // it, HttpURLConnection buffers the whole body in memory before sending, so that it can
        // set Content-Length.
        if (AppUtils.useChunkedStreaming()) {
            conn.setChunkedStreamingMode(256 * 1024);
        }

        conn.setUseCaches(false);
        return conn.getOutputStream();
    }

    private HttpURLConnection openConnection2(String url, Iterable<Header> headers)
            throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(requestConfig.getProxy());
        // The long timeouts are cast to int because HttpURLConnection takes int milliseconds.
        conn.setConnectTimeout((int) requestConfig.getConnectTimeout());
        conn.setReadTimeout((int) requestConfig.getReadTimeout());
        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);
        if (conn instanceof HttpsURLConnection) {
            com.dropbox.core.http.SSLConfig.apply((HttpsURLConnection) conn);
            // configureHttps runs after SSLConfig.apply, so anything an override sets is applied on top of
            // that call.
            this.configureHttps((HttpsURLConnection) conn);
        } else {
            // A non-HTTPS connection gets no SSLConfig.apply call and only a one-time log warning.
            warnCertPinningDisabled();
        }

        this.configureConnection(conn);
        java.util.Iterator<Header> iterator = headers.iterator();

        // addRequestProperty keeps earlier values, so a header key given twice is sent twice
        // rather than replaced.
        while (iterator.hasNext()) {
            Header entry = iterator.next();
            conn.addRequestProperty(entry.getKey(), entry.getValue());
        }

        return conn;
    }

    // we only need to warn about non-pinned HTTP connections once
    private static volatile boolean certPinningWarned = false;

    /**
     * Print a warning when HTTPS is enabled but certificate pinning is disabled.
     */
    private static void warnCertPinningDisabled() {
        // The flag is set before logging, so the message normally appears once per process.
        if (!certPinningWarned) {
            certPinningWarned = true;
            logger.warning("Certificate pinning disabled for HTTPS connections. This is"
                    + " likely because your JRE does not return javax.net.ssl.HttpsURLConnection"
                    + " objects for https network connections. Be aware your app may be prone to"
                    + " man-in-the-middle attacks without proper SSL certificate validation. If"
                    + " you are using Google App Engine, please configure DbxRequestConfig to"
                    + " use GoogleAppEngineRequestor.");
        }
    }
}
