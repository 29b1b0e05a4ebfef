package com.velmeren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the pet tag server, on 127.0.0.1. POST /pet-tags with {"tag": ..., "customerId": ...}
 * registers the tag; an empty tag, or a tag already registered to another customer, is refused
 * with {"message": ...}. Start it with: java -cp target/classes com.velmeren.stubs.PetTagServer PORT
 */
public class PetTagServer {
    private static final Pattern TAG = Pattern.compile("\"tag\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern CUSTOMER_ID = Pattern.compile("\"customerId\"\\s*:\\s*(-?\\d+)");

    /** Registered tags and their customer ids (null for no customer). */
    private final Map<String, Integer> mTags = new HashMap<>();
    private final HttpServer mServer;

    /**
     * Port 0 takes a free port.
     */
    public PetTagServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/pet-tags", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public synchronized boolean isRegistered(String tag) {
        return mTags.containsKey(tag);
    }

    public synchronized Integer getCustomerId(String tag) {
        return mTags.get(tag);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "{\"message\":\"Use POST.\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher tagMatcher = TAG.matcher(body);
        String tag = tagMatcher.find() ? unescape(tagMatcher.group(1)).trim() : "";
        Matcher customerMatcher = CUSTOMER_ID.matcher(body);
        Integer customerId = customerMatcher.find() ? Integer.valueOf(customerMatcher.group(1)) : null;

        synchronized (this) {
            Integer owner = mTags.get(tag);
            if (tag.isEmpty()) {
                respond(exchange, 400, "{\"message\":\"The tag is empty.\"}");
            } else if (owner != null && !owner.equals(customerId)) {
                respond(exchange, 409, "{\"message\":\"This tag is already registered to another customer.\"}");
            } else {
                mTags.put(tag, customerId);
                respond(exchange, 200, "{}");
            }
        }
    }

    private static void respond(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Undoes JSON string escapes: \" \\ \/ \b \f \n \r \t and \\uXXXX. */
    private static String unescape(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= text.length()) {
                result.append(c);
                continue;
            }
            char next = text.charAt(++i);
            if (next == 'u' && i + 4 < text.length()) {
                result.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                int index = "bfnrt".indexOf(next);
                result.append(index >= 0 ? "\b\f\n\r\t".charAt(index) : next);
            }
        }
        return result.toString();
    }

    public static void main(String[] args) throws IOException {
        PetTagServer server = new PetTagServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Pet tag server stand-in on http://127.0.0.1:" + server.getPort() + "/pet-tags");
    }
}
