package com.fenrilio.medicalnote;

import java.net.ServerSocket;
import java.net.URI;

import stubs.server.StubServer;

/** Starts the replacement server (stubs/server) once per JVM on the port medicalnote.server names. */
public final class TestServer {

    public static void ensureStarted() {
        // Robolectric may load this class in several class loaders, so the marker is JVM-wide.
        synchronized (System.getProperties()) {
            if (System.getProperty("medicalnote.server.started") != null) return;
            try {
                if (System.getProperty("medicalnote.server") == null) {
                    try (ServerSocket free = new ServerSocket(0)) {
                        System.setProperty("medicalnote.server", "http://127.0.0.1:" + free.getLocalPort());
                    }
                }
                StubServer.start(URI.create(System.getProperty("medicalnote.server")).getPort());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("medicalnote.server.started", "true");
        }
    }
}
