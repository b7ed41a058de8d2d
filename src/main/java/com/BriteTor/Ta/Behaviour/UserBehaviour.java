package com.BriteTor.Ta.Behaviour;

import com.BriteTor.Ta.TConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The portal/API calls (JSON over HTTP at TConfig's API address); call them on a worker thread. */
public class UserBehaviour {
    public static final class Environment {
        public boolean enableOTP;
        public String version;
    }

    public static void loadMeetingTemplate() throws IOException, JSONException {
        request("GET", "/meeting/template", null, null);
    }

    public static Environment loadEnvironment() throws IOException, JSONException {
        JSONObject answer = request("GET", "/environment", null, null);
        Environment environment = new Environment();
        environment.enableOTP = answer.optBoolean("enableOTP");
        environment.version = answer.optString("version");
        return environment;
    }

    /** Sends the request and returns the JSON answer; any status but 200 throws with the server's "error" text. */
    public static JSONObject request(String method, String path, JSONObject body, String authorization) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(TConfig.getInstance().getApiServerUrl() + path).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            if (authorization != null) connection.setRequestProperty("Authorization", authorization);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (code != HttpURLConnection.HTTP_OK) {
                String message = "HTTP " + code;
                try {
                    message = new JSONObject(text).optString("error", message);
                } catch (JSONException e) {
                    // not JSON: keep the status
                }
                throw new IOException(message);
            }
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream stream = in) {
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
