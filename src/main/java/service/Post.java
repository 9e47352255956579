/*
 * One call opens one HttpURLConnection, encodes the pairs as a form, writes them as the body for
 * POST or appends them to the url otherwise, reads the whole reply as UTF-8 text and disconnects.
 */
package service;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Sends form parameters to a url (POST in the body, GET in the query) and returns the reply. */
public class Post {

    public String makeHttpRequest(String url, String method, List<NameValuePair> params) throws IOException {
        // Names and values are form-escaped, so the pair (q, a b) becomes q=a+b.
        String form = URLEncodedUtils.format(params, "UTF-8");
        // Any method other than POST, including GET, carries the form in the query, and an empty
        // list still appends a bare "?".
        boolean post = "POST".equals(method);
        HttpURLConnection connection = (HttpURLConnection) new URL(post ? url : url + "?" + form).openConnection();
        connection.setRequestMethod(method);
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        // getInputStream throws IOException for error statuses, so a 4xx or 5xx reply reaches the
        // caller as an exception rather than as a body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, and the > 0 test stops the loop there.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            // Runs after the reply is read and also when writing or reading throws.
            connection.disconnect();
        }
    }
}
