/*
 * Maps a GET request for the game host to the name of a file shipped with the app, or returns null
 * when the request should go to the network. Four fixed paths under /__android_app__/ map to style
 * sheets and one image. Any other path whose name, without its leading slash, is in ART maps to
 * that same name.
 */
package vn.dranonia.game;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class BundledAssets {
    private static final Set<String> ART = new HashSet<>(Arrays.asList(
        "login-coast.png", "npc_portrait_police_wave_v289.png",
        "npc_portrait_post_wave_v289.png", "npc_portrait_fashion_wave_v289.png",
        "npc_portrait_fuel_wave_v289.png", "quan_gia_wave.png"));

    private BundledAssets() {}

    public static String forRequest(String url, String method) {
        if (!"GET".equals(method) || !UrlPolicy.isGame(url)) return null;
        try {
            String path = new URI(url).getRawPath();
            if ("/__android_app__/safe-area.css".equals(path)) return "safe-area.css";
            if ("/__android_app__/login-fit-v2.css".equals(path)) return "login-fit-v2.css";
            if ("/__android_app__/chat-fit-v4.css".equals(path)) return "chat-fit-v4.css";
            if ("/__android_app__/login-coast.png".equals(path)) return "login-coast.png";
            // Matching uses the raw path, so a percent-encoded file name does not match. A path
            // with further slashes, such as /a/login-coast.png, does not match either. URI parse
            // errors fall through to null.
            if (path != null && path.startsWith("/") && ART.contains(path.substring(1)))
                return path.substring(1);
        } catch (Exception ignored) {}
        return null;
    }
}
