/*
 * Runs tasks on a shared thread pool and sends blocking JSON POSTs, turning every failure into a
 * NetException whose code tells its kind. post blocks the calling thread until the whole response
 * body is read.
 */
package com.dalmeria.sdk.net;

import com.dalmeria.sdk.error.NetException;
import com.dalmeria.sdk.error.ResponseCodeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Posts to the ad server off the main thread. */
public final class NetworkClient {
    private static final NetworkClient INSTANCE = new NetworkClient();

    /**
     * Daemon threads do not keep the process alive; the cached pool starts threads as tasks arrive
     * and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "dalmeria-net");
        thread.setDaemon(true);
        return thread;
    });

    public static NetworkClient get() {
        return INSTANCE;
    }

    public void submit(Runnable task) {
        executor.execute(task);
    }

    /** Posts a JSON body and returns the response body; a failure becomes a NetException by its kind. */
    public byte[] post(String url, byte[] body, int timeoutMillis) throws NetException {
        HttpURLConnection connection = null;
        boolean connected = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            // The same limit applies to connecting and to each read wait, so a slow stream can
            // take longer than timeoutMillis in total.
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();
            // Set only after connect succeeds, so a later timeout maps to 702 rather than 701.
            connected = true;
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                // ResponseCodeException is a NetException, not an IOException, so the catch blocks
                // below let it reach the caller with the HTTP status as its code.
                throw new ResponseCodeException(code, connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                return bytes.toByteArray();
            }
        } catch (SocketTimeoutException e) {
            // For example, no answer to the connect within the limit gives 701, and a server that
            // accepts but is slow to reply gives 702.
            throw new NetException(connected ? 702 : 701, String.valueOf(e.getMessage()));
        } catch (IOException | RuntimeException e) {
            throw new NetException(700, String.valueOf(e.getMessage()));
        } finally {
            // Runs on success and on every failure, after the body has been copied out.
            if (connection != null) connection.disconnect();
        }
    }
}
