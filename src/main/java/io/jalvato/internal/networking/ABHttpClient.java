/*
 * Performs one blocking HTTP exchange for an ABRequest. It writes the request's parameter string
 * as a UTF-8 JSON body, reads the whole reply as text and returns it with the status in an
 * ABResponse. Connection failures surface as IOException thrown from call.
 */
package io.jalvato.internal.networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one request over HttpURLConnection with its parameters as a JSON body.
 */
public class ABHttpClient {
    public ABResponse call(ABRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getParam().getBytes(StandardCharsets.UTF_8));
            }

            // Statuses of 400 and above carry their body on the error stream, which may be null;
            // read turns a null stream into an empty body.
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new ABResponse(status, read(in));
        } finally {
            // Disconnecting in finally releases the connection even when writing or reading
            // throws.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) body.write(buffer, 0, n);
            return body.toString("UTF-8");
        }
    }
}
