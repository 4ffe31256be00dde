/*
 * Checks Http.json against a throwaway local HTTP server whose request path names the status to
 * answer. A JSON error field becomes the HttpError message, while an empty error string or a
 * non-JSON body becomes "HTTP <status>". An empty success reads as null and a JSON success is
 * parsed.
 */
package com.garvefen.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.Test;

public class HttpTest {
    private static final Map<String, String> BODIES = Map.of("/403", "{\"error\":\"revoked\"}",
            "/502", "Bad gateway", "/500", "{\"error\":\"\"}", "/204", "", "/200", "{\"a\":\"x\"}");

    /** Answers /STATUS with that status and its body. */
    private static String serve() throws Exception {
        // Port 0 takes any free port, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = BODIES.get(path).getBytes();
            // A length of -1 tells the server there is no response body, which the empty 204 body
            // needs; the status comes from the path, so /403 answers 403.
            exchange.sendResponseHeaders(Integer.parseInt(path.substring(1)), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static HttpError error(String url) {
        try {
            Http.INSTANCE.json("GET", url, null, null);
        } catch (Exception error) {
            // Any other exception type fails the test with ClassCastException.
            return (HttpError) error;
        }
        throw new AssertionError("no error");
    }

    @Test
    public void errorBodiesBecomeMessagesAndEmptySuccessIsNull() throws Exception {
        String base = serve();
        HttpError refused = error(base + "/403");
        assertEquals(403, refused.getStatus());
        assertEquals("revoked", refused.getMessage());
        assertEquals("HTTP 502", error(base + "/502").getMessage());
        // An empty error string falls back to the status text, just as the non-JSON 502 body does.
        assertEquals("HTTP 500", error(base + "/500").getMessage());
        assertNull(Http.INSTANCE.json("GET", base + "/204", null, null));
        assertEquals("x", Http.INSTANCE.json("GET", base + "/200", null, null).getString("a"));
    }
}
