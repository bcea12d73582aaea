/*
 * Base class for server clients that holds an HTTP client and a host URL, both fixed at
 * construction and read by subclasses through final getters.
 */
package com.landavex.sonargraph.httpclient.controller;

import com.landavex.sonargraph.httpclient.model.IHttpClient;

public abstract class HttpClientWrapper
{
    protected static final String OK_RESPONSE = "OK";

    private final IHttpClient m_httpClient;
    private final String m_hostUrl;

    protected HttpClientWrapper(IHttpClient httpClient, String hostUrl)
    {
        m_httpClient = httpClient;
        m_hostUrl = hostUrl;
    }

    protected final IHttpClient getHttpClient()
    {
        return m_httpClient;
    }

    protected final String getHost()
    {
        return m_hostUrl;
    }
}
