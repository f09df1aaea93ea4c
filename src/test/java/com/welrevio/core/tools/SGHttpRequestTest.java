/*
 * Checks how SGHttpRequest.Builder forms the url, the request body and its content type. It also
 * checks how a built request turns a response body into a String, a byte array or a Map chosen
 * with respone. Runs as a plain JUnit test without Robolectric.
 */
package com.welrevio.core.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;

/** The url, body and response modes an SGHttpRequest is built with. */
public class SGHttpRequestTest {

    /**
     * Builds the request, writes its body into an okio Buffer, and returns the content type, a
     * space, then the body as UTF-8 text.
     */
    private static String sent(SGHttpRequest.Builder<String> builder) throws IOException {
        RequestBody body = builder.build().getRequestBody();
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return body.contentType() + " " + buffer.readUtf8();
    }

    @Test
    public void urlAndBody() throws IOException {
        SGHttpRequest.Builder<String> builder = new SGHttpRequest.Builder<String>().url("http://h/p");
        assertEquals("http://h/p", builder.build().getUrl());
        // addParam appends a query where a space becomes + and & becomes %26, so "a b&c" becomes
        // "a+b%26c". The builder is reused, so later builds keep this parameter.
        assertEquals("http://h/p?q=a+b%26c", builder.addParam("q", "a b&c").build().getUrl());

        // With no body set, the request carries an empty form body. A string body is sent as JSON
        // with a utf-8 charset.
        assertEquals("application/x-www-form-urlencoded ", sent(builder));
        assertEquals("application/json; charset=utf-8 {\"a\":1}", sent(builder.body("{\"a\":1}")));
        // body(key, value) after another kind starts a fresh form; a repeated key keeps its last value
        assertEquals("application/x-www-form-urlencoded k=2&m=x%20y", sent(builder.body("k", "1").body("k", "2").body("m", "x y")));
    }

    @Test
    public void responseModes() throws IOException {
        // The default response type is String; byte[].class returns the raw bytes, and Map.class
        // parses the JSON body.
        String text = new SGHttpRequest.Builder<String>().build().getRespone(ResponseBody.create(null, "hi"));
        assertEquals("hi", text);
        byte[] bytes = new SGHttpRequest.Builder<byte[]>().respone(byte[].class).build().getRespone(ResponseBody.create(null, new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2}, bytes);
        Map<?, ?> map = new SGHttpRequest.Builder<Map<?, ?>>().respone(Map.class).build().getRespone(ResponseBody.create(null, "{\"state\":\"ok\"}"));
        assertEquals("ok", map.get("state"));
    }
}
