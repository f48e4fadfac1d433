/*
 * Wraps HttpURLConnection for two blocking request shapes. post form-encodes a map, sends it and
 * hands back the open reply stream, while get reads the whole reply into a UTF-8 string. Both get
 * their connection from open, so both share its 10-second connect and read limits. Both turn any
 * IOException, including a malformed URL, a timeout or an error status, into null. Neither starts
 * a thread, so callers must run them off Android's main thread, as the background tasks that call
 * get do.
 */
package network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The app library's HTTP calls. Failures return null.
 */
public final class HttpHelper {

    private HttpHelper() {
    }

    /**
     * Posts data form-encoded, with source as the User-Agent, and returns the reply's stream.
     */
    public static InputStream post(String url, String source, Map<String, String> data) {
        try {
            // Pairs are joined as key=value with '&' between them, each side percent-encoded as
            // UTF-8, in the map's iteration order; {q: "a b", n: "1"} gives q=a+b&n=1.
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = open(url);
            connection.setRequestProperty("User-Agent", source);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // The caller owns this stream and must close it; an error status makes getInputStream
            // throw, which ends in null.
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the reply body of a GET as UTF-8 text.
     */
    public static String get(String url) {
        try (InputStream in = open(url).getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in chunks of up to 4096 bytes until read reports end of stream with -1.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }
}
