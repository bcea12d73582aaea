/*
 * Stand-in for the license server, for trying the library on this machine. It is not the real
 * server: it answers the connection check and refuses every license. It grants nothing, ever.
 *
 * Run with: java stubs/LicenseServer.java [port]   (binds to loopback, port 8080 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServer
{
    private static final int DEFAULT_PORT = 8080;

    public static void main(String[] args) throws IOException
    {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/license_contracts/test_connection", exchange -> reply(exchange, "OK\n"));
        server.createContext("/license_contracts/request_ticket", exchange -> reply(exchange, "INVALID_ACTIVATION_CODE\n"));
        server.createContext("/license_contracts/heart_beat", exchange -> reply(exchange, "INVALID_TICKET\n"));
        server.createContext("/license_contracts/release_ticket", exchange -> reply(exchange, "INVALID_TICKET\n"));
        server.start();
        System.out.println("License server stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    private static void reply(HttpExchange exchange, String body) throws IOException
    {
        exchange.getRequestBody().readAllBytes();
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
