/*
 * Describes one HTTP call for SGHttp: URL and query parameters, headers, timeout, an optional body
 * of one kind, and how to decode the response into R. Instances come only from Builder, whose
 * setters write straight into a single request object; build() returns that same object, so
 * builder calls made after build() still change it. SGHttp reads getUrl, getHeadersSet, getTimeout
 * and getRequestBody when sending, and getRespone once a 200 response arrives.
 */
package com.welrevio.core.tools;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SGHttpRequest<R> {


    /**
     * Holds a String, a HashMap<String, String> or a byte[], matching bodyType; the builder always
     * sets the two together, and getRequestBody casts according to bodyType.
     */
    private Object body;
    /**
     * Milliseconds, passed to OkHttp's callTimeout; OkHttp treats 0 as no timeout.
     */
    private int timeout = 20 * 1000;
    private BodyEnum bodyType = BodyEnum.None;
    enum BodyEnum { None, JSON, Form, Bytes }

    private ResponeEnum responeEnum = ResponeEnum.Text;
    /**
     * Read only when responeEnum is JSON; respone(Type) sets it together with that mode.
     */
    private Type responeType = null;
    enum ResponeEnum { Text, Bytes, JSON, }
    private String url = "";
    private Map<String, String> params = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();

    private SGHttpRequest(){}

    // get 属性
    public String getUrl() {
        // The query string is rebuilt on every call from the current params.
        return mergeReqeustUrl(this.url,this.params);
    }
    public Set<Map.Entry<String, String>> getHeadersSet() {
        return headers.entrySet();
    }
    public int getTimeout() {
        return this.timeout;
    }

    // 私有
    private String mergeReqeustUrl(String url, Map<String, String> params) {
        String requestUrl = url;
        // 获取 拼 url
        if (params != null && params.size() > 0) {
            List<String> list = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // URLEncoder.encode without a charset uses the platform default and turns a space
                // into +, so url "/list" with params {q: "a b"} gives "/list?q=a+b". Pairs follow
                // HashMap order, which isn't fixed, and null keys or values become empty strings.
                list.add(URLEncoder.encode(entry.getKey() != null ? entry.getKey() : "") + "=" + URLEncoder.encode(entry.getValue() != null ? entry.getValue() : ""));
            }

            // The ? is added only when at least one param exists; otherwise the URL comes back
            // unchanged.
            requestUrl = url + "?" + String.join("&", list);
        }
        return requestUrl;
    }
    public RequestBody getRequestBody() {
        RequestBody requestBody;
        switch (bodyType) {
            case JSON: {
                String post = (String)body;
                // The JSON string is sent as given, without validation.
                requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), post);
                break;
            }
            case Form: {
                Map<String, String> entry = (Map<String, String>)body;
                FormBody.Builder builder = new FormBody.Builder();

                for (Map.Entry<String, String> p : entry.entrySet()) {
                    // Builds an application/x-www-form-urlencoded body; null names or values
                    // become empty strings, as in the query string.
                    builder.add(p.getKey()!=null?p.getKey():"", p.getValue()!=null?p.getValue():"");
                }
                requestBody = builder.build();
                break;
            }
            case Bytes: {
                byte[] data = (byte[])body;
                requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), data);
                break;
            }
            case None: {
                // OkHttp rejects a null body for POST and PUT, so an empty form body stands in
                // when none was set.
                requestBody = new FormBody.Builder().build();
                break;
            }
            default:
                // Not reached while each of the four BodyEnum values has its own case.
                requestBody = null;
        }
        return requestBody;
    }

    /**
     * The method's own type parameter R hides the class's R, so the casts below are unchecked and
     * a mismatched type shows up only where the caller uses the value. A null body yields null.
     */
    public <R>R getRespone(ResponseBody body) throws IOException {
        if (body == null) {
            return null;
        }

        // R 枚举
        switch (responeEnum) {
            case Text: {
                // string() and bytes() read the whole body into memory and close it.
                return (R)body.string();
            }
            case Bytes: {
                return (R)body.bytes();
            }
            case JSON: {
                // Gson decodes into responeType, which may also be a parameterized Type such as a
                // list of some class.
                return (R) SGTools.deserializeJson(body.string(), responeType);
            }
            default:
                return null;
        }
    }

    public static class Builder<R> {
        /**
         * One request per builder, changed in place by every setter below.
         */
        private final SGHttpRequest<R> request = new SGHttpRequest<R>();

        public Builder<R> url(String url) {
            this.request.url = url;
            return this;
        }
        public Builder<R> addParam(String key, String value) {
            this.request.params.put(key, value);
            return this;
        }
        public Builder<R> removeParam(String key) {
            this.request.params.remove(key);
            return this;
        }
        public Builder<R> addParams(Map<String, String> param) {
            this.request.params.putAll(param);
            return this;
        }

        public Builder<R> addHeader(String key, String value) {
            this.request.headers.put(key, value);
            return this;
        }
        public Builder<R> removeHeader(String key) {
            this.request.headers.remove(key);
            return this;
        }
        public Builder<R> addHeaders(Map<String, String> headers) {
            this.request.headers.putAll(headers);
            return this;
        }
        public Builder<R> timeout(int timeout) {
            this.request.timeout = timeout;
            return this;
        }
        // body
        public Builder<R> body(String json) {
            this.request.bodyType = BodyEnum.JSON;
            this.request.body = json;
            return this;
        }
        /**
         * The map is copied, so body(key, value) calls that follow add to the copy and leave the
         * caller's map as it is.
         */
        public Builder<R> body(Map<String, String> post) {
            this.request.bodyType = BodyEnum.Form;
            this.request.body = new HashMap<>(post);
            return this;
        }
        public Builder<R> body(String key, String value) {
            // The first key/value call after a JSON or bytes body switches to a fresh form map and
            // drops that body; later calls add to the same map, and a repeated key overwrites.
            if(this.request.bodyType != BodyEnum.Form) {
                this.request.bodyType = BodyEnum.Form;
                this.request.body = new HashMap<String, String>();
            }
            // The cast holds because body(Map) and the branch above both store a HashMap.
            HashMap<String, String> m = (HashMap)this.request.body;
            m.put(key, value);
            return this;
        }

        public Builder<R> body(byte[] data) {
            this.request.bodyType = BodyEnum.Bytes;
            this.request.body = data;
            return this;
        }
        // respone
        public  Builder<R> responeText() {
            this.request.responeEnum = ResponeEnum.Text;
            return this;
        }
        public Builder<R> responeBytes() {
            this.request.responeEnum = ResponeEnum.Bytes;
            return this;
        }
        public Builder<R> respone(Type type) {
            // Compares by identity: String.class picks text, byte[].class picks bytes, and any
            // other Type, e.g. a data class, picks JSON decoding with that Type.
            if(type == String.class) {
                this.responeText();
            }
            else if(type == byte[].class) {
                this.responeBytes();
            }
            else {
                this.request.responeEnum = ResponeEnum.JSON;
                this.request.responeType = type;
            }
            return this;
        }

        // build
        public SGHttpRequest<R> build() {
            // Returns the builder's own instance, not a copy.
            return this.request;
        }
    }
}
