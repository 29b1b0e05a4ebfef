/*
 * Posts a tag and an optional customer id as JSON to the /pet-tags endpoint of the base URL kept
 * in Settings. execute runs register on a background thread. It then posts the callback to the
 * main thread, reporting success when register returned null and passing the message otherwise.
 * register does not throw: a missing base URL, an I/O or runtime error, or a non-2xx answer each
 * becomes an error message.
 */
package com.velmeren.Syncronization.Specific.Customer.Pet;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Registers a pet tag for a customer with the server and reports the result on the main thread.
 */
public class RegisterPetTagTask {
    /** The Settings key of the API base URL, e.g. http://127.0.0.1:8080. */
    public static final String API_BASE_URL_KEY = "api_base_url";
    private static final String ENDPOINT = "/pet-tags";
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * serializeNulls sends "customerId": null explicitly when no customer is given. HTML escaping
     * is turned off, so characters such as < are sent unescaped.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public interface Callback {
        void onResult(RegisterPetTagTask task, boolean isSuccess, String errorMessage);
    }

    private static class Request {
        final String tag;
        final Integer customerId;

        Request(String tag, Integer customerId) {
            this.tag = tag;
            this.customerId = customerId;
        }
    }

    private static class ErrorResponse {
        String message;
    }

    private final String mTag;
    private final Integer mCustomerId;
    private final Callback mCallback;

    /**
     * The customer id is null when the tag is registered for no customer.
     */
    public RegisterPetTagTask(String tag, Integer customerId, Callback callback) {
        mTag = tag;
        mCustomerId = customerId;
        mCallback = callback;
    }

    public void execute() {
        ThreadsHelper.runOnBackground(() -> {
            String errorMessage = register();
            // The callback receives this task as its first argument, together with success when no
            // error message came back.
            ThreadsHelper.runOnUiThread(() -> mCallback.onResult(this, errorMessage == null, errorMessage));
        });
    }

    /**
     * Posts the tag; null on a 2xx answer, else the reason it failed.
     */
    private String register() {
        String baseUrl = Settings.getString(API_BASE_URL_KEY, null);
        if (TextUtils.isEmpty(baseUrl)) {
            return LocalizationManager.getString(R.string.api_base_url_not_set);
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl.replaceAll("/+$", "") + ENDPOINT).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            // setDoOutput must be set before getOutputStream. The body is written and its stream
            // closed before getResponseCode sends the request and reads the answer.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(GSON.toJson(new Request(mTag, mCustomerId)).getBytes(StandardCharsets.UTF_8));
            }

            int code = connection.getResponseCode();
            // Any 2xx status, such as 201, counts as success.
            if (code >= 200 && code < 300) {
                return null;
            }
            // For an error status, the body comes from getErrorStream, which can be null; read
            // turns null into an empty string.
            return serverMessage(code, read(connection.getErrorStream()));
        } catch (IOException | RuntimeException ex) {
            LogManager.log(ex, "Pet tag registration failed");
            // An exception with no message falls back to its toString. The returned message is
            // therefore never null, and the callback reports a failure.
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        } finally {
            if (connection != null) {
                // disconnect runs on every path out of the try, including the early success return
                // and a caught exception.
                connection.disconnect();
            }
        }
    }

    /**
     * The message of a JSON error answer, else its text, else the status code.
     */
    private static String serverMessage(int code, String body) {
        try {
            // Gson returns null for an empty body, which leads to the status-code text. A JSON
            // body without a message, such as {"error":"x"}, also falls through to it.
            ErrorResponse response = JsonParser.fromJson(body, ErrorResponse.class);
            if (response != null && !TextUtils.isEmpty(response.message)) {
                return response.message;
            }
        } catch (JsonParseException ex) {
            // A body that is not JSON, such as plain text, is returned as it stands.
            if (!TextUtils.isEmpty(body)) {
                return body;
            }
        }
        // A 500 with an empty body gives "HTTP 500".
        return "HTTP " + code;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // The try-with-resources closes the stream once it has been read to the end.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8, whatever charset the server declares.
            return bytes.toString("UTF-8");
        }
    }
}
