/*
 * Drives MainActivity under Robolectric's paused main looper. launch builds and resumes the
 * activity, and idle and later run the tasks that are due now or within a span of looper time.
 * await keeps idling while real time passes, so work on other threads, such as the server probe,
 * can post back. The DrawingWebView shadow keeps the callback of the last script that wants an
 * answer, and answer feeds that callback a value. Views are found by a depth-first search of the
 * decor view, by type and, for text views, by string.
 */
package vn.dranonia.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Drives MainActivity as a user and the WebView engine would, on the main looper's clock. */
final class Game {
    private Game() {}

    static ActivityController<MainActivity> launch() {
        // setup() runs create, start and resume and makes the window visible, so views are
        // attached and can report isShown.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(long millis) {
        // Advances the looper clock by millis and runs, in time order, each task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds, giving the probe's own thread at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time. Each pass idles the looper before the check and sleeps
        // 10 ms so other threads get to run; the assert fails once 10 s have gone.
        long end = System.nanoTime() + 10_000_000_000L;
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the probe let the home page load, so the readiness script was sent. */
    static WebView awaitPage(Activity activity) throws InterruptedException {
        await(() -> shows(activity, R.string.loading_message));
        return web(activity);
    }

    /** Answers the readiness script as the page would. */
    static void answer(Activity activity, String value) {
        // If no script has asked for an answer yet, the stored callback is null and this throws
        // NullPointerException. The idle runs whatever the answer posted.
        awaitingAnswer(web(activity)).onReceiveValue(value);
        idle();
    }

    /** A request as the engine hands it to the WebViewClient. */
    static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
        // isRedirect is always false and the headers are always empty; callers choose only the
        // URL, method, main-frame flag and gesture.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A peer on the loopback address that answers in plain text, so a TLS handshake fails. */
    static ServerSocket plainTextPeer(int port) throws IOException {
        // Bound to loopback with a backlog of 50. Port 0 picks a free port, which the caller reads
        // from getLocalPort.
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!listener.isClosed()) {
                try (Socket peer = listener.accept()) {
                    // Sends a plain HTTP status line, closes its output and drains input until the
                    // client closes. A client that starts a TLS handshake therefore reads bytes
                    // that are not a TLS record.
                    peer.getOutputStream().write(
                            "HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    peer.shutdownOutput();
                    peer.getInputStream().transferTo(OutputStream.nullOutputStream());
                } catch (IOException closed) {
                    // The listener was closed, or the client gave up.
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive. Closing the listener makes accept
        // throw, and the loop then ends on isClosed.
        thread.setDaemon(true);
        thread.start();
        return listener;
    }

    static ValueCallback<String> awaitingAnswer(WebView web) {
        // Works only in tests configured with the DrawingWebView shadow; otherwise the cast throws
        // ClassCastException.
        return ((DrawingWebView) Shadow.extract(web)).awaitingAnswer();
    }

    static WebView web(Activity activity) {
        // Returns null when no WebView is in the hierarchy, as after the activity removes a
        // destroyed one.
        return find(activity.getWindow().getDecorView(), WebView.class, null);
    }

    static boolean shows(Activity activity, int text) {
        View view = withText(activity, text);
        // isShown also requires every ancestor to be visible, so a hidden card hides its text too.
        return view != null && view.isShown();
    }

    static TextView withText(Activity activity, int text) {
        return find(activity.getWindow().getDecorView(), TextView.class, activity.getString(text));
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // A null text matches any view of the type. Text is only passed together with TextView, so
        // the cast holds, and contentEquals compares against the CharSequence the view holds.
        if (type.isInstance(view) && (text == null
                || text.contentEquals(((TextView) view).getText()))) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        // Children are searched in order, depth first, and the first match is returned.
        for (int i = 0; i < group.getChildCount(); i++) {
            T found = find(group.getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
