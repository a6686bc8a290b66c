/*
 * Sends one JSON body by blocking POST and returns the reply body. Because it blocks, callers must
 * run it off the main thread.
 */
package io.selrerix.android.device;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class HttpClient {
    private HttpClient() {}

    /**
     * Posts the body as JSON and returns the answer's body.
     */
    public static String post(Context context, String url, String body, boolean keepAlive) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds each for connecting and for reading. Either timeout surfaces as an
            // IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Without keep-alive the request asks the server to close the socket, so the
            // connection is not kept for reuse.
            if (!keepAlive) {
                connection.setRequestProperty("Connection", "close");
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            // getInputStream throws for error statuses such as 404 or 500, so only successful
            // replies are returned.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                response.write(buffer, 0, n);
            }
            in.close();
            // The reply is decoded as UTF-8 whatever charset the response declares.
            return response.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}
