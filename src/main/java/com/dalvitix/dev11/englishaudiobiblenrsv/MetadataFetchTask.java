/*
 * Builds the status-page URL from the stream URL and fetches it with a browser User-Agent and
 * 5-second connect and read timeouts. It reads roughly the first 16 KiB and parses them as UTF-8.
 * Every failure is mapped to one of the two documented non-data results, so no exception escapes
 * to the task.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (7.html) of a live stream. execute(streamUrl) delivers the
 * parsed StreamMetadata; null when the server answered with something that is not a valid 7.html
 * (the caller remembers that URL and does not ask again); StreamMetadata.empty() when the server
 * could not be reached.
 */
final class MetadataFetchTask extends TrackInfoTask {

    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    // A SHOUTcast server sends the audio stream itself to anything that is not a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome Mobile Safari/537.36";

    MetadataFetchTask(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    @Override
    protected Object doInBackground(Object... params) {
        URL statusUrl;
        try {
            URL streamUrl = new URL((String) params[0]);
            statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status other than 200 is treated like a malformed URL and gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The cap is checked before each read, so the page can grow past 16384 bytes by
                // less than one 4096-byte buffer.
                while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
                return StreamMetadata.parse(page.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Timeouts and connection errors count as an unreachable server, which gives the empty
            // result and not null.
            return StreamMetadata.empty();
        } catch (ClassCastException e) {
            // not an http(s) URL: there is no status page to read
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
