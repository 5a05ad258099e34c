/*
 * Two static steps of one HTTP POST: postToUrl opens the connection and writes the whole body,
 * then readResponse collects status and reply into an HttpPostResponse. They are used in that
 * order on the same connection.
 */
package com.braberix.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

final class HttpConnectionHandler {
    private HttpConnectionHandler() {
    }

    /** Posts body to url and gives the connection, whose response readResponse reads. */
    static URLConnection postToUrl(String url, byte[] body) throws IOException {
        // The cast needs an http or https URL; other schemes give a connection that is not an
        // HttpURLConnection.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Fixed-length mode streams the body without buffering and sends its length; writing a
        // different number of bytes fails.
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        return connection;
    }

    /** Code, message and body (the error body for error codes; empty when there is none). */
    static HttpPostResponse readResponse(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // Codes 400 and above read the error stream, which can be null when the server sent no
        // body.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[1024];
            // Stops when read returns -1 or 0.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
        }
        return new HttpPostResponse(code, connection.getResponseMessage(), body.toByteArray());
    }
}
