/*
 * Base description of an HTTP request: subclasses set the method and URL, headers go in a map, and
 * there is no body unless a subclass overrides getRequestBody and hasRequestBody.
 */
package io.repro.android.actor.util;

import android.net.Uri;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpNetworkRequest {

    public enum Method {
        GET,
        POST,
        PUT
    }

    protected Method requestMethod;
    protected Uri requestUrl;

    protected Map<String, String> headers = new HashMap<>();
    /**
     * Uses a map put, so a second call with the same key replaces the earlier value.
     */
    public void appendHeaderPair(String key, String pair) {
        headers.put(key, pair);
    }

    public Method getRequestMethod() {
        return requestMethod;
    }

    public Uri getRequestUrl() {
        return requestUrl;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isHttpUrl() {
        // Requires requestUrl to be set and to have a scheme; lowercasing it first means 'HTTPS'
        // is accepted as well as 'https'.
        String scheme = requestUrl.getScheme().toLowerCase();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    public void validateIsHttpUrl() throws IllegalArgumentException {
        if (!isHttpUrl()) {
            throw new IllegalArgumentException("Only HTTP and HTTPS Uri objects can create a HTTPNetworkRequest");
        }
    }

    public InputStream getRequestBody() {
        return null;
    }

    public boolean hasRequestBody() {
        return false;
    }
}
