// Stand-in for the vendor's WebDAV client library (com.socialnmobile.dav); not the real library:
// makes a DavClient over OkHttp with HTTP basic authentication.
package com.socialnmobile.dav;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public final class DavClientFactory {

    private DavClientFactory() {
    }

    /**
     * @param ignoreCert accept any server certificate and host name (the user's "ignore
     *                   certificate errors" choice for self-signed servers)
     */
    public static DavClient create(String username, String password, boolean ignoreCert) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (ignoreCert) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[] {trustAll}, new SecureRandom());
                builder.sslSocketFactory(ssl.getSocketFactory(), trustAll);
                builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("TLS not available", e);
            }
        }
        return new DavClient(builder.build(), username, password);
    }
}
