// Stand-in for the two servers that the libraries talk to, which can't be had here: the ad server
// behind SDK.SERVER (configuration, logging, ads, trackers, files, the gdt click) and the tracking
// server behind HttpSender (receive/...). JDK only. It decrypts the bodies that CryptHandler
// encrypts, prints each request and keeps them in memory for the example and the tests to read.
// Runs alone with `java stubs/server/StubServer.java PORT`, from the project's root.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    private static final Path DIR = Paths.get("stubs", "server");
    private static final byte[] IV = {10, 1, 11, 5, 4, 15, 7, 9, 23, 3, 1, 6, 8, 12, 13, 91};
    private static final Pattern UNIT = Pattern.compile("\"unit_id\"\\s*:\\s*\"([\\w-]+)\"");

    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final AtomicInteger clicks = new AtomicInteger();
    /** The remote logging level that /sdk/configuration hands out. */
    public volatile String loggingLevel = "DEBUG";

    private static StubServer shared;

    /**
     * Starts one stand-in per process on a free port and points both libraries at it: call it
     * before the first SDK or TrackingCore class loads.
     */
    public static synchronized StubServer shared() throws IOException {
        if (shared == null) {
            shared = new StubServer(0);
            System.setProperty("privilia.server", shared.url());
            System.setProperty("tracking.server", shared.url());
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]));
        System.out.println("stub server on " + stub.url());
    }

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes every later request whose path starts with the prefix answer this status; 0 undoes it. */
    public void status(String pathPrefix, int code) {
        if (code == 0) {
            statuses.remove(pathPrefix);
        } else {
            statuses.put(pathPrefix, code);
        }
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Waits up to timeoutMillis for a request that matches, and returns it, or null. */
    public Request await(Predicate<Request> match, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (true) {
                for (Request request : requests) {
                    if (match.test(request)) {
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        String body;
        try {
            body = decrypt(readAll(exchange.getRequestBody()));
        } catch (Exception e) {
            body = "<unreadable: " + e + ">";
        }
        Request request = new Request(exchange.getRequestMethod(), path, body);
        System.out.println("stub: " + request);
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }
        int code = 200;
        String reply = "{}";
        String type = "application/json";
        byte[] bytes = null;
        long now = System.currentTimeMillis();
        if (path.startsWith("/sdk/configuration")) {
            reply = "{\"logging\":{\"level\":\"" + loggingLevel + "\"},"
                    + "\"bundles_needed_to_check\":[\"com.privilia.ads.sdk\",\"com.example.not.installed\"]}";
        } else if (path.startsWith("/sdk/ad")) {
            Matcher unit = UNIT.matcher(body);
            Path file = unit.find() ? DIR.resolve("units").resolve(unit.group(1) + ".json") : null;
            if (file != null && Files.exists(file)) {
                reply = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{SERVER}", url());
            } else {
                code = 404;
                reply = "{\"error\":\"no fill\"}";
            }
        } else if (path.startsWith("/files/")) {
            Path file = DIR.resolve("files").resolve(Paths.get(path.substring(7)).getFileName());
            if (Files.exists(file)) {
                bytes = Files.readAllBytes(file);
                type = "application/octet-stream";
            } else {
                code = 404;
            }
        } else if (path.startsWith("/gdt/click")) {
            reply = "{\"ret\":0,\"data\":{\"dstlink\":\"" + url() + "/files/app.apk\",\"clickid\":\"click-"
                    + clicks.incrementAndGet() + "\"}}";
        } else if (path.startsWith("/receive/gettime")) {
            reply = "{\"ts\":" + now + "}";
        } else if (path.startsWith("/receive/")) {
            reply = "{\"status\":0,\"ts\":" + now + "}";
        } else if (!path.startsWith("/track/") && !path.startsWith("/sdk/logging")) {
            code = 404;
        }
        for (Map.Entry<String, Integer> status : statuses.entrySet()) {
            if (path.startsWith(status.getKey())) {
                code = status.getValue();
                reply = "{\"error\":\"status " + code + "\"}";
                bytes = null;
            }
        }
        if (bytes == null) {
            bytes = reply.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A body that starts with { is plain JSON; any other is base64 of AES/CBC of gzipped JSON. */
    public static String decrypt(byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty() || text.startsWith("{")) {
            return text;
        }
        PBEKeySpec spec = new PBEKeySpec("password".toCharArray(), new byte[16], 10000, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        byte[] zipped = cipher.doFinal(Base64.getDecoder().decode(text));
        return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(zipped))), StandardCharsets.UTF_8);
    }
}
