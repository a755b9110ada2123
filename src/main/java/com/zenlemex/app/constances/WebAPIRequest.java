/*
 * Performs one HTTP exchange and parses the reply as a JSON object, blocking the calling thread
 * until the whole reply has been read. The parameters are encoded once, then either appended to
 * the URL or written as the body, depending on the method. Any network, HTTP or parse failure
 * reaches the caller as an exception.
 */
package com.zenlemex.app.constances;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class WebAPIRequest {

    /**
     * Sends the params form-encoded, as the body of a POST or the query of a GET, and returns the
     * answer parsed as JSON. The system property zenlemex.server (for example
     * http://127.0.0.1:8080), when set, takes the place of the URL's scheme, host and port.
     */
    public static JSONObject makeJsonObjHttpRequest(String url, String method, List<NameValuePair> params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (NameValuePair param : params) {
            // The separator goes only between pairs, so names a and b with values 1 and "x y" give
            // a=1&b=x+y.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }

        String server = System.getProperty("zenlemex.server");
        if (server != null) {
            url = server + new URL(url).getFile();
        }
        if (method.equals("GET") && query.length() > 0) {
            // Joins with & when the URL already has a query; empty params add nothing.
            url += (url.contains("?") ? "&" : "?") + query;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Only POST writes a body; any other method sends none.
        if (method.equals("POST")) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = connection.getOutputStream();
            os.write(query.toString().getBytes("UTF-8"));
            os.close();
        }

        // For a status of 400 or above getInputStream throws IOException, so error replies reach
        // the caller as exceptions rather than as JSON.
        InputStream is = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        is.close();
        connection.disconnect();
        // A reply that is not a JSON object, an empty body included, makes JSONObject throw
        // JSONException.
        return new JSONObject(body.toString("UTF-8"));
    }
}
