/*
 * Makes one HTTP request and sorts the reply into three outcomes. READY needs all of these: a 200
 * status, a JSON content type, and a body of at most 4096 bytes that matches the status pattern.
 * Any SSLException gives TLS_ERROR. Every other failure or mismatch gives WAIT, including
 * timeouts, redirects and wrong bodies. The connection is disconnected on every path.
 */
package vn.dranonia.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.SSLException;

public final class ServerProbe {
    public enum Result { READY, WAIT, TLS_ERROR }

    private ServerProbe() {}

    public static Result check(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // With redirects turned off, a 3xx reply reaches the status check and counts as WAIT.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != 200) return Result.WAIT;
            String type = connection.getContentType();
            // Parameters such as "; charset=utf-8" are cut off, and the type is compared without
            // regard to case.
            if (type == null || !type.toLowerCase(Locale.ROOT).split(";", 2)[0]
                    .trim().equals("application/json")) return Result.WAIT;
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[512];
                for (int read; (read = in.read(chunk)) != -1; ) {
                    // Reading stops once the body would pass 4096 bytes, so a large reply ends as
                    // WAIT.
                    if (buffer.size() + read > 4096) return Result.WAIT;
                    buffer.write(chunk, 0, read);
                }
                // Ready only when the body is exactly {"status":"ok"}
                String body = buffer.toString("UTF-8").trim();
                // Whitespace is allowed around the tokens, but any extra key fails the match.
                boolean exact = body.matches("\\{\\s*\"status\"\\s*:\\s*\"ok\"\\s*\\}");
                return exact ? Result.READY : Result.WAIT;
            }
        } catch (SSLException ignored) {
            return Result.TLS_ERROR;
        } catch (Exception ignored) {
            return Result.WAIT;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
