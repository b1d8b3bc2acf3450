/*
 * Launches MainActivity once against a GameServer on this machine and once with none running. With
 * a server, the probe lets the home page load, and the readiness script's answers decide when the
 * loading card hides. Without one, the waking notice stays until the server error replaces it.
 */
package vn.dranonia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.dranonia.game.Game.answer;
import static vn.dranonia.game.Game.await;
import static vn.dranonia.game.Game.awaitPage;
import static vn.dranonia.game.Game.later;
import static vn.dranonia.game.Game.launch;
import static vn.dranonia.game.Game.shows;

import android.webkit.WebView;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: MainActivity against the game server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawingWebView.class)
public class LaunchTest {
    @Test
    public void wakesTheServerLoadsHomeAndShowsTheGame() throws Exception {
        try (GameServer server = new GameServer()) {
            MainActivity activity = launch().get();
            WebView web = awaitPage(activity);
            assertEquals(UrlPolicy.HOME, shadowOf(web).getLastLoadedUrl());
            // The readiness script sent after the load adds the bundled login style.
            assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                    .contains("__androidAddStyle('login-fit-v2.css')"));
            // A wait answer keeps the loading card. 150 ms later the script is evaluated again,
            // and its ready answer reveals the WebView.
            answer(activity, "\"wait\"");
            assertTrue(shows(activity, R.string.loading_title));
            later(150);
            answer(activity, "\"ready\"");
            assertFalse(shows(activity, R.string.loading_title));
            assertTrue(web.isShown());
        }
    }

    @Test
    public void withNoServerKeepsWakingThenShowsTheServerError() throws Exception {
        MainActivity activity = launch().get();
        assertTrue(shows(activity, R.string.waking_message));
        // 181 s of looper time passes first. The probe runs off the main thread, so await keeps
        // adding 5 s and idling until the server error appears.
        later(181_000);
        await(() -> {
            later(5_000);
            return shows(activity, R.string.server_message);
        });
        assertTrue(shows(activity, R.string.retry));
        assertTrue(shows(activity, R.string.open_browser));
    }
}
