/*
 * Turns a stream URL into the status page URL on the same protocol, host and port, fetches that
 * page over HTTP with ten-second timeouts and parses its body into a ShoutcastInfo wrapped in an
 * Info. Every failure (a bad URL, a non-200 answer, a network error or a page that cannot be
 * parsed) comes back as an Info holding a message, never as an exception.
 */
package com.torvevio.najwa.farouq.app.ma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (7.html) at the host of a live stream and reports it as a
 * ShoutcastInfo; the title and artist are left to the playlist.
 */
class RemoteInfoTask extends InfoTask<String> {

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 8192;

    RemoteInfoTask(InfoTaskNotifier notifier) {
        super(notifier);
    }

    @Override
    Info read(String streamUrl) {
        // Set before any parsing so that the error message can still name the URL when the stream
        // URL itself is malformed.
        String pageUrl = streamUrl;
        try {
            URL stream = new URL(streamUrl);
            pageUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
            HttpURLConnection connection = (HttpURLConnection)new URL(pageUrl).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // SHOUTcast servers answer 7.html only to browsers; other clients get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return new Info("Stream status " + pageUrl + " answered " + code);
                }
                return new Info(null, null, ShoutcastInfo.parse(readPage(connection.getInputStream())));
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException | IllegalArgumentException x) {
            // MalformedURLException is an IOException, and IllegalArgumentException also covers a
            // page that ShoutcastInfo.parse rejects.
            return new Info("Could not get the stream status from " + pageUrl + ": " + reason(x));
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The size is checked only after each read, so one more 1024-byte chunk can be kept
            // once the limit is near: a page can reach 8191 + 1024 = 9215 bytes.
            while ((count = in.read(buffer)) != -1 && page.size() < MAX_PAGE_BYTES) {
                page.write(buffer, 0, count);
            }
            // ISO-8859-1 maps every byte to one char, so any byte sequence decodes without error.
            return page.toString("ISO-8859-1");
        }
        finally {
            in.close();
        }
    }
}
