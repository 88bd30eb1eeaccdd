/*
 * Wraps one HttpURLConnection for one URL. The private connection() helper creates it on first
 * use, and every later call configures or reads that same object. Callers set the method, timeout
 * and headers before connect or getResponseCode, because HttpURLConnection refuses request changes
 * once it is connected.
 */
package com.cw.bytefly.update_test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request: the connection is opened by the first call that needs it, so the constructor
 * throws nothing.
 */
public class HttpRequestUtil {
    /**
     * Ten seconds in milliseconds. It applies only if setConnectTimeout is called; otherwise the
     * platform default stays.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private final URL mUrl;
    private HttpURLConnection mConnection;

    public HttpRequestUtil(URL url) {
        mUrl = url;
    }

    /**
     * Creates the connection on the first call and returns the same object afterwards, so every
     * setter and reader acts on one request.
     */
    private HttpURLConnection connection() throws IOException {
        if (mConnection == null)
            mConnection = (HttpURLConnection) mUrl.openConnection();
        return mConnection;
    }

    public void setRequestToHead() throws IOException {
        connection().setRequestMethod("HEAD");
    }

    public void setConnectTimeout() throws IOException {
        connection().setConnectTimeout(CONNECT_TIMEOUT);
    }

    public void addHeader(String name, String value) throws IOException {
        connection().setRequestProperty(name, value);
    }

    public void connect() throws IOException {
        connection().connect();
    }

    public int getResponseCode() throws IOException {
        return connection().getResponseCode();
    }

    /**
     * Called after getResponseCode, so the connection is already open.
     */
    public Map<String, List<String>> getHeaderFields() {
        return mConnection.getHeaderFields();
    }

    public String getHeaderField(String name) throws IOException {
        return connection().getHeaderField(name);
    }

    public InputStream getInputStream() throws IOException {
        return connection().getInputStream();
    }

    /**
     * A connection is never created here, so an instance that was never used has nothing to
     * release.
     */
    public void disconnect() {
        if (mConnection != null)
            mConnection.disconnect();
    }
}
