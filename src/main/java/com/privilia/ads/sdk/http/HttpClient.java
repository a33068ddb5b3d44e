package com.privilia.ads.sdk.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HttpURLConnection client. Requests run one after another on the client's own background
 * thread, and the callback is called there.
 */
public final class HttpClient {
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "privilia-http");
        thread.setDaemon(true);
        return thread;
    });

    public interface Handler {
        byte[] handle(byte[] body) throws Exception;
    }

    public interface Callback {
        void onResponse(Response response, Exception e);
    }

    public static final class Response {
        private final int code;
        private final String message;
        private final byte[] body;

        Response(int code, String message, byte[] body) {
            this.code = code;
            this.message = message;
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public byte[] getBody() {
            return body;
        }

        public JSONObject getJSONObject() throws JSONException {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds a transformer that each request body passes through, in the order of the calls.
     */
    public synchronized void use(Handler handler) {
        handlers.add(handler);
    }

    public synchronized void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void postAsync(String url, String body, Callback callback) {
        executor.execute(() -> send("POST", url, body, callback));
    }

    public void getAsync(String url, Callback callback) {
        executor.execute(() -> send("GET", url, null, callback));
    }

    private void send(String method, String url, String body, Callback callback) {
        Response response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            synchronized (this) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                synchronized (this) {
                    for (Handler handler : handlers) {
                        data = handler.handle(data);
                    }
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            response = new Response(code, connection.getResponseMessage(), bytes.toByteArray());
            connection.disconnect();
        } catch (Exception e) {
            callback.onResponse(null, e);
            return;
        }
        callback.onResponse(response, null);
    }
}
