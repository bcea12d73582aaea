/*
 * Implements IHttpClient on the JDK's java.net.http client. The constructor builds one HttpClient
 * from the optional ProxySettings, choosing an explicit proxy, the system selector or neither, and
 * adding a proxy-only authenticator when a user name is set. get and post then reuse that client,
 * block until a response arrives and return its status code and unread body stream.
 */
package com.landavex.sonargraph.httpclient.controller;

import com.landavex.sonargraph.httpclient.model.IHttpClient;
import com.landavex.sonargraph.httpclient.model.ProxySettings;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

public final class JdkHttpClient implements IHttpClient
{
    /**
     * Base timeout for every request: get uses it as is, and post multiplies it.
     */
    private static final int DEFAULT_TIMEOUT_MS = 5000;

    private final ProxySettings m_proxySettings;
    private final HttpClient m_client;

    public JdkHttpClient(ProxySettings proxySettings)
    {
        m_proxySettings = proxySettings;

        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        final HttpClient.Builder builder = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL);

        // With null settings no proxy or authenticator is configured on the builder.
        if (proxySettings != null)
        {
            // An explicit host wins over auto-detect; with neither, proxy() is never called.
            if (proxySettings.hasHost())
            {
                builder.proxy(ProxySelector.of(new InetSocketAddress(proxySettings.getHost(),
                        proxySettings.getPort())));
            }
            else if (proxySettings.isAutoDetect())
            {
                builder.proxy(ProxySelector.getDefault());
            }

            // Credentials only need a user name, so an empty password is sent as an empty char
            // array. This authenticator answers only the proxy's authentication requests.
            if (proxySettings.hasCredentials())
            {
                builder.authenticator(new Authenticator()
                {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication()
                    {
                        if (getRequestorType() != RequestorType.PROXY)
                        {
                            return null;
                        }
                        return new PasswordAuthentication(
                                proxySettings.getUserName(),
                                proxySettings.getPassword().toCharArray());
                    }
                });
            }
        }
        // The client is built once and shared by all later get and post calls.
        m_client = builder.build();
    }

    /**
     * Blocks for at most DEFAULT_TIMEOUT_MS; a timeout surfaces as an HttpTimeoutException from
     * send.
     */
    @Override
    public IHttpResponse get(String url) throws Exception
    {
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMillis(DEFAULT_TIMEOUT_MS))
                .GET()
                .build();
        // Error statuses such as 404 do not throw; the caller must check getStatusCode and must
        // read or close the body stream.
        final HttpResponse<InputStream> response = m_client.send(request, HttpResponse.BodyHandlers.ofInputStream());

        return new IHttpResponse()
        {
            @Override
            public int getStatusCode()
            {
                return response.statusCode();
            }

            @Override
            public InputStream getContent()
            {
                return response.body();
            }
        };
    }

    @Override
    public IHttpResponse post(String url, Map<String, String> params, int timeoutMultiplier) throws Exception
    {
        // Each key and value is URL-encoded in UTF-8, so {"a b": "x&y"} becomes "a+b=x%26y"; an
        // empty map yields an empty body, and a null key or value makes encode throw
        // NullPointerException.
        final String form = params.entrySet().stream()
                .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));

        // The cast to long keeps the product from overflowing int, so a multiplier of 3 gives
        // 15000 ms; a multiplier of zero or less gives a non-positive Duration, which timeout
        // rejects with IllegalArgumentException.
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMillis((long) DEFAULT_TIMEOUT_MS * timeoutMultiplier))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        final HttpResponse<InputStream> response = m_client.send(request, HttpResponse.BodyHandlers.ofInputStream());

        return new IHttpResponse()
        {
            @Override
            public int getStatusCode()
            {
                return response.statusCode();
            }

            @Override
            public InputStream getContent()
            {
                return response.body();
            }
        };
    }
}
