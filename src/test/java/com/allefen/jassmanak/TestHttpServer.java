package com.allefen.jassmanak;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves stubs/media on 127.0.0.1:8934, the address the shipped track arrays name, as
 * `python3 -m http.server 8934 --directory stubs/media` does. One server for the whole test JVM;
 * tests may add contexts of their own and read the paths that were requested.
 */
final class TestHttpServer {
    static final int PORT = 8934;
    static final String BASE = "http://127.0.0.1:" + PORT + "/";
    /**
     * Server threads add paths while test threads read them, so the list is copy-on-write.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private TestHttpServer() {
    }

    static synchronized HttpServer start() throws IOException {
        // Only the first call binds the port; later calls return that server. A port held by
        // another process makes create throw BindException, which Launch handles.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            final Path root = Paths.get("stubs/media").toAbsolutePath();
            server.createContext("/", exchange -> {
                final String path = exchange.getRequestURI().getPath();
                requests.add(path);
                // The normalized path must stay under stubs/media, so "/../x" gets a 404.
                final Path file = root.resolve(path.substring(1)).normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                    // A length of -1 sends the headers with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    final byte[] body = Files.readAllBytes(file);
                    exchange.getResponseHeaders().set("Content-Type", contentType(path));
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            server.start();
        }
        return server;
    }

    /**
     * Serves path as an audio file of 20000 bytes that sends its first 8 KiB, then holds the rest
     * until the returned gate opens: a download under way for as long as a test needs.
     */
    static CountDownLatch gated(String path) throws IOException {
        final CountDownLatch gate = new CountDownLatch(1);
        // The more specific path wins over "/" for requests to it. A second context on the same
        // path is refused by HttpServer.
        start().createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 20000 bytes but sends 8192 first. The remaining 11808 follow once the gate
            // opens, or after 10 s if it never does.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[20000 - 8192]);
            } catch (Exception e) {
                // the download was given up
            }
            exchange.close();
        });
        return gate;
    }

    private static String contentType(String path) {
        if (path.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (path.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (path.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (path.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
