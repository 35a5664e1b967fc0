/*
 * Runs from construction until close. The HTTP server's own threads read files and append to log
 * while tests read them, which is why the map is concurrent and the list synchronized.
 */
package com.lanrolix.player;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A loopback HTTP server: serves what a test puts, 404 otherwise, and logs "UA path" per request. */
final class Server implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;

    Server() throws IOException {
        // Port 0 takes a free port, and url() reads back the one chosen.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            log.add(ex.getRequestHeaders().getFirst("User-Agent") + " " + path);
            byte[] body = files.get(path);
            // A length of -1 sends a 404 with no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        http.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
