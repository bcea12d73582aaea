/*
 * Contract for blocking GET and form-encoded POST requests, with responses exposing a status code
 * and content stream.
 */
package com.landavex.sonargraph.httpclient.model;

import java.io.InputStream;
import java.util.Map;

public interface IHttpClient
{
    IHttpResponse post(String url, Map<String, String> params, int timeoutMultiplier) throws Exception;

    IHttpResponse get(String url) throws Exception;

    interface IHttpResponse
    {
        int getStatusCode();
        InputStream getContent() throws Exception;
    }
}
