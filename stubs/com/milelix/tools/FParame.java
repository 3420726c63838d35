package com.milelix.tools;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Milelix SDK's tools (not served by any registry here): the login's data, the
 * MD5 that signs a login, and a plain HTTP GET.
 */
public class FParame {
    /** The current login: "user_id" and "sid"; empty before a login. */
    public static final Map<String, String> _LoginData = new HashMap<String, String>();

    /** The lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String getMD5Str(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GETs the URL, with the given request headers if any, and returns the body. */
    public static String get_url_contents(String url, Map<String, String> headers) throws IOException {
        Log.i("Milelix", "GET " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Closes the SDK's loading indicator; none is shown by this stand-in. */
    public static void CloseLoading() {
    }
}
