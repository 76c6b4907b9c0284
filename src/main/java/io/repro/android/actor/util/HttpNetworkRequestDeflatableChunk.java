/*
 * A POST request whose body is a prepared binary chunk sent as JSON, optionally marked as
 * deflate-encoded.
 */
package io.repro.android.actor.util;

import android.net.Uri;

import io.repro.android.util.BinaryData;

import java.io.InputStream;

public class HttpNetworkRequestDeflatableChunk extends HttpNetworkRequest {

    BinaryData postData;
    boolean isDeflated;

    public HttpNetworkRequestDeflatableChunk(Uri requestUrl,
                                             BinaryData postData,
                                             boolean isDeflated) {
        this.requestUrl = requestUrl;
        this.requestMethod = Method.POST;
        this.postData = postData;
        this.isDeflated = isDeflated;

        // The isDeflated flag only adds the Content-Encoding header, and postData is sent as
        // given. When the flag is true, the caller must therefore pass bytes that are already
        // deflated.
        appendHeaderPair("Content-Type", "application/json");
        appendHeaderPair("Accept", "application/json");
        if (isDeflated)
            appendHeaderPair("Content-Encoding", "deflate");
    }

    @Override
    public InputStream getRequestBody() {
        return postData.asInputStream();
    }

    public BinaryData getPostData() {
        return postData;
    }

    public boolean getIsDeflated() {
        return isDeflated;
    }

    @Override
    public boolean hasRequestBody() { return true; }
}
