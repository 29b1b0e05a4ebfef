/*
 * Serves one HTTP route from a loopback HttpServer and keeps the tag-to-customer map under the
 * instance lock, so the handler's check-then-put and the isRegistered and getCustomerId lookups
 * each see one consistent map. Tags are trimmed before the check, so " A1 " and "A1" count as one
 * tag, and posting a tag again for its current customer returns 200.
 */
package com.velmeren.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in for the pet tag server, on 127.0.0.1. POST /pet-tags with {"tag": ..., "customerId": ...}
 * registers the tag; an empty tag, or a tag already registered to another customer, is refused
 * with {"message": ...}. Its start command is in the README.
 */
public class PetTagServer {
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
        JsonObject body = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement tagValue = body.get("tag");
        JsonElement customerValue = body.get("customerId");
        String tag = tagValue == null || tagValue.isJsonNull() ? "" : tagValue.getAsString().trim();
        Integer customerId = customerValue == null || customerValue.isJsonNull() ? null : customerValue.getAsInt();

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

    public static void main(String[] args) throws IOException {
        PetTagServer server = new PetTagServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Pet tag server stand-in on http://127.0.0.1:" + server.getPort() + "/pet-tags");
    }
}
