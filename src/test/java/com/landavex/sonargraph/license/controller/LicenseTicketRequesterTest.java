/*
 * Tests LicenseTicketRequester over HTTP against a new loopback server for each test, which
 * startServer creates and stopServer stops. The handler picks its reply by path: test_connection
 * gets "OK\n", request_ticket gets whatever the test stored in m_ticketReply, and any other path
 * gets "INVALID_TICKET\n". Each test sets m_ticketReply before it calls request, then checks the
 * null result, the error text and the floating-license flag.
 */
package com.landavex.sonargraph.license.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landavex.sonargraph.httpclient.controller.JdkHttpClient;
import com.landavex.sonargraph.httpclient.model.IHttpClient;
import com.landavex.sonargraph.httpclient.model.ServerInfo;
import com.landavex.sonargraph.license.model.ProductDescriptor;
import com.landavex.sonargraph.utilities.OperationResult;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the requester against a loopback server that refuses every license with the reply in
 * m_ticketReply.
 */
class LicenseTicketRequesterTest
{
    /**
     * The descriptor is built straight from strings, so these tests load no descriptor file.
     */
    private static final ProductDescriptor PRODUCT = new ProductDescriptor("Product", "1.0", "2026-01-01", "Licensor", "Copyright");

    private HttpServer m_server;
    private String m_url;
    /**
     * The field is volatile because the server's handler thread reads the value that the test
     * thread writes.
     */
    private volatile String m_ticketReply;

    @BeforeEach
    void startServer() throws Exception
    {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/license_contracts/", exchange ->
        {
            exchange.getRequestBody().readAllBytes();
            final String path = exchange.getRequestURI().getPath();
            // Paths are matched by their ending under "/license_contracts/", so the same handler
            // serves the connection test, the ticket request and everything else.
            final String body = path.endsWith("/test_connection") ? "OK\n" : path.endsWith("/request_ticket") ? m_ticketReply : "INVALID_TICKET\n";
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        m_server.start();
        // Binding to port 0 lets the system choose a free port, so the URL is built from the port
        // actually bound.
        m_url = "http://localhost:" + m_server.getAddress().getPort();
    }

    @AfterEach
    void stopServer()
    {
        m_server.stop(0);
    }

    private LicenseTicketRequester createRequester()
    {
        return new LicenseTicketRequester(new JdkHttpClient(null), m_url, event -> {
        });
    }

    @Test
    void refusedActivationCodeGivesNoLicense()
    {
        m_ticketReply = "INVALID_ACTIVATION_CODE\n";
        final LicenseTicketRequester requester = createRequester();
        final OperationResult result = new OperationResult();

        // When the server replies INVALID_ACTIVATION_CODE, request returns null and records
        // "Invalid activation code".
        assertNull(requester.request(PRODUCT, "AB12-CD34-EF56-GH78", null, null, result));
        assertEquals("Invalid activation code", result.getErrors().get(0));
        assertFalse(requester.isFloatingLicense());
    }

    @Test
    void noLicenseAvailableListsTicketHolders()
    {
        // Each line after the status names one ticket holder; for "userA, host1" only the text
        // before the comma is listed, and the two lines give a total of 2.
        m_ticketReply = "NO_LICENSE_AVAILABLE\nuserA, host1\nuserB\n";
        final OperationResult result = new OperationResult();

        assertNull(createRequester().request(PRODUCT, "AB12-CD34-EF56-GH78", null, null, result));
        final String error = result.getErrors().get(0);
        assertTrue(error.startsWith("No license tickets available\n"));
        assertTrue(error.contains("Total number of tickets: 2\nUsers currently using a ticket:\n (1) userA\n (2) userB\n"));
    }

    @Test
    void connectionTestReturnsExpectedBody() throws Exception
    {
        // The body matches only if getConnectionTestURL ends in test_connection, because the
        // handler sends "OK\n" for that path alone.
        final IHttpClient.IHttpResponse response = new JdkHttpClient(null).get(LicenseProvider.getConnectionTestURL(m_url));
        try (InputStream content = response.getContent())
        {
            assertEquals(ServerInfo.CONNECTION_CHECK_RESPONSE, new String(content.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
