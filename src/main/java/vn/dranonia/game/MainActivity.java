/*
 * Runs a web-based game in a full-screen WebView and keeps a native status card over it until the
 * page reports it is ready. Startup first polls a health endpoint on a background executor every 5
 * s (waitForServer, checkServer), then loads the home URL. GameClient's page callbacks then drive
 * showLoading, scheduleReadiness and checkReadiness, which injects bundled scripts and polls until
 * the page answers "ready" and a frame has been drawn; only then does showGame hide the card.
 * Failures go through recoverStartup, which retries at most twice within a 180 s budget, or
 * straight to showError. The generation counters wakeGeneration and navigationGeneration let late
 * results from superseded probes be dropped, and window insets and keyboard state are pushed into
 * the page as JavaScript globals.
 */
package vn.dranonia.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MainActivity extends Activity {
    private static final int BG = Color.rgb(16, 24, 32);

    private FrameLayout root;
    private WebView web;
    private FrameLayout status;
    private ScrollView statusScroll;
    private LinearLayout statusPanel;
    private TextView statusTitle;
    private TextView statusText;
    private ProgressBar progress;
    private Button retry;
    private Button browserButton;
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    private AlertDialog exitDialog;

    /**
     * Set in onPause and cleared in onResume; while true, no probes or timeouts are armed and
     * probe results that arrive are dropped.
     */
    private boolean paused;
    private boolean keyboardVisible;
    /**
     * Pixel margins from system bars and cutouts. On R and later, safeBottom is forced to 0 while
     * the keyboard shows, because the root's bottom padding already covers that area.
     */
    private int safeTop, safeLeft, safeRight, safeBottom;
    /**
     * Incremented by showLoading and showError. Readiness callbacks capture it and do nothing once
     * it changes, and it is also passed as the visual-state request id so onComplete can compare
     * the echoed value.
     */
    private long navigationGeneration;
    /**
     * Lazily built concatenation of the injected asset scripts, reused for every readiness poll.
     */
    private String readinessScript;

    /**
     * True from showError until the next showLoading; blocks showGame, probes and the timed
     * notices.
     */
    private boolean failed;
    /**
     * Automatic retries used by recoverStartup in the current attempt; reset by loadHome and by
     * onPageStarted when a fresh navigation begins.
     */
    private int automaticRetries;
    /**
     * elapsedRealtime base for the 180 s budget shared by health polling, readinessTimeout and
     * recoverStartup.
     */
    private long attemptStarted;
    /**
     * True while health polling owns the attempt; readiness checks and recoverStartup do nothing
     * until it clears.
     */
    private boolean wakePending;
    /**
     * Bumped by cancelWakeTask so that a probe result already posted to the main thread is
     * recognised as stale.
     */
    private long wakeGeneration;
    /**
     * Non-null while a health probe is running or its result is pending; checkServer refuses to
     * start a second one.
     */
    private Future<?> wakeTask;
    /**
     * Cleared by showLoading and set by scheduleReadiness, so readiness polling waits until the
     * new document has committed.
     */
    private boolean documentCommitted;
    /**
     * A single worker thread, so health probes run off the main thread one at a time; shut down in
     * onDestroy.
     */
    private final ExecutorService wakeExecutor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable wakeProbe = this::checkServer;
    private final Runnable readinessProbe = this::checkReadiness;
    /**
     * Publishes the keyboard flag and the inset margins (pixels, plus the root width) to the page,
     * but only while a game URL is loaded.
     */
    private final Runnable keyboardUpdate = () -> {
        if (web == null || !UrlPolicy.isGame(web.getUrl()) || isDestroyed()) return;
        web.evaluateJavascript("window.__androidKeyboardVisible="+keyboardVisible+
            ";window.__androidInsets={left:"+safeLeft+",top:"+safeTop+",right:"+safeRight+
            ",bottom:"+safeBottom+",width:"+root.getWidth()+"};"+
            "window.dispatchEvent(new Event('androidkeyboardchange'));", null);
    };
    private final Runnable readinessTimeout = () -> {
        // No-op if the game is already shown, an error already replaced the loading state, or the
        // health probe still owns the attempt (its loop reports the server error at 180 s).
        if (!failed && !wakePending && status.getVisibility() == FrameLayout.VISIBLE) {
            showError(R.string.interface_message);
        }
    };
    /**
     * After 20 s of loading, swaps in the slow message and reveals both buttons while the spinner
     * keeps running.
     */
    private final Runnable slowNotice = () -> {
        if (!failed && status.getVisibility() == FrameLayout.VISIBLE) {
            statusText.setText(R.string.slow_message);
            retry.setVisibility(View.VISIBLE);
            browserButton.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Lets content draw under display cutouts, using ALWAYS on R and later and SHORT_EDGES
            // on P and Q. The inset listeners then supply the margins the page must avoid.
            attrs.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getWindow().setNavigationBarContrastEnforced(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        // The root stacks the WebView at index 0, then the status card, then any fullscreen custom
        // view.
        setContentView(root);

        // Must run before configureInsets and createWebView, because inset callbacks and showError
        // dereference the status views.
        createStatusPanel();
        configureInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }

        // If creation fails, createWebView has already shown the WebView error card, so nothing is
        // loaded.
        if (createWebView()) loadHome();
    }

    /**
     * Rounds a density-scaled value; for example, 24 at density 2.75 gives 66 pixels.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(int text, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    /**
     * Builds the status overlay from a cropped background image, a gradient shade and a
     * scrollable, centred card holding the title, message, spinner and two buttons. A layout
     * listener keeps the card sized to the current insets.
     */
    private void createStatusPanel() {
        status = new FrameLayout(this);
        status.setBackgroundColor(BG);
        // Being clickable makes the overlay consume touches, so taps never reach the WebView
        // underneath.
        status.setClickable(true);

        ImageView scene = new ImageView(this);
        scene.setScaleType(ImageView.ScaleType.CENTER_CROP);
        scene.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // If the image cannot be opened, the IOException is swallowed and only the plain
        // background colour shows.
        try (InputStream input = getAssets().open("login-coast.png")) {
            scene.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (IOException ignored) {
        }
        status.addView(scene, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x3012383C, 0x99102E32}));
        status.addView(shade, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(this);
        statusPanel = panel;
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(24), dp(18), dp(24), dp(18));
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0xEC123C3C);
        surface.setCornerRadius(dp(22));
        surface.setStroke(dp(1), 0x80FFFFFF);
        panel.setBackground(surface);
        statusTitle = label(R.string.loading_title, 21, Color.rgb(255, 225, 156));
        statusTitle.setTypeface(null, Typeface.BOLD);
        statusText = label(R.string.loading_message, 14, Color.rgb(240, 249, 244));
        statusText.setMaxWidth(dp(600));

        progress = new ProgressBar(this);
        retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setOnClickListener(v -> {
            // Recreates the WebView first when it was torn down (after a renderer crash or a
            // failed creation), then starts a new attempt.
            if (web != null || createWebView()) loadHome();
        });

        browserButton = new Button(this);
        browserButton.setText(R.string.open_browser);
        browserButton.setOnClickListener(v -> openBrowser(UrlPolicy.HOME));

        panel.addView(statusTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.addView(statusText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        panel.addView(progress, new LinearLayout.LayoutParams(dp(32), dp(32)));
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.addView(retry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        actions.addView(browserButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dp(360), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        FrameLayout content = new FrameLayout(this);
        content.addView(panel, params);
        statusScroll = new ScrollView(this);
        statusScroll.setFillViewport(true);
        statusScroll.setClipToPadding(false);
        statusScroll.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        status.addView(statusScroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        status.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> updateStatusSize());
        root.addView(status, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Pads the scroll view by the inset margins plus 12dp and asks InsetMath.cardWidth for the
     * card width. It returns before the first layout, when the width is still 0.
     */
    private void updateStatusSize() {
        if (statusPanel == null || status.getWidth() < 1) return;
        statusScroll.setPadding(
                safeLeft + dp(12), safeTop + dp(12),
                safeRight + dp(12), safeBottom + dp(12));
        int target = InsetMath.cardWidth(status.getWidth(), safeLeft, safeRight,
                dp(24), dp(360));
        ViewGroup.LayoutParams params = statusPanel.getLayoutParams();
        // This runs from a layout listener, and setting layout params triggers another layout; the
        // equality check stops that from repeating endlessly.
        if (params.width != target) {
            params.width = target;
            statusPanel.setLayoutParams(params);
        }
    }

    /**
     * Every inset change resizes the card and queues a push of the new values to the page.
     */
    private void updateSafeInsets(int left, int top, int right, int bottom) {
        safeLeft = left; safeTop = top; safeRight = right; safeBottom = bottom;
        updateStatusSize();
        publishKeyboardState();
    }

    /**
     * Creates and configures the WebView and returns whether it is usable. On any RuntimeException
     * during setup, the partly built view is removed and destroyed, and the error card is shown.
     */
    private boolean createWebView() {
        try {
            WebView.setWebContentsDebuggingEnabled(false);
            web = new GameWebView();
            web.setBackgroundColor(BG);
            web.setOverScrollMode(View.OVER_SCROLL_NEVER);
            web.setHorizontalScrollBarEnabled(false);
            web.setVerticalScrollBarEnabled(false);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setTextZoom(100);
            settings.setMediaPlaybackRequiresUserGesture(false);
            // File, content and cross-file access stay off, and mixed content is refused, so the
            // page can only load over the network.
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSafeBrowsingEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // Activity-private preferences hold a marker. When the stored value is below 29001,
            // the HTTP cache is cleared once and the marker is raised, so later launches skip the
            // clear.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences.getInt("clientOriginVersion", 0) < 29001) {
                web.clearCache(true);
                preferences.edit()
                        .putInt("clientOriginVersion", 29001)
                        .apply();
            }
            settings.setUserAgentString(settings.getUserAgentString()
                    + " CommunityGame/1.0.4 CityGame/1.0.4");

            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            cookies.setAcceptThirdPartyCookies(web, false);

            web.setWebViewClient(new GameClient());
            web.setWebChromeClient(new GameChrome());
            // Downloads are never fetched in-app; they go through the same block-or-confirm path
            // as outside links.
            web.setDownloadListener((url, agent, disposition, mime, length) -> externalLink(url));
            // Index 0 keeps the WebView beneath the status card and any custom view.
            root.addView(web, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            web.addOnLayoutChangeListener((view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                // Only real bounds changes republish, for example when the keyboard padding
                // resizes the WebView.
                if (left != oldLeft || top != oldTop || right != oldRight
                        || bottom != oldBottom) publishKeyboardState();
            });
            return true;
        } catch (RuntimeException error) {
            if (web != null) {
                root.removeView(web);
                web.destroy();
                web = null;
            }
            showError(R.string.webview_message);
            return false;
        }
    }

    /**
     * Coalesces updates: any queued push is removed before posting, so several inset changes in
     * one pass produce a single script call.
     */
    private void publishKeyboardState() {
        handler.removeCallbacks(keyboardUpdate);
        handler.post(keyboardUpdate);
    }

    /**
     * Starts a fresh attempt with a full retry budget and the 180 s clock restarted.
     */
    private void loadHome() {
        hideCustomView();
        automaticRetries = 0;
        attemptStarted = SystemClock.elapsedRealtime();
        waitForServer();
    }

    /**
     * The generation is bumped before cancelling, so even a result already queued on the handler
     * is ignored. cancel(true) interrupts a probe that is still running.
     */
    private void cancelWakeTask() {
        wakeGeneration++;
        handler.removeCallbacks(wakeProbe);
        if (wakeTask != null) {
            wakeTask.cancel(true);
            wakeTask = null;
        }
    }

    /**
     * showLoading must run before checkServer because it clears failed, which checkServer rejects;
     * the waking text is set afterwards so it replaces the loading text.
     */
    private void waitForServer() {
        cancelWakeTask();
        wakePending = true;
        web.stopLoading();
        showLoading();
        statusText.setText(R.string.waking_message);
        checkServer();
    }

    /**
     * The wakeTask check prevents overlapping probes. A paused or failed state simply stops the
     * polling loop until something restarts it.
     */
    private void checkServer() {
        if (!wakePending || paused || failed || isDestroyed() || web == null || wakeTask != null) {
            return;
        }
        long generation = wakeGeneration;
        wakeTask = wakeExecutor.submit(() -> {
            ServerProbe.Result result;
            try {
                // Any exception, including a malformed URL, counts as WAIT, so polling continues
                // until the time budget runs out.
                result = ServerProbe.check(new URL(UrlPolicy.HOME + "healthz"));
            } catch (Exception error) {
                result = ServerProbe.Result.WAIT;
            }
            final ServerProbe.Result finalResult = result;
            handler.post(() -> {
                // Stale or superseded results return before wakeTask is cleared, so they cannot
                // clear the handle of a newer probe.
                if (generation != wakeGeneration || isDestroyed()
                        || failed || !wakePending || paused) return;
                wakeTask = null;
                if (finalResult == ServerProbe.Result.READY) {
                    wakePending = false;
                    web.loadUrl(UrlPolicy.HOME);
                } else if (finalResult == ServerProbe.Result.TLS_ERROR) {
                    showError(R.string.ssl_message);
                } else if (SystemClock.elapsedRealtime() - attemptStarted >= 180000L) {
                    showError(R.string.server_message);
                } else {
                    // wakeProbe re-enters checkServer, which submits the next probe.
                    handler.postDelayed(wakeProbe, 5000);
                }
            });
        });
    }

    /**
     * Ignored while health polling is active. Otherwise it retries automatically only if the card
     * is still loading, fewer than 2 retries are used and the 180 s budget remains; for example, a
     * third main-frame error with automaticRetries at 2 shows the error instead.
     */
    private void recoverStartup(int errorText) {
        if (wakePending) return;
        boolean inFlight = !failed && status.getVisibility() == FrameLayout.VISIBLE;
        boolean hasBudget = automaticRetries < 2
                && SystemClock.elapsedRealtime() - attemptStarted < 180000L;
        if (!inFlight || !hasBudget) {
            showError(errorText);
            return;
        }
        automaticRetries++;
        waitForServer();
    }

    private void showLoading() {
        // Bumping the generation invalidates any readiness results for the previous document.
        navigationGeneration++;
        documentCommitted = false;
        handler.removeCallbacks(readinessProbe);
        handler.removeCallbacks(readinessTimeout);
        // The timeout fires when the remaining budget runs out, with a minimum of 1 ms. For
        // example, an attempt started 60 s ago fires in 120 s, and one already past 180 s fires
        // almost at once.
        if (!paused) handler.postDelayed(readinessTimeout, Math.max(1L,
                180000L - (SystemClock.elapsedRealtime() - attemptStarted)));
        failed = false;
        statusTitle.setText(R.string.loading_title);
        statusText.setText(R.string.loading_message);
        progress.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        browserButton.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        // bringToFront keeps the card above the WebView and any custom view.
        status.bringToFront();
        // Hides the covered page from accessibility services while the card is shown.
        if (web != null) web.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        handler.removeCallbacks(slowNotice);
        if (!paused) handler.postDelayed(slowNotice, 20_000);
    }

    /**
     * Ends polling and marks the attempt failed. Bumping navigationGeneration makes any in-flight
     * readiness result do nothing.
     */
    private void showError(int message) {
        wakePending = false;
        cancelWakeTask();
        failed = true;
        navigationGeneration++;
        handler.removeCallbacks(slowNotice);
        handler.removeCallbacks(readinessProbe);
        handler.removeCallbacks(readinessTimeout);
        statusTitle.setText(R.string.network_title);
        statusText.setText(message);
        progress.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
        browserButton.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        status.bringToFront();
    }

    private void showGame() {
        // A late readiness result cannot hide an error card.
        if (failed) return;
        wakePending = false;
        cancelWakeTask();
        handler.removeCallbacks(slowNotice);
        handler.removeCallbacks(readinessTimeout);
        handler.removeCallbacks(readinessProbe);
        status.setVisibility(View.GONE);
        if (web != null) web.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // Flushing cookies once the game is visible writes the session to storage.
        CookieManager.getInstance().flush();
    }

    /**
     * Joins four asset scripts with ";\n" so each ends as its own statement. If an asset read
     * throws, the cache stays null and the next call tries again.
     */
    private String loadReadinessScript() throws IOException {
        if (readinessScript == null) {
            readinessScript = readAssetText("safe-area.js") + ";\n"
                    + readAssetText("touch-hud-v4.js") + ";\n"
                    + readAssetText("chat-viewport-v4.js") + ";\n"
                    + readAssetText("login-ready-v2.js");
        }
        return readinessScript;
    }

    /**
     * Reads the whole asset in 4 KB chunks and decodes it as UTF-8.
     */
    private String readAssetText(String name) throws IOException {
        try (InputStream input = getAssets().open(name);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        }
    }

    /**
     * Called from both commit-visible and page-finished. It ignores a replaced WebView, a failed
     * attempt, non-game URLs and a hidden card. Re-posting after removal means the double call
     * runs the probe once.
     */
    private void scheduleReadiness(WebView view, String url) {
        if (view != web || failed || !UrlPolicy.isGame(url)
                || status.getVisibility() != FrameLayout.VISIBLE) return;
        documentCommitted = true;
        publishKeyboardState();
        handler.removeCallbacks(readinessProbe);
        handler.post(readinessProbe);
    }

    /**
     * evaluateJavascript reports the script's value JSON-encoded, which is why the comparisons
     * include the quote characters.
     */
    private void checkReadiness() {
        if (web == null || failed || paused || wakePending || !documentCommitted
                || status.getVisibility() != FrameLayout.VISIBLE || isDestroyed()) return;
        WebView candidate = web;
        long generation = navigationGeneration;
        try {
            candidate.evaluateJavascript(loadReadinessScript(), result -> {
                // The captured WebView and generation reject results from a replaced view or a
                // newer navigation.
                if (web != candidate || failed || paused
                        || navigationGeneration != generation
                        || isDestroyed()) return;
                if ("\"ready\"".equals(result)) {
                    // The card is removed only after the WebView has drawn a frame reflecting the
                    // current DOM. The generation goes in as the request id and returns as drawn
                    // for the final check.
                    candidate.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long drawn) {
                            if (web == candidate && !paused && navigationGeneration == drawn
                                    && !isDestroyed()) showGame();
                        }
                    });
                } else if ("\"error\"".equals(result)) {
                    // A page-reported error counts as a failed startup and may trigger an
                    // automatic retry.
                    recoverStartup(R.string.interface_message);
                } else {
                    // Any other value, including null, re-polls in 150 ms, and the whole script is
                    // injected again each time.
                    handler.removeCallbacks(readinessProbe);
                    handler.postDelayed(readinessProbe, 150);
                }
            });
        } catch (IOException | RuntimeException error) {
            // An asset read failure or WebView exception shows the error directly, with no
            // automatic retry.
            showError(R.string.interface_message);
        }
    }

    /**
     * Removes the fullscreen view and makes the WebView visible again. The callback field is
     * cleared before onCustomViewHidden, so if that call re-enters onHideCustomView, customView is
     * already null and it returns at once.
     */
    private void hideCustomView() {
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        if (web != null) web.setVisibility(View.VISIBLE);
        WebChromeClient.CustomViewCallback callback = customCallback;
        customCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        immersive();
    }

    /**
     * Links UrlPolicy rejects only produce a toast. Accepted ones ask for confirmation and show
     * the target host, and no dialog is shown while the activity is finishing.
     */
    private void externalLink(String url) {
        if (!UrlPolicy.isExternalWeb(url)) {
            Toast.makeText(this, R.string.blocked_link, Toast.LENGTH_SHORT).show();
            return;
        }
        if (isFinishing()) return;
        Uri uri = Uri.parse(url);
        new AlertDialog.Builder(this)
                .setTitle(R.string.outside_title)
                .setMessage(uri.getHost())
                .setPositiveButton(R.string.open, (dialog, which) -> openBrowser(url))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Re-checks the policy, because the retry card also calls this directly. BROWSABLE limits the
     * intent to activities that accept web links.
     */
    private void openBrowser(String url) {
        if (!UrlPolicy.isExternalWeb(url)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, R.string.no_browser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On R and later the WindowInsets API supplies bars, cutout and keyboard. Older versions take
     * cutout margins from a listener on P and Q, and detect the keyboard with a layout heuristic.
     */
    private void configureInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                keyboardVisible = insets.isVisible(WindowInsets.Type.ime());
                // Pads the root by the keyboard height so the WebView shrinks to the area above
                // it.
                view.setPadding(0, 0, 0, keyboardVisible ? ime.bottom : 0);
                updateSafeInsets(bars.left, bars.top, bars.right,
                        keyboardVisible ? 0 : bars.bottom);
                // Returns the insets with these types zeroed, so children do not apply the same
                // margins again.
                return new WindowInsets.Builder(insets)
                        .setInsets(WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime(), Insets.NONE).build();
            });
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                root.setOnApplyWindowInsetsListener((view, insets) -> {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    updateSafeInsets(cutout == null ? 0 : cutout.getSafeInsetLeft(),
                            cutout == null ? 0 : cutout.getSafeInsetTop(),
                            cutout == null ? 0 : cutout.getSafeInsetRight(),
                            cutout == null ? 0 : cutout.getSafeInsetBottom());
                    // Consuming the insets keeps children from applying them a second time.
                    return insets.consumeDisplayCutout().consumeSystemWindowInsets();
                });
            }
            // Detect the keyboard from the visible window frame and pad the root above it.
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                Point display = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(display);
                boolean previous = keyboardVisible;
                // Example: a real height of 2400, a visible bottom of 1500 and density 3 give a
                // gap of 900, which is above 360, so the keyboard counts as visible.
                keyboardVisible = display.y - visible.bottom > dp(120);
                int overlap = 0;
                if (keyboardVisible) {
                    int[] location = new int[2];
                    root.getLocationOnScreen(location);
                    overlap = InsetMath.bottomOverlap(
                            location[1], root.getHeight(), visible.bottom);
                }
                // Padding changes only when the overlap differs, because setting it inside a
                // global layout listener would otherwise relayout forever.
                if (root.getPaddingBottom() != overlap) root.setPadding(0, 0, 0, overlap);
                // Only a change in visibility is pushed; margin changes arrive through
                // updateSafeInsets.
                if (previous != keyboardVisible) publishKeyboardState();
            });
        }
        immersive();
    }

    /**
     * Hides the status and navigation bars; a swipe brings them back only briefly.
     */
    private void immersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, hides the system bars again.
        if (hasFocus) immersive();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation and size changes alter the margins, so the inset listeners are asked to run
        // again.
        root.requestApplyInsets();
        immersive();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Back first dismisses the keyboard and blurs the focused page element, then closes a custom
     * view, and otherwise asks to confirm exit. A dialog that is already showing is not stacked;
     * the Stay button hides the bars again.
     */
    private void handleBack() {
        if (keyboardVisible) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(root.getWindowToken(), 0);
            if (web != null) web.evaluateJavascript(
                "document.activeElement&&document.activeElement.blur();", null);
            return;
        }
        if (customView != null) {
            hideCustomView();
            return;
        }
        if (exitDialog != null && exitDialog.isShowing()) return;
        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit, (dialog, which) -> finish())
                .setNegativeButton(R.string.stay, (dialog, which) -> immersive())
                .create();
        exitDialog.show();
    }

    @Override
    protected void onPause() {
        // Cancelling the health probe and all timers here means onResume must re-arm whichever
        // phase was active.
        paused = true;
        cancelWakeTask();
        handler.removeCallbacks(readinessProbe);
        handler.removeCallbacks(readinessTimeout);
        handler.removeCallbacks(slowNotice);
        if (web != null) {
            // Sends the page a blur event and flushes cookies before the WebView pauses.
            web.evaluateJavascript("window.dispatchEvent(new Event('blur'));", null);
            CookieManager.getInstance().flush();
            web.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (web != null) web.onResume();
        // A load still in progress gets a new 180 s budget counted from resume, its timers
        // re-armed, and either health polling or readiness polling resumed.
        if (status != null && status.getVisibility() == FrameLayout.VISIBLE && !failed) {
            attemptStarted = SystemClock.elapsedRealtime();
            handler.removeCallbacks(readinessTimeout);
            handler.postDelayed(readinessTimeout, 180000L);
            handler.removeCallbacks(slowNotice);
            handler.postDelayed(slowNotice, 20_000);
            if (wakePending) checkServer();
            else handler.post(readinessProbe);
        }
        if (root != null) {
            root.requestApplyInsets();
            immersive();
        }
    }

    @Override
    protected void onDestroy() {
        wakePending = false;
        cancelWakeTask();
        // shutdownNow interrupts a running probe; removing all callbacks drops any result it has
        // already posted.
        wakeExecutor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        if (web != null) {
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    private final class GameClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String asset = BundledAssets.forRequest(request.getUrl().toString(), request.getMethod());
            if (asset == null) return null;
            try {
                String mime = asset.endsWith(".css") ? "text/css" : "image/png";
                return new WebResourceResponse(mime, asset.endsWith(".css") ? "UTF-8" : null,
                        200, "OK", Collections.singletonMap("Cache-Control", "no-store"),
                        getAssets().open(asset));
            } catch (IOException error) {
                return null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (UrlPolicy.isGame(url)) return false;
            if (request.isForMainFrame() && request.hasGesture()) externalLink(url);
            return true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (UrlPolicy.isGame(url)) return false;
            externalLink(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // A page outside the game is stopped and treated as a network error.
            if (!UrlPolicy.isGame(url)) {
                view.stopLoading();
                showError(R.string.network_message);
                return;
            }
            // A navigation starting after a failure, or after the game was shown, is a new attempt
            // and gets a fresh budget.
            if (failed || status.getVisibility() != FrameLayout.VISIBLE) {
                attemptStarted = SystemClock.elapsedRealtime();
                automaticRetries = 0;
            }
            showLoading();
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            scheduleReadiness(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            scheduleReadiness(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures count; subresource errors are left to the page.
            if (request.isForMainFrame()) recoverStartup(R.string.network_message);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Main-frame HTTP statuses of 400 and above count as server failures and may be
            // retried.
            if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                recoverStartup(R.string.server_message);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The certificate error is always rejected, and the error card appears without any
            // automatic retry.
            handler.cancel();
            showError(R.string.ssl_message);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            hideCustomView();
            root.removeView(view);
            view.destroy();
            web = null;
            showError(R.string.webview_message);
            return true;
        }
    }

    private final class GameChrome extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Every page request for media or device permissions is denied.
            request.deny();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view can be shown; a second request is declined at once.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customCallback = callback;
            root.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            web.setVisibility(View.INVISIBLE);
            immersive();
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }
    }

    /**
     * Adds IME flags that stop the keyboard from using its fullscreen extract editor, so text is
     * edited inside the page even in landscape.
     */
    private final class GameWebView extends WebView {
        GameWebView() {
            super(MainActivity.this);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection connection = super.onCreateInputConnection(outAttrs);
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
            return connection;
        }
    }
}
