/*
 * Test helper that points Global's server host at a local HTTP server answering 502 with an HTML
 * body, and points it back on close. Used with try-with-resources, it keeps the failing backend in
 * place for exactly one block.
 */
package com.fenrilio.medicalnote;

import com.renvivex.applicationutils.Global;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Until closed, points the app's backend at a gateway that answers every request 502 with an HTML page. */
public final class GatewayError implements AutoCloseable {
    private final HttpServer server;
    /**
     * Field initialisers run before the constructor body, so this holds the host in use before the
     * swap.
     */
    private final String host = Global.getServerHost();

    public GatewayError() throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back for the host URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(502, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        server.start();
        Global.setServerHost("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void close() {
        Global.setServerHost(host);
        // stop(0) returns without waiting for open exchanges to finish.
        server.stop(0);
    }
}
