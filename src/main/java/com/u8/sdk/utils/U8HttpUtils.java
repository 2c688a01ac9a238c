/*
 * Sends GET or POST requests built from a parameter map and reads the whole reply as UTF-8 text.
 * Both public methods form-encode the map with encode and pass the result to request. request
 * opens the connection, writes a body only for POST, and disconnects in every case.
 */
package com.u8.sdk.utils;

import com.u8.sdk.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form-encoded requests to the game's servers. Each returns the response's body, or an empty
 * string when the request failed.
 */
public class U8HttpUtils {

    /**
     * Fifteen seconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;

    public static String httpGet(String url, Map<String, String> params) {
        String query = encode(params);
        // Example: the url a?x=1 with {k: v} becomes a?x=1&k=v; without a question mark the url
        // becomes a?k=v; an empty map leaves the url unchanged.
        return request("GET", query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query, null);
    }

    public static String httpPost(String url, Map<String, String> params) {
        return request("POST", url, encode(params));
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // A null value is sent as an empty one, for example k=, while a null key makes
                // URLEncoder throw.
                String value = entry.getValue() == null ? "" : entry.getValue();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (Exception e) {
            // After a failure the pairs already encoded are kept and the remaining pairs are
            // dropped.
            Log.e("U8HttpUtils", "encode failed: " + e);
        }
        return sb.toString();
    }

    private static String request(String method, String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // getInputStream throws for error statuses such as 404, so those replies also come
            // back as an empty string.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            in.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            Log.e("U8HttpUtils", method + " " + url + " failed: " + e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
