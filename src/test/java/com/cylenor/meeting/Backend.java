/*
 * Talks to the tests' backend over HTTP. call sends one request with an optional JSON body and
 * parses the JSON reply, and post and the readers build on it. register chains three steps: a code
 * request, a read of that code, and the account creation. Any exception inside call, whether
 * network or parsing, becomes an AssertionError naming the path, so a test fails right at the
 * call.
 */
package com.cylenor.meeting;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * The backend stand-in as the tests see it: accounts made through its API, and its stub paths.
 */
public final class Backend {
    /**
     * Every path is appended to this base, API paths and stub/ paths alike.
     */
    static final String BASE = "http://meeting.example:8080/tvm/";
    private static final Random random = new Random();

    private Backend() {
    }

    static JSONObject call(String method, String path, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads until read reports end of stream, collecting the whole reply before
                // decoding it as UTF-8 JSON.
                for (int n; (n = in.read(buf)) > 0; ) {
                    data.write(buf, 0, n);
                }
                return new JSONObject(data.toString("UTF-8"));
            }
        } catch (Exception e) {
            throw new AssertionError("backend " + path + ": " + e, e);
        }
    }

    static JSONObject post(String path, String json) {
        try {
            return call("POST", path, new JSONObject(json));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A mobile number nobody has registered. */
    static String newPhone() {
        // Three fixed digits plus eight zero-padded random ones give an 11-digit number; nextInt
        // returning 42 gives 13900000042.
        return "139" + String.format("%08d", random.nextInt(100000000));
    }

    /** The last SMS code sent to phone. */
    static String vcode(String phone) {
        return call("GET", "stub/vcode?username=" + phone, null).optString("vcode");
    }

    /** phone's account as the backend keeps it. */
    static JSONObject user(String phone) {
        return call("GET", "stub/user?username=" + phone, null);
    }

    /** A new account with the password "secret1"; its data: user, token. */
    static JSONObject register(String phone, String name) {
        // The code has to be requested for the register event before vcode can read it back for
        // the add call.
        post("tvmuser/vcode", "{\"username\":\"" + phone + "\",\"eventName\":\"register\"}");
        JSONObject reply = post("tvmuser/add", "{\"username\":\"" + phone + "\",\"password\":\"secret1\",\"vcode\":\""
                + vcode(phone) + "\",\"name\":\"" + name + "\"}");
        return reply.optJSONObject("data");
    }
}
