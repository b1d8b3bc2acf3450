/*
 * Captures the readiness script the app evaluates after loading home, then runs it in a page
 * served by a loopback HttpServer. The page writes ready or error into its title, and that title
 * is read back from the DOM Chromium dumps. The first run serves every bundled path and expects
 * ready. The second withholds login-fit-v2.css with a 404 and expects error.
 */
package vn.dranonia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.dranonia.game.Game.awaitPage;
import static vn.dranonia.game.Game.launch;
import static vn.dranonia.game.Game.request;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the readiness script that the app sends, in a page in headless Chromium (Debian's
 * chromium package), every 150 ms as the app does; the page's bundled paths are answered by the
 * app's own WebViewClient, as the engine would ask it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawingWebView.class)
public class ReadinessScriptTest {
    /**
     * The script runs through (0, eval), an indirect eval, so it executes in global scope. Any
     * answer other than ready or error schedules another poll.
     */
    private static final String PAGE = "<!doctype html><html><head><title>loading</title></head>"
            + "<body><div class=\"login\"></div><div class=\"chat\"></div><script>"
            + "fetch('/readiness.js').then(function (r) { return r.text(); })"
            + ".then(function (script) { (function poll() {"
            + " var answer = (0, eval)(script);"
            + " if (answer === 'ready' || answer === 'error') document.title = answer;"
            + " else setTimeout(poll, 150); })(); });"
            + "</script></body></html>";

    @Test
    public void readyOnceTheBundledStylesAreInAndErrorWhenOneFails() throws Exception {
        String script;
        WebView web;
        // The server only has to last until the page loads and the script is captured; the
        // Chromium runs below need neither the server nor the activity.
        try (GameServer server = new GameServer()) {
            web = awaitPage(launch().get());
            script = shadowOf(web).getLastEvaluatedJavascript();
        }
        assertTrue(script.contains("__androidAddStyle('login-fit-v2.css')"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals("ready", title(client, script, null));
        // Failing the login style must turn the answer into error.
        assertEquals("error", title(client, script, "/__android_app__/login-fit-v2.css"));
    }

    private static String title(WebViewClient client, String script, String failing)
            throws Exception {
        HttpServer page = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            // Each path is rebuilt as a HOME URL so the client sees what the engine would ask. The
            // failing path skips the client and falls through to 404. The lookup runs for every
            // path, but / and /readiness.js are answered first.
            WebResourceResponse asset = path.equals(failing) ? null
                    : client.shouldInterceptRequest(null, request(UrlPolicy.HOME + path.substring(1),
                            exchange.getRequestMethod(), false, false));
            if ("/".equals(path)) {
                send(exchange, 200, "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
            } else if ("/readiness.js".equals(path)) {
                send(exchange, 200, "text/javascript", script.getBytes(StandardCharsets.UTF_8));
            } else if (asset != null) {
                send(exchange, asset.getStatusCode(), asset.getMimeType(), asset.getData().readAllBytes());
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        });
        page.start();
        // timeout kills Chromium after 60 s of real time. --virtual-time-budget lets page timers
        // run through 5000 ms of virtual time, about 33 polls of 150 ms, before --dump-dom prints
        // the DOM.
        Process chromium = new ProcessBuilder("timeout", "60", "chromium", "--headless", "--no-sandbox",
                "--disable-gpu", "--disable-quic", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + Files.createTempDirectory("chromium"),
                "--virtual-time-budget=5000", "--dump-dom",
                "http://127.0.0.1:" + page.getAddress().getPort() + "/")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(dom);
            // Without a title, the whole DOM is returned, so the failing assertion shows what the
            // page held.
            return title.find() ? title.group(1) : dom;
        } finally {
            // Chromium and the page server are stopped even when reading the output fails.
            chromium.destroyForcibly();
            page.stop(0);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body; any other length is sent as a fixed
        // Content-Length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
