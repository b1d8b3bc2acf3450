/*
 * Covers startup that fails or drags, through a GameServer, a plain-text peer or direct calls to
 * the WebViewClient. A failed TLS probe and an SSL error both end on the certificate message.
 * Main-frame load errors retry automatically twice before the error screen. The slow notice
 * appears at 20 s, and a gone renderer is replaced when Retry is clicked.
 */
package vn.dranonia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.dranonia.game.Game.answer;
import static vn.dranonia.game.Game.await;
import static vn.dranonia.game.Game.awaitPage;
import static vn.dranonia.game.Game.later;
import static vn.dranonia.game.Game.plainTextPeer;
import static vn.dranonia.game.Game.launch;
import static vn.dranonia.game.Game.request;
import static vn.dranonia.game.Game.shows;
import static vn.dranonia.game.Game.web;
import static vn.dranonia.game.Game.withText;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gameserver.GameServer;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Startup that fails or drags: errors, automatic retries, the slow notice and Retry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawingWebView.class)
public class StartupTest {
    @Test
    public void probeThatFailsTlsShowsTheCertificateError() throws Exception {
        // The app's probe meets this plain-text peer on loopback port 443, and the handshake
        // fails. The certificate error shows and the page is never loaded.
        try (ServerSocket peer = plainTextPeer(443)) {
            MainActivity activity = launch().get();
            await(() -> shows(activity, R.string.ssl_message));
            assertNull(shadowOf(web(activity)).getLastLoadedUrl());
        }
    }

    @Test
    public void loadErrorsShareTwoAutomaticRetriesThenShowTheError() throws Exception {
        try (GameServer server = new GameServer()) {
            MainActivity activity = launch().get();
            WebView web = awaitPage(activity);
            WebViewClient client = shadowOf(web).getWebViewClient();
            // Errors for a subresource rather than the main frame are ignored, so the loading
            // message stays.
            client.onReceivedError(web, request(UrlPolicy.HOME + "a.png", "GET", false, false), null);
            client.onReceivedHttpError(web, request(UrlPolicy.HOME + "a.png", "GET", false, false),
                    response(500));
            assertTrue(shows(activity, R.string.loading_message));

            // A main-frame error goes back to waking and probing again; awaitPage waits for the
            // reloaded page.
            client.onReceivedError(web, request(UrlPolicy.HOME, "GET", true, false), null);
            assertTrue(shows(activity, R.string.waking_message));
            awaitPage(activity);
            // An HTTP error on the main frame uses the second automatic retry.
            client.onReceivedHttpError(web, request(UrlPolicy.HOME, "GET", true, false), response(400));
            assertTrue(shows(activity, R.string.waking_message));
            awaitPage(activity);
            // With both retries spent, an error answer from the readiness script shows the
            // interface error and Retry at once.
            answer(activity, "\"error\"");
            assertTrue(shows(activity, R.string.interface_message));
            assertTrue(shows(activity, R.string.retry));
        }
    }

    @Test
    public void sslErrorCancelsTheLoadAndShowsTheCertificateError() {
        MainActivity activity = launch().get();
        WebView web = web(activity);
        // Robolectric builds the handler so its shadow can record calls to cancel and proceed.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, UrlPolicy.HOME));
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertFalse(shadowOf(handler).wasProceedCalled());
        assertTrue(shows(activity, R.string.ssl_message));
    }

    @Test
    public void slowStartAfterTwentySecondsOffersRetryAndBrowser() {
        MainActivity activity = launch().get();
        // At 19 s of looper time neither the slow notice nor the browser button shows; the next
        // second brings both, along with Retry.
        later(19_000);
        assertFalse(shows(activity, R.string.slow_message));
        assertFalse(shows(activity, R.string.open_browser));
        later(1_000);
        assertTrue(shows(activity, R.string.slow_message));
        assertTrue(shows(activity, R.string.retry));
        assertTrue(shows(activity, R.string.open_browser));
    }

    @Test
    public void goneRendererShowsTheWebViewErrorAndRetryBuildsANewOne() throws Exception {
        try (GameServer server = new GameServer()) {
            MainActivity activity = launch().get();
            WebView gone = awaitPage(activity);
            // Returning true tells the engine the app handled the renderer's exit. The dead
            // WebView is destroyed and taken out of the hierarchy.
            assertTrue(shadowOf(gone).getWebViewClient().onRenderProcessGone(gone, null));
            assertTrue(shows(activity, R.string.webview_message));
            assertTrue(shadowOf(gone).wasDestroyCalled());
            assertNull(web(activity));

            // Retry builds a new WebView and loads HOME in it.
            withText(activity, R.string.retry).performClick();
            WebView fresh = awaitPage(activity);
            assertNotSame(gone, fresh);
            assertEquals(UrlPolicy.HOME, shadowOf(fresh).getLastLoadedUrl());
        }
    }

    /**
     * Builds a response that differs only in its status: the reason is "Status", and the headers
     * and body are null.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "Status", null, null);
    }
}
