/*
 * Holds constants for a licensing server: its HTTPS host, request paths and the exact
 * connection-check reply; the private constructor blocks instantiation.
 */
package com.landavex.sonargraph.httpclient.model;

public final class ServerInfo
{
    public static final String HTTPS_HOST = "https://licensing.example";
    public static final String CONNECTION_CHECK_PATH = "/license_contracts/test_connection";
    /**
     * Includes the trailing newline, so an exact comparison must match it too.
     */
    public static final String CONNECTION_CHECK_RESPONSE = "OK\n";
    public static final String LICENSE_TICKET_PATH = "/license_contracts/request_ticket";
    public static final String RELEASE_TICKET_PATH = "/license_contracts/release_ticket";
    public static final String HEART_BEAT_PATH = "/license_contracts/heart_beat";

    private ServerInfo()
    {
        // prevent instanciation
    }
}
