/*
 * Sends one blocking HTTP request to the catalog server and reports the outcome through
 * ApiCallback. request builds the URL from ApiConfig.baseUrl and writes the body for a POST. It
 * reads the reply through read, then calls onSuccess or onFailure on the calling thread.
 */
package com.norvozo.claptofindmobilephone.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the catalog server on the calling thread.
 */
public class ApiClient {

    public interface ApiCallback {
        void onSuccess(int code, String body);

        void onFailure(int code, String body);
    }

    /**
     * Requests ApiConfig.baseUrl + path; params are the body of a POST or the query of a GET. A
     * 2xx answer goes to onSuccess, anything else (code -1 when no answer came) to onFailure.
     */
    public static void request(String params, String path, boolean post, ApiCallback callback) {
        int code = -1;
        String body;
        try {
            String url = ApiConfig.baseUrl + path;
            // A GET with path "apps" and params "a=1" requests baseUrl + "apps?a=1". Empty params
            // add no "?".
            if (!post && params.length() > 0) {
                url += "?" + params;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(params.getBytes("UTF-8"));
                out.close();
            }
            code = connection.getResponseCode();
            // A status of 400 or above carries its body in the error stream.
            body = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            // The exception text becomes the body. The code stays -1 if no status was read.
            body = e.toString();
        }
        if (code >= 200 && code < 300) {
            callback.onSuccess(code, body);
        } else {
            callback.onFailure(code, body);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies 4096-byte chunks until read signals the end of the stream, then decodes
        // everything as UTF-8 at once, so characters split across chunks still decode whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
