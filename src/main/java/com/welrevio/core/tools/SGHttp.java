/*
 * Sends GET, POST and PUT requests through OkHttp and returns an SGPromise that the response
 * settles. Each static method copies the SGHttpRequest's URL (with query parameters already
 * merged), its headers and, for POST and PUT, its body into an OkHttp request. It then builds a
 * fresh client whose call timeout is the request's timeout in milliseconds, and enqueues the call.
 * SGCallBack runs on OkHttp's callback thread and turns the outcome into a value or an
 * SGException, and the promise then dispatches the caller's handlers.
 */
package com.welrevio.core.tools;

import com.welrevio.core.SGException;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SGHttp {
    private static final String TAG = "SGHttp";

    // get
    public static <R> SGPromise<R> get_promise(SGHttpRequest<R> request) {
        Request.Builder sBuilder = new Request.Builder();
        sBuilder = sBuilder.url(request.getUrl());

        // A null header name or value is sent as an empty string rather than dropped.
        for ( Map.Entry<String, String> entry : request.getHeadersSet()) {
            sBuilder = sBuilder.addHeader(entry.getKey()!=null?entry.getKey():"",entry.getValue()!= null?entry.getValue():"");
        }

        // Each request gets a new client, so no connection pool is shared between calls.
        // callTimeout spans the whole call through reading the body, so the default 20000 gives 20
        // seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(request.getTimeout(), TimeUnit.MILLISECONDS)
                .build();

        // The promise is returned still pending; handlers attached afterwards either wait for
        // settlement or run on registration if the call already finished.
        SGPromise<R> promise = new SGPromise<R>();
        client.newCall(sBuilder.build()).enqueue(new SGCallBack<R>(promise, request));
        return promise;
    }
    // post
    public static <R> SGPromise<R> post_promise(SGHttpRequest<R> request) {
        Request.Builder sBuilder = new Request.Builder();
        sBuilder = sBuilder.url(request.getUrl());

        // getRequestBody gives an empty form body when none was set, so POST and PUT always carry
        // a body.
        sBuilder = sBuilder.post(request.getRequestBody());

        for ( Map.Entry<String, String> entry : request.getHeadersSet()) {
            sBuilder = sBuilder.addHeader(entry.getKey()!=null?entry.getKey():"",entry.getValue()!= null?entry.getValue():"");
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(request.getTimeout(), TimeUnit.MILLISECONDS)
                .build();

        SGPromise<R> promise = new SGPromise<R>();
        client.newCall(sBuilder.build()).enqueue(new SGCallBack<R>(promise, request));
        return promise;
    }
    // put
    public static <R> SGPromise<R> put_promise(SGHttpRequest<R> request) {
        Request.Builder sBuilder = new Request.Builder();
        sBuilder = sBuilder.url(request.getUrl());

        sBuilder = sBuilder.put(request.getRequestBody());

        for ( Map.Entry<String, String> entry : request.getHeadersSet()) {
            sBuilder = sBuilder.addHeader(entry.getKey()!=null?entry.getKey():"",entry.getValue()!= null?entry.getValue():"");
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(request.getTimeout(), TimeUnit.MILLISECONDS)
                .build();

        SGPromise<R> promise = new SGPromise<R>();
        client.newCall(sBuilder.build()).enqueue(new SGCallBack<R>(promise, request));
        return promise;
    }

    /**
     * Bridges OkHttp's asynchronous callback to one promise, keeping the request so onResponse can
     * decode the body in the format the request was built for.
     */
    private static class SGCallBack<R> implements Callback {

        private final SGPromise<R> promise;
        private final SGHttpRequest<R> request;

        SGCallBack(SGPromise<R> promise,SGHttpRequest<R> request) {
            this.promise = promise;
            this.request = request;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // A timeout (a socket timeout, or the request's own call timeout, which OkHttp reports
            // as an InterruptedIOException) becomes code "408" and every other I/O failure becomes
            // "400", both carrying the exception message.
            SGLog.error(TAG,"onFailure");
            e.printStackTrace();
            if (e instanceof InterruptedIOException) {
                promise.rejectException(new SGException("408",e.getMessage()));
            } else {
                promise.rejectException(new SGException("400",e.getMessage()));
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Only status 200 counts as success; any other code, 201 and 204 included, rejects
            // with the status code as a string, e.g. 404 gives SGException("404", reason phrase).
            if (response.code() == 200) {
                try {
                    // Decoding errors, such as Gson failing on malformed JSON, reject the promise
                    // with the throwable wrapped instead of escaping into OkHttp.
                    R r = request.getRespone(response.body());
                    promise.resoleValue(r);
                } catch (Throwable e) {
                    SGLog.error(TAG,"onResponse catch:");
                    e.printStackTrace();
                    promise.rejectException(new SGException(e));
                }
            }else if (response.code() == 500) {
                try {
                    // For 500 the reason phrase, not the body, is parsed as a JSON SGHttpError; a
                    // parse error, or a null result whose field access then throws, falls back to
                    // the plain status code and message.
                    SGHttpError error = SGTools.deserializeJson(response.message(), SGHttpError.class);
                    promise.rejectException(new SGException(error.code, error.message));
                }catch (Throwable e) {
                    promise.rejectException(new SGException(response.code() + "", response.message()));
                }
            } else {
                promise.rejectException(new SGException(response.code() + "", response.message()));
            }
            // Closing runs on every path, after the 200 branch has already read the body.
            response.close();
        }
    }

    /**
     * Gson fills these fields from the JSON keys code and message.
     */
    static class SGHttpError {
        public int code;
        public String message;
    }
}
