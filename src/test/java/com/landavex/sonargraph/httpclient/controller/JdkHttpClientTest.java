/*
 * Tests the JDK-based HTTP client against a loopback HttpServer that listens on a free port. One
 * test checks that post sends its parameters form-encoded. The other checks that a user name and
 * password set in ProxySettings are not sent to an ordinary server that asks for basic
 * authentication. Each test starts its own server and stops it in a finally block, so the port is
 * freed even when an assertion fails.
 */
package com.landavex.sonargraph.httpclient.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.landavex.sonargraph.httpclient.model.IHttpClient;
import com.landavex.sonargraph.httpclient.model.ProxySettings;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class JdkHttpClientTest
{
    @Test
    void postSendsFormEncodedParameters() throws Exception
    {
        // The loopback server echoes the request's content type and body.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler joins the Content-Type header and the raw body with "|", so a single
        // assertion can check both.
        server.createContext("/", exchange ->
        {
            final String echo = exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final byte[] bytes = echo.getBytes(StandardCharsets.UTF_8);
            // Giving the exact byte count as the length means the response has a fixed size, and
            // the client's read ends after the echo.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
        try
        {
            // The client is built with null proxy settings, and the request goes to the echo
            // handler at the server's actual port.
            final IHttpClient.IHttpResponse response = new JdkHttpClient(null).post("http://localhost:" + server.getAddress().getPort() + "/form",
                    Map.of("user_name", "first last"), 1);
            try (InputStream content = response.getContent())
            {
                // Form URL encoding turns the space in "first last" into "+", which gives
                // user_name=first+last after the echoed content type.
                assertEquals("application/x-www-form-urlencoded|user_name=first+last", new String(content.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void proxyCredentialsAreNotSentToAChallengingServer() throws Exception
    {
        // The loopback server asks for basic authentication and records any credentials it gets.
        final AtomicReference<String> authorization = new AtomicReference<>();
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            // Stores the first Authorization header any request carries; requests without one
            // leave the value null.
            authorization.compareAndSet(null, exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"server\"");
            // A 401 status with a WWW-Authenticate header and length -1, meaning no body, makes up
            // a basic-authentication challenge.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try
        {
            final ProxySettings proxySettings = new ProxySettings();
            proxySettings.setUserName("proxyUser");
            proxySettings.setPassword("proxyPassword");
            // Without credentials to offer, the JDK client ends the exchange with an IOException.
            assertThrows(IOException.class, () -> new JdkHttpClient(proxySettings).get("http://localhost:" + server.getAddress().getPort() + "/"));
            // Null means no request reached the server with an Authorization header, so the proxy
            // user and password were not offered to it.
            assertNull(authorization.get());
        }
        finally
        {
            server.stop(0);
        }
    }
}
