/*
 * Runs a loopback HTTP server on a free port that serves `/media/<name>` from `stubs/media`,
 * answering 404 for anything that is not a regular file there. It logs every requested name into a
 * shared list. Tests read that list to see which clips the app fetched. The first `start()`
 * publishes the base URL through a system property; later calls change nothing.
 */
package com.ixrator.funklips.start;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The media server on this machine that the sample data points at (system property funklips.media.url):
 * files of stubs/media, and for every videoN.mp4 the one sample video, stubs/media/video.mp4 (two seconds of
 * H.264 test pattern). It records every path asked for.
 */
public final class MediaServer {

    /**
     * Synchronized because the server's handler threads append to it while test threads read and
     * clear it; it lives for the whole JVM and is never cleared by the server itself.
     */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until the first `start()`; the null check against it is the only thing that makes later
     * calls no-ops.
     */
    private static HttpServer server;

    /**
     * Synchronized so that two concurrent first calls cannot both create a server.
     */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        // Port 0 lets the OS pick a free port, and binding to the loopback address keeps the
        // server off other interfaces; backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/media/", exchange -> {
            // The context matches paths that begin with `/media/`, so stripping that prefix leaves
            // the requested name, for example "video42.mp4".
            String name = exchange.getRequestURI().getPath().substring("/media/".length());
            REQUESTS.add(name);
            // Any name of the form video + digits + .mp4, such as "video7.mp4" or "video123.mp4",
            // is served from the single file `video.mp4`; every other name is looked up as given.
            Path file = Paths.get("stubs/media", name.matches("video\\d+\\.mp4") ? "video.mp4" : name);
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 tells `HttpExchange` that there is no body, which is what the 404
            // case sends; for 200 the exact byte count is declared.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // The response stream is closed even for 404, which completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        // Set only after `server.start()`, so the port is the one actually bound.
        System.setProperty("funklips.media.url", "http://localhost:" + server.getAddress().getPort() + "/media");
    }
}
