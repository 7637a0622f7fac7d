/*
 * Opens HTTP connections and streams their bodies to files. openConnection sets timeouts and
 * headers, then sends the request by reading the response code and refuses anything outside 2xx.
 * Callers can then check the content type with isUnacceptableContentType and pass the open
 * connection to downloadToFile. That method copies the body in 8 KB reads, reports progress
 * through DownloadCallback, and in every case closes the streams and disconnects.
 */
package com.dalvitix.dev28.hymnplayer;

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

/** HTTP downloads with java.net.HttpURLConnection. */
public class HttpHelper {

    /** Told of a download's size and progress; answers whether to stop. */
    public interface DownloadCallback {
        /** Bytes that must arrive between two progress reports. */
        int getChunkThreshold();

        void setTotalBytes(long totalBytes);

        /** @return true to stop the download (cancelled). */
        boolean reportProgress(long progressBytes);
    }

    /**
     * Opens a connection that follows redirects, sending the Accept header and the other request
     * headers when given.
     *
     * @throws IOException when the server can't be reached or answers other than 2xx.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // These are set after Accept, so an "Accept" key in headers replaces the value set
                // above.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request and follows redirects, so the connect and read
        // timeouts apply here, and an unreachable host throws IOException from this line.
        int code = connection.getResponseCode();
        // For example, 204 passes while 304 and 404 are refused; the connection is dropped before
        // the throw.
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
        }
        return connection;
    }

    /** True when the response's content type, parameters aside, is one of the given types. */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            // A response with no Content-Type is never counted as unacceptable.
            return false;
        }
        // Parameters and case are stripped, so "Text/HTML; charset=UTF-8" becomes "text/html"
        // before the comparison.
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : mimeTypes) {
            if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file, reporting progress each time at least the callback's
     * chunk threshold more bytes have arrived and once at the end. Stops when the callback
     * answers true.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        // getContentLengthLong is -1 when the server sends no length, and the callback receives
        // that value unchanged.
        callback.setTotalBytes(connection.getContentLengthLong());
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                bytes += n;
                // Reads can be short, so a report falls at the first total that passes each
                // threshold, not at exact multiples. With a threshold of 65536 and full 8192-byte
                // reads, reports come at 65536, 131072 and so on. A threshold of 0 reports after
                // every read.
                if (bytes - reported >= callback.getChunkThreshold()) {
                    reported = bytes;
                    if (callback.reportProgress(bytes)) {
                        // Returning inside try still runs the finally block, so a cancelled
                        // download closes everything, keeps the bytes written so far and sends no
                        // final report.
                        return;
                    }
                }
            }
            // Sent even when it equals the last report, so the callback of a completed download
            // always learns the final total.
            callback.reportProgress(bytes);
        } finally {
            out.close();
            in.close();
            connection.disconnect();
        }
    }
}
