package com.u8.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The game's servers and CDN for the tests, on the port that developer_config.properties names:
 * each request is kept, and a path is answered with what the test put there, or 404.
 */
public class GameServer {

    /**
     * Must match the host and port bound in start; U8SDKTest checks that the config's
     * getOrderIdUrl begins with it.
     */
    public static final String URL = "http://127.0.0.1:18090";

    private static HttpServer server;
    /**
     * Keyed by the exact request path without its query; a path with no entry gets 404.
     */
    private static final Map<String, byte[]> answers = new ConcurrentHashMap<String, byte[]>();
    /** Each request: its path, then its query or body. */
    private static final List<String[]> requests = new CopyOnWriteArrayList<String[]>();

    /**
     * Clearing before the null check gives each test an empty answer table and request log, though
     * the static server outlives the test; the early return keeps port 18090 from being bound
     * twice.
     */
    public static void start() throws IOException {
        answers.clear();
        requests.clear();
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The request is recorded before it is answered, so requests that get 404 still show
            // in requestsTo. A query wins over the body, so a POST that also has a query keeps
            // only the query.
            requests.add(new String[]{path, query != null ? query : body});
            byte[] answer = answers.get(path);
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
    }

    public static void answer(String path, byte[] body) {
        answers.put(path, body);
    }

    public static void answer(String path, String body) {
        answer(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The query or body of each request to the path, decoded. */
    public static List<Map<String, String>> requestsTo(String path) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (String[] request : requests) {
            if (request[0].equals(path)) {
                Map<String, String> fields = new HashMap<String, String>();
                // A pair without '=' maps to an empty string, and the limit of 2 keeps any later
                // '=' in the value. Decoding turns '+' into a space, so reading back "o+1" means
                // the client sent o%2B1.
                for (String pair : request[1].split("&")) {
                    String[] kv = pair.split("=", 2);
                    fields.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                found.add(fields);
            }
        }
        return found;
    }

    public static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest positive and %032x pads with zeros, so a digest whose first
        // byte is 0x0a still gives 32 hex digits starting "0a".
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Runs the main looper until the condition holds, for 30 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of 20 ms make the 30 s; each round runs the tasks that background threads
        // posted to the main looper.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
