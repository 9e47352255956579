/*
 * Checks Post.makeHttpRequest against a JDK HttpServer on a free loopback port. An echo handler
 * returns the method and raw body, so the test sees exactly how the parameters were form-encoded.
 * A path with no handler gets a 404.
 */
package service;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import org.junit.Test;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

public class PostTest {

    @Test
    public void postsTheFormAndReturnsTheReplyOrFailsOnAnErrorStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/promo", exchange -> {
            byte[] reply = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        List<NameValuePair> params = Arrays.asList(new BasicNameValuePair("app", "com.garnobex.photolabarteffect"),
                new BasicNameValuePair("name", "a b&c"));
        try {
            // Form encoding turns the space in "a b&c" into + and the & into %26.
            assertEquals("POST app=com.garnobex.photolabarteffect&name=a+b%26c", new Post().makeHttpRequest(url + "/promo", "POST", params));
            new Post().makeHttpRequest(url + "/missing", "POST", params);
            // Reached only if the 404 request returns. The catch below does not take this
            // AssertionError, and finally stops the server in every case.
            throw new AssertionError("a 404 reply gave a body");
        } catch (FileNotFoundException expected) {
        } finally {
            server.stop(0);
        }
    }
}
