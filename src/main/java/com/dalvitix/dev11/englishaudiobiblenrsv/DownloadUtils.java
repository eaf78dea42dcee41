/*
 * Opens HTTP connections and streams their bodies to files for the download code. openConnection
 * sets timeouts, redirects and headers, and turns a status of 400 or above into an IOException
 * after disconnecting. hasUnacceptableContentType lets the caller reject a response by its MIME
 * type before copying. downloadToFile copies the body while a ProgressListener sizes the buffer,
 * receives the running byte count and can stop the copy; it always disconnects the connection at
 * the end.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers of FileDownloader.
 */
public final class DownloadUtils
{
    public interface ProgressListener
    {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long bytes);
    }

    private DownloadUtils()
    {
    }

    /**
     * Connects with the given Accept header and extra headers (either may be null) and fails on an
     * HTTP error status.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // HttpURLConnection follows redirects only within the same protocol, so a redirect from
        // http to https is returned as is.
        connection.setInstanceFollowRedirects(true);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (headers != null)
        {
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // getResponseCode sends the request; example: status 404 disconnects and throws "HTTP 404
        // " followed by the url.
        int status = connection.getResponseCode();
        if (status >= 400)
        {
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + url);
        }
        return connection;
    }

    /**
     * True when the response's MIME type (without parameters) is one of types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types)
    {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Example: "Text/HTML; charset=UTF-8" becomes "text/html" and matches a listed
        // "TEXT/html"; null entries are skipped, and a response without a content type is never
        // rejected.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types)
        {
            if (type != null && contentType.equals(type.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Copies the response body to file, reporting the byte count after each read. A stopped or
     * failed download leaves no partial file.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException
    {
        boolean complete = false;
        try
        {
            // getContentLengthLong gives -1 when the server sends no length, and the listener gets
            // that -1 as is.
            listener.setTotalBytes(connection.getContentLengthLong());
            File parent = file.getParentFile();
            if (parent != null)
                parent.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[listener.getBufferSize()];
                long bytes = 0;
                int count;
                boolean stopped = false;
                // The loop ends at the end of the stream or when onProgress returns true; example:
                // reads of 8192 and 100 bytes report 8192 and then 8292.
                while (!stopped && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    bytes += count;
                    stopped = listener.onProgress(bytes);
                }
                // complete is set only when the copy reached the end of the stream without being
                // stopped.
                complete = !stopped;
            }
            finally
            {
                out.close();
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
            // A stop or any exception deletes the file, and an exception still propagates after
            // this finally.
            if (!complete)
                file.delete();
        }
    }
}
