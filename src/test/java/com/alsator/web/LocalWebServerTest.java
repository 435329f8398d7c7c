package com.alsator.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local browser dashboard: loopback HTTP gated by method, host, origin and token. */
class LocalWebServerTest {

    private static LocalWebServer server;
    private static String token;

    @BeforeAll
    static void start() {
        server = LocalWebServer.get();
        assertTrue(server.start());
        String url = server.url();
        token = url.substring(url.indexOf("?t=") + 3);
        assertEquals(32, token.length());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void servesThePageAndSnapshotOnlyWithTheTokenFromLoopback() throws IOException {
        String host = "127.0.0.1:" + server.port();
        assertEquals(200, status(request("GET", "/?t=" + token, host, null)));
        String snapshot = request("GET", LocalWebServer.SNAPSHOT_PATH + "?t=" + token, "localhost:" + server.port(), null);
        assertEquals(200, status(snapshot));
        assertTrue(snapshot.toLowerCase().contains("content-type: application/json"));
        assertTrue(snapshot.toLowerCase().contains("content-security-policy: default-src 'none'"));
        assertEquals(404, status(request("GET", "/other?t=" + token, host, null)));
    }

    @Test
    void refusesWrongTokenForeignHostCrossOriginAndWrites() throws IOException {
        String host = "127.0.0.1:" + server.port();
        assertEquals(403, status(request("GET", "/", host, null)));
        assertEquals(403, status(request("GET", "/?t=" + token.substring(1) + "x", host, null)));
        // A rebound domain that resolves to loopback still names itself in Host.
        assertEquals(403, status(request("GET", "/?t=" + token, "evil.example:" + server.port(), null)));
        assertEquals(403, status(request("GET", "/?t=" + token, host, "http://evil.example")));
        assertEquals(405, status(request("POST", "/?t=" + token, host, null)));
    }

    @Test
    void stoppingDropsTheToken() {
        LocalWebServer.get().stop();
        assertEquals("", server.url());
        assertTrue(server.start());
        String url = server.url();
        assertTrue(!url.endsWith(token));
        token = url.substring(url.indexOf("?t=") + 3);
    }

    private static String request(String method, String path, String host, String origin) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", server.port())) {
            socket.setSoTimeout(5000);
            StringBuilder req = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: " + host + "\r\n");
            if (origin != null) {
                req.append("Origin: ").append(origin).append("\r\n");
            }
            req.append("Content-Length: 0\r\nConnection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(req.toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int status(String response) {
        return Integer.parseInt(response.substring(9, 12));
    }
}
