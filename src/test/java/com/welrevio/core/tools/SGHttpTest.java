/*
 * Runs SGHttp's get_promise and post_promise against throwaway servers on the loopback address and
 * checks each promise's outcome. Only status 200 resolves, with the body; other statuses reject
 * with the code and reason phrase. A 500 whose reason is JSON supplies its own code and message. A
 * timeout rejects with 408 and a refused connection with 400. One test also shows the client
 * releasing a non-200 body it has not read.
 */
package com.welrevio.core.tools;

import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** How SGHttp turns HTTP answers and I/O failures into promise results. */
@RunWith(RobolectricTestRunner.class)
public class SGHttpTest {

    /** A one-shot server on this machine that answers the raw response (null: never answers); returns its url. */
    private static String serve(String response) throws Exception {
        // Port 0 lets the system choose a free port, the backlog is 1, and only loopback is bound.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Try-with-resources closes both sockets once a single exchange ends, so each url
            // serves exactly one request.
            try (ServerSocket s = server; Socket client = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                // Reads header lines up to the blank line that ends the head. A request body, such
                // as the post's "{}", is left unread.
                while (!in.readLine().isEmpty()) {
                    // the request head is read and dropped
                }
                if (response == null) {
                    // With no response given, the thread sleeps 3 seconds without answering,
                    // longer than the 500 ms timeout get uses, so the client gives up first.
                    Thread.sleep(3000);
                } else {
                    client.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
                // the test sees the client's side
            }
        });
        // A daemon thread, so a thread still blocked in accept or sleep cannot keep the JVM
        // running.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/p";
    }

    /**
     * A head-only response with Content-Length 0 that closes the connection after answering.
     */
    private static String status(String line) {
        return "HTTP/1.1 " + line + "\r\nConnection: close\r\nContent-Length: 0\r\n\r\n";
    }

    private static String outcome(SGPromise<String> promise) {
        AtomicReference<String> out = new AtomicReference<>();
        // Formats a rejection as err, code and message, and a success as ok and value, waiting up
        // to 5 seconds.
        promise.whenComplete((v, e) -> out.set(e != null ? "err:" + e.code + ":" + e.getMessage() : "ok:" + v));
        waitFor(() -> out.get() != null, 5000);
        return out.get();
    }

    private static SGPromise<String> get(String url) {
        return SGHttp.get_promise(new SGHttpRequest.Builder<String>().url(url).timeout(500).build());
    }

    @Test
    public void onlyStatus200Succeeds() throws Exception {
        assertEquals("ok:hi", outcome(get(serve("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: 2\r\n\r\nhi"))));
        // 201 is still a failure: the code is the status and the message is the reason phrase
        // "Created".
        assertEquals("err:201:Created", outcome(SGHttp.post_promise(new SGHttpRequest.Builder<String>().url(serve(status("201 Created"))).body("{}").build())));
        // a 500 may carry {code, message} as its status text
        assertEquals("err:7:bad sku", outcome(get(serve(status("500 {\"code\":7,\"message\":\"bad sku\"}")))));
        assertEquals("err:500:Internal Server Error", outcome(get(serve(status("500 Internal Server Error")))));
    }

    @Test
    public void anAnswerOtherThan200IsClosed() throws Exception {
        // the server can write a body larger than the socket buffers only once the client reads or closes it
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CountDownLatch written = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            // 64 << 20 is 67,108,864 bytes, written in 65,536-byte chunks for 1,024 writes. These
            // block once the socket buffers fill unless the client reads or closes. The finally
            // counts the latch down whether the writes finish or fail on a closed connection.
            int size = 64 << 20;
            try (ServerSocket s = server; Socket client = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                while (!in.readLine().isEmpty()) {
                    // the request head is read and dropped
                }
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 404 Not Found\r\nContent-Length: " + size + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                byte[] chunk = new byte[1 << 16];
                for (int sent = 0; sent < size; sent += chunk.length) {
                    out.write(chunk);
                }
            } catch (Exception ignored) {
                // a closed connection ends the write too
            } finally {
                written.countDown();
            }
        });
        thread.setDaemon(true);
        thread.start();
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/p";
        // A 30-second timeout keeps the client's own timeout from being what ends the connection
        // within the latch wait.
        assertEquals("err:404:Not Found", outcome(SGHttp.get_promise(new SGHttpRequest.Builder<String>().url(url).timeout(30000).build())));
        // If the client kept the response open without reading, the writes would stay blocked and
        // the latch would not reach zero within 10 seconds.
        assertTrue(written.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void timeoutIs408AndOtherFailures400() throws Exception {
        assertEquals("err:408:timeout", outcome(get(serve(null))));
        // Binding and then closing a socket yields a port with nothing listening. The refused
        // connection rejects with 400 and whatever message the failure carries.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertTrue(outcome(get("http://127.0.0.1:" + closed.getLocalPort() + "/p")).startsWith("err:400:"));
    }
}
