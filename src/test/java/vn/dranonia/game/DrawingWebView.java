package vn.dranonia.game;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the WebView engine's part that Robolectric leaves out: every page loads (its client
 * callbacks run), every frame is reported as drawn, and the last script that wants an answer is
 * kept for the test to answer as the page would.
 */
@Implements(WebView.class)
public class DrawingWebView extends ShadowWebView {
    private ValueCallback<String> awaitingAnswer;

    ValueCallback<String> awaitingAnswer() {
        return awaitingAnswer;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (callback != null) awaitingAnswer = callback;
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }
}
