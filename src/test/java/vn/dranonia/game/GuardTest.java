/*
 * Exercises MainActivity's guards once it runs, mostly by calling its WebViewClient,
 * WebChromeClient and DownloadListener directly as the engine would, then reading results through
 * Robolectric shadows. Tests that need a loaded page start a GameServer and wait with awaitPage;
 * the rest use the activity as launched. Insets arrive by dispatching a built WindowInsets to the
 * content root and idling. Back arrives by calling onBackPressed.
 */
package vn.dranonia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.dranonia.game.Game.answer;
import static vn.dranonia.game.Game.awaitingAnswer;
import static vn.dranonia.game.Game.awaitPage;
import static vn.dranonia.game.Game.idle;
import static vn.dranonia.game.Game.later;
import static vn.dranonia.game.Game.launch;
import static vn.dranonia.game.Game.request;
import static vn.dranonia.game.Game.shows;
import static vn.dranonia.game.Game.web;
import static vn.dranonia.game.Game.withText;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gameserver.GameServer;

import java.io.InputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What guards the game once it runs: links, assets, Back, views, lifecycle, insets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawingWebView.class)
public class GuardTest {
    @Test
    public void openInBrowserSendsHomeToABrowserOrSaysThereIsNone() {
        MainActivity activity = launch().get();
        // 20 s of looper time brings up the slow-start notice, whose open_browser button is
        // clicked here.
        later(20_000);
        withText(activity, R.string.open_browser).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse(UrlPolicy.HOME), sent.getData());
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With checkActivities on, starting an intent that nothing resolves throws, and the
        // activity answers with the no_browser toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        withText(activity, R.string.open_browser).performClick();
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outsideLinksAskWithTheirHostAndGameLinksLoadInPlace() {
        MainActivity activity = launch().get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String outside = "https://news.example.org/story";

        // A main-frame link on the game host returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web,
                request(UrlPolicy.HOME + "city", "GET", true, true)));
        // Outside links without a gesture, or outside the main frame, are blocked silently: true
        // is returned and no dialog appears.
        assertTrue(client.shouldOverrideUrlLoading(web, request(outside, "GET", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request(outside, "GET", false, true)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only a main-frame tap on an outside link asks, and the dialog shows the host alone as
        // its message. The positive button hands the full URL to a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request(outside, "GET", true, true)));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.outside_title), shadowOf(prompt).getTitle());
        assertEquals("news.example.org", shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse(outside), shadowOf(activity).getNextStartedActivity().getData());

        // An intent: URL is blocked with a toast instead of a prompt.
        client.shouldOverrideUrlLoading(web, request("intent://pay#Intent;end", "GET", true, true));
        assertEquals(activity.getString(R.string.blocked_link), ShadowToast.getTextOfLatestToast());

        // A download goes through the same host prompt as an outside link.
        shadowOf(web).getDownloadListener().onDownloadStart(
                "https://files.example.net/patch.zip", "agent", "attachment", "application/zip", 10);
        assertEquals("files.example.net",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void bundledPathsOnTheGameHostAreServedFromTheAssets() throws Exception {
        MainActivity activity = launch().get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A bundled response carries text/css in UTF-8, status 200 and Cache-Control: no-store,
        // with the asset file's bytes as its body.
        WebResourceResponse css = client.shouldInterceptRequest(web,
                request(UrlPolicy.HOME + "__android_app__/chat-fit-v4.css", "GET", false, false));
        assertEquals("text/css", css.getMimeType());
        assertEquals("UTF-8", css.getEncoding());
        assertEquals(200, css.getStatusCode());
        assertEquals(Collections.singletonMap("Cache-Control", "no-store"), css.getResponseHeaders());
        try (InputStream asset = activity.getAssets().open("chat-fit-v4.css")) {
            assertEquals(new String(asset.readAllBytes(), "UTF-8"),
                    new String(css.getData().readAllBytes(), "UTF-8"));
        }
        // Images are served as image/png with no encoding.
        WebResourceResponse art = client.shouldInterceptRequest(web,
                request(UrlPolicy.HOME + "quan_gia_wave.png", "GET", false, false));
        assertEquals("image/png", art.getMimeType());
        assertNull(art.getEncoding());

        // An unlisted path on the game host returns null, which leaves the request to the network.
        assertNull(client.shouldInterceptRequest(web,
                request(UrlPolicy.HOME + "city.js", "GET", false, false)));
    }

    @Test
    public void backClosesTheKeyboardThenTheFullScreenViewThenAsksToExit() {
        MainActivity activity = launch().get();
        WebView web = web(activity);
        InputMethodManager keyboard =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown and a 300 px ime inset is applied, so Back finds it open.
        keyboard.showSoftInput(web, 0);
        applyInsets(activity, Insets.NONE, 300);
        // The first Back hides the keyboard, blurs the focused element in the page and shows no
        // dialog.
        activity.onBackPressed();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals("document.activeElement&&document.activeElement.blur();",
                shadowOf(web).getLastEvaluatedJavascript());
        assertNull(ShadowDialog.getLatestDialog());

        // With the keyboard gone and a full-screen view up, the next Back removes that view
        // instead of asking.
        applyInsets(activity, Insets.NONE, 0);
        View video = new View(activity);
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> { });
        activity.onBackPressed();
        assertNull(video.getParent());
        assertNull(ShadowDialog.getLatestDialog());

        // The first of these presses asks to exit; the second, with the dialog already up, adds no
        // second dialog.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_title), shadowOf(exit).getTitle());
        // The negative button dismisses the dialog without finishing the activity.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        // Asking again builds a fresh dialog rather than reusing the dismissed one, and its
        // positive button finishes the activity.
        activity.onBackPressed();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(exit, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenViewsShowOneAtATime() {
        MainActivity activity = launch().get();
        WebView web = web(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View first = new View(activity);
        View second = new View(activity);
        boolean[] hidden = new boolean[2];

        // The first view is attached and shown, and the WebView goes INVISIBLE under it.
        chrome.onShowCustomView(first, () -> hidden[0] = true);
        assertTrue(first.isShown());
        assertEquals(View.INVISIBLE, web.getVisibility());
        // A second request while one view is up is refused at once: its hide callback runs and the
        // view is never attached.
        chrome.onShowCustomView(second, () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertNull(second.getParent());

        // Hiding calls the first view's callback, detaches that view and makes the WebView VISIBLE
        // again.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(first.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void pauseStopsTheProbesAndResumePicksUpTheInterruptedPhase() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // The activity is paused before any server runs. Even with a server up for 10 s of looper
        // time and 300 ms of real time, nothing is loaded, so no probe ran while paused.
        controller.pause();
        try (GameServer server = new GameServer()) {
            later(10_000);
            Thread.sleep(300);
            idle();
            assertNull(shadowOf(web(activity)).getLastLoadedUrl());

            controller.resume();
            WebView web = awaitPage(activity);
            // The callback of the first readiness script is kept. An answer that arrives after the
            // pause is ignored, and the loading card stays.
            ValueCallback<String> early = awaitingAnswer(web);
            controller.pause();
            early.onReceiveValue("\"ready\"");
            idle();
            assertTrue(shows(activity, R.string.loading_title));

            // Resuming sends the readiness script again, so a new callback waits; answering it
            // with ready hides the card.
            controller.resume();
            idle();
            assertNotSame(early, awaitingAnswer(web));
            answer(activity, "\"ready\"");
            assertFalse(shows(activity, R.string.loading_title));
        }
    }

    @Test
    public void insetsAndTheKeyboardReachThePageAndTheStatusCard() throws Exception {
        try (GameServer server = new GameServer()) {
            MainActivity activity = launch().get();
            WebView web = awaitPage(activity);
            View card = (View) withText(activity, R.string.loading_title).getParent();
            int width = activity.findViewById(android.R.id.content).getWidth();

            // Bars of 40, 24, 30 and 16 with a 300 px keyboard: the page sees bottom 0 while the
            // keyboard is up, and the root is padded 300 at the bottom. The card width drops both
            // side insets plus 48 for the gaps.
            applyInsets(activity, Insets.of(40, 24, 30, 16), 300);
            assertEquals("window.__androidKeyboardVisible=true;window.__androidInsets={left:40,"
                    + "top:24,right:30,bottom:0,width:" + width + "};"
                    + "window.dispatchEvent(new Event('androidkeyboardchange'));",
                    shadowOf(web).getLastEvaluatedJavascript());
            assertEquals(300, root(activity).getPaddingBottom());
            assertEquals(width - 40 - 30 - 48, card.getLayoutParams().width);

            // Once the keyboard hides, the page gets the bar's 16 px bottom inset back.
            applyInsets(activity, Insets.of(40, 24, 30, 16), 0);
            assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith(
                    "window.__androidKeyboardVisible=false;window.__androidInsets={left:40,"
                    + "top:24,right:30,bottom:16,"));
        }
    }

    @Test
    public void permissionRequestsFromThePageAreDenied() {
        MainActivity activity = launch().get();
        boolean[] denied = new boolean[1];
        // The page's video capture request must be denied; a grant fails the test.
        shadowOf(web(activity)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(UrlPolicy.HOME); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    /**
     * The activity's root view is the first child of the content frame.
     */
    private static ViewGroup root(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void applyInsets(MainActivity activity, Insets bars, int keyboard) {
        // The ime inset covers only the bottom and counts as visible only when keyboard is
        // positive. The idle runs whatever the inset listener posts.
        root(activity).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), bars)
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard))
                .setVisible(WindowInsets.Type.ime(), keyboard > 0)
                .build());
        idle();
    }
}
