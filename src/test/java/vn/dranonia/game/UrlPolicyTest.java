package vn.dranonia.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    @Test
    public void gameIsHttpsToTheGameHostOnItsPortWithoutUserInfo() {
        assertTrue(UrlPolicy.isGame("https://play-portal.example/city?x=1"));
        assertTrue(UrlPolicy.isGame("HTTPS://PLAY-PORTAL.EXAMPLE:443/"));
        assertFalse(UrlPolicy.isGame("http://play-portal.example/"));
        assertFalse(UrlPolicy.isGame("https://play-portal.example.evil.test/"));
        assertFalse(UrlPolicy.isGame("https://user@play-portal.example/"));
        assertFalse(UrlPolicy.isGame("https://play-portal.example:8443/"));
        assertFalse(UrlPolicy.isGame("https://play-portal.example/a b"));
        assertFalse(UrlPolicy.isGame(null));
    }

    @Test
    public void externalWebIsHttpOrHttpsWithAHostAndNoUserInfo() {
        assertTrue(UrlPolicy.isExternalWeb("http://news.example.org/a"));
        assertTrue(UrlPolicy.isExternalWeb(UrlPolicy.HOME));
        assertFalse(UrlPolicy.isExternalWeb("ftp://files.example.org/a"));
        assertFalse(UrlPolicy.isExternalWeb("intent://pay#Intent;end"));
        assertFalse(UrlPolicy.isExternalWeb("https:///no-host"));
        assertFalse(UrlPolicy.isExternalWeb("https://user:secret@news.example.org/"));
    }
}
