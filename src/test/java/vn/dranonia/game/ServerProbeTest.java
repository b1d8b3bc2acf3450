/*
 * Runs ServerProbe.check against a loopback HttpServer, started on a free port before each test
 * and stopped after it, that serves one chosen response at /healthz. Only status 200 with a JSON
 * content type and a body whose status is exactly ok gives READY. A redirect, a refused connection
 * or any other answer gives WAIT, and a failed TLS handshake gives TLS_ERROR.
 */
package vn.dranonia.game;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerProbeTest {
    private HttpServer server;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void readyOnlyForStatus200JsonWithExactlyStatusOk() throws Exception {
        // Whitespace around the JSON and a charset parameter on the type still count as ready.
        assertEquals(ServerProbe.Result.READY,
                probe(200, "application/json; charset=utf-8", " { \"status\" : \"ok\" }\n"));
        assertEquals(ServerProbe.Result.WAIT, probe(503, "application/json", "{\"status\":\"ok\"}"));
        assertEquals(ServerProbe.Result.WAIT, probe(200, "text/plain", "{\"status\":\"ok\"}"));
        assertEquals(ServerProbe.Result.WAIT, probe(200, "application/json", "{\"status\":\"starting\"}"));
        // The same body padded with 4096 spaces is WAIT, so a long body is refused even when its
        // JSON matches.
        assertEquals(ServerProbe.Result.WAIT,
                probe(200, "application/json", "{\"status\":\"ok\"}" + " ".repeat(4096)));
    }

    @Test
    public void redirectsAreNotFollowed() throws Exception {
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "/healthz");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        serve(200, "application/json", "{\"status\":\"ok\"}");
        // The redirect target would answer READY, so WAIT shows the probe stops at the 302.
        assertEquals(ServerProbe.Result.WAIT, ServerProbe.check(url("/moved")));
    }

    @Test
    public void aFailedTlsHandshakeIsATlsErrorAndNoAnswerIsWait() throws Exception {
        try (ServerSocket peer = Game.plainTextPeer(0)) {
            assertEquals(ServerProbe.Result.TLS_ERROR, ServerProbe.check(
                    new URL("https://localhost:" + peer.getLocalPort() + "/healthz")));
        }
        // Binding and then closing a port leaves nothing listening there, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertEquals(ServerProbe.Result.WAIT, ServerProbe.check(
                new URL("http://localhost:" + closed.getLocalPort() + "/healthz")));
    }

    private ServerProbe.Result probe(int status, String type, String body) throws Exception {
        serve(status, type, body);
        return ServerProbe.check(url("/healthz"));
    }

    private void serve(int status, String type, String body) {
        try {
            // removeContext throws IllegalArgumentException when no /healthz context exists, as on
            // the first call.
            server.removeContext("/healthz");
        } catch (IllegalArgumentException none) {
            // Nothing served yet.
        }
        server.createContext("/healthz", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private URL url(String path) throws Exception {
        return new URL("http://localhost:" + server.getAddress().getPort() + path);
    }
}
