/*
 * Stand-in for the game's server, for tests and the README's start command only: an HTTPS server
 * on port 443 of the loopback address. GET /healthz answers 200 application/json {"status":"ok"}
 * and GET / a small HTML page. Its certificate comes from the key store that the build makes with
 * keytool (javax.net.ssl.keyStore), and stubs/hosts maps the game host to this machine.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

public final class GameServer implements AutoCloseable {
    private final HttpsServer server;

    public GameServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("/healthz".equals(path)) {
                send(exchange, 200, "application/json", "{\"status\":\"ok\"}");
            } else if ("/".equals(path)) {
                send(exchange, 200, "text/html; charset=utf-8",
                        "<!doctype html><html><head><title>Game</title></head>"
                        + "<body><div class=\"login\">Game server stand-in</div></body></html>");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
