/*
 * Launches StandInServer in a separate JVM on the test classpath, listening on port 443 at
 * ADDRESS, and sends HTTP requests to it. start is synchronized and returns at once if this JVM
 * already launched a server or something already accepts connections on the port, so every test
 * class can call it. Otherwise it starts the server and polls the port for about 10 s. call and
 * read carry the control requests tests use to reset and seed the server, returning the response
 * body even for error statuses.
 */
package com.mileren.wrapper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server (stubs/server) once for the test JVM, in a process of its own as the
 * README does, and talks to its control paths.
 */
public final class StandIn {

    /**
     * Null until this JVM launches the server; once set, start never launches another.
     */
    private static java.lang.Process server;

    /** The loopback address the server listens on; stubs/hosts maps the app's names to it. */
    private static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");

    private StandIn() {
    }

    public static synchronized void start() throws Exception {
        if (server != null || listening()) {
            return;
        }
        // The child JVM uses the same Java installation as the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The server receives a key store path, the port and the address as its arguments; its
        // output shares the test console through inheritIO.
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "standin.StandInServer", "stubs/server.jks", "443", ADDRESS)
                .inheritIO().start();
        // The shutdown hook destroys the child when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // At most 100 polls of 100 ms; if the port never opens, start returns without error and
        // the first request fails instead.
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        // Only a completed connect counts; any exception means not listening.
        try (Socket socket = new Socket(ADDRESS, 443)) {
            return true;
        } catch (Exception exp) {
            return false;
        }
    }

    /** Sends a request to the server and returns the answer's body. */
    public static String call(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // A null body sends nothing; an empty string still opens the output stream and sends zero
        // bytes, as the reset and release posts do.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return read(connection);
    }

    /** The answer's body, or its error body from 400 on. */
    static String read(HttpURLConnection connection) throws Exception {
        // Statuses from 400 on are read from the error stream, since getInputStream throws for
        // them.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The error stream can be null, giving an empty string; try-with-resources skips
            // closing a null resource.
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
