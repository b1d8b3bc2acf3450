/*
 * Checks BundledAssets.forRequest, which gives the asset name for a request or null to leave it to
 * the network. Only GET requests to listed paths on the HOME host get a name.
 */
package vn.dranonia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BundledAssetsTest {
    /**
     * Styles and the login image are listed under this folder on the HOME host, while some images
     * are listed at its root.
     */
    private static final String APP = UrlPolicy.HOME + "__android_app__/";

    @Test
    public void onlyGetsToTheGameHostAreServed() {
        assertNull(BundledAssets.forRequest(APP + "safe-area.css", "POST"));
        // Matching the path alone is not enough: this URL does not start with HOME, so it gets
        // null.
        assertNull(BundledAssets.forRequest("http://play-portal.example/__android_app__/safe-area.css", "GET"));
        assertNull(BundledAssets.forRequest("https://cdn.example.org/quan_gia_wave.png", "GET"));
    }

    @Test
    public void eachBundledPathMapsToItsAsset() {
        assertEquals("safe-area.css", BundledAssets.forRequest(APP + "safe-area.css", "GET"));
        assertEquals("login-fit-v2.css", BundledAssets.forRequest(APP + "login-fit-v2.css", "GET"));
        // The query string is dropped before the lookup, so ?v=4 still maps to chat-fit-v4.css.
        assertEquals("chat-fit-v4.css", BundledAssets.forRequest(APP + "chat-fit-v4.css?v=4", "GET"));
        assertEquals("login-coast.png", BundledAssets.forRequest(APP + "login-coast.png", "GET"));
        assertEquals("npc_portrait_fuel_wave_v289.png",
                BundledAssets.forRequest(UrlPolicy.HOME + "npc_portrait_fuel_wave_v289.png", "GET"));
    }

    @Test
    public void otherPathsGoToTheNetwork() {
        assertNull(BundledAssets.forRequest(APP + "touch-hud-v4.js", "GET"));
        assertNull(BundledAssets.forRequest(APP + "quan_gia_wave.png", "GET"));
        // Names are matched as written: %5F is not decoded to an underscore, so this spelling
        // misses.
        assertNull(BundledAssets.forRequest(UrlPolicy.HOME + "quan%5Fgia_wave.png", "GET"));
        // Each name is served only at its own location, so a folder asset asked for at the root
        // gets null.
        assertNull(BundledAssets.forRequest(UrlPolicy.HOME + "safe-area.css", "GET"));
    }
}
