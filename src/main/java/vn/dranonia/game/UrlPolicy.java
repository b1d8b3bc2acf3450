/*
 * Classifies URL strings for navigation. isGame accepts only https URLs on HOST (case-insensitive)
 * with no user-info and either no port or port 443. isExternalWeb accepts any http or https URL
 * that has a host and no user-info. Unparseable input gives false in both.
 */
package vn.dranonia.game;

import java.net.URI;

public final class UrlPolicy {
    public static final String HOST = "play-portal.example";
    public static final String HOME = "https://" + HOST + "/";

    private UrlPolicy() {}

    public static boolean isGame(String raw) {
        try {
            URI uri = new URI(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || !HOST.equalsIgnoreCase(uri.getHost())
                || uri.getRawUserInfo() != null) return false;
            return uri.getPort() == -1 || uri.getPort() == 443;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isExternalWeb(String raw) {
        try {
            URI uri = new URI(raw);
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                && uri.getHost() != null && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }
}
