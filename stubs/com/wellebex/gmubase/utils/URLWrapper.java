// Stand-in for the Light container's URLWrapper (com.wellebex.gmubase, not served): a plain HttpURLConnection.
package com.wellebex.gmubase.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class URLWrapper {
    private final URL mUrl;

    public URLWrapper(String url) throws IOException {
        mUrl = new URL(url);
    }

    /** Any null argument keeps the connection's default; a body is sent as it is. */
    public HttpURLConnection openConnection(Proxy proxy, int timeout, String method, Map<String, String> headers,
                                            byte[] body, boolean followRedirects, SSLSocketFactory socketFactory,
                                            HostnameVerifier hostnameVerifier, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? mUrl.openConnection() : mUrl.openConnection(proxy));
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setInstanceFollowRedirects(followRedirects);
        if (method != null) {
            connection.setRequestMethod(method);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        if (connection instanceof HttpsURLConnection) {
            if (socketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            }
            if (hostnameVerifier != null) {
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }
}
