package com.welrevio.googlepayadapter;

import static com.welrevio.googlepayadapter.PayCalls.buy;
import static com.welrevio.googlepayadapter.PayCalls.orderId;
import static com.welrevio.googlepayadapter.PayCalls.pending;
import static com.welrevio.googlepayadapter.PayCalls.validateOutcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welrevio.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** Server validation rules of the pay flow, with a server at server_url whose validate answers each test scripts. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    private final Queue<String> answers = new ConcurrentLinkedQueue<>();
    private final AtomicInteger validations = new AtomicInteger();
    private final AtomicInteger orders = new AtomicInteger();
    private HttpServer server;

    @Before
    public void startSdk() throws Throwable {
        TestSupport.initSdk();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        // The counter gives each created order a distinct id, which pending needs in order to tell
        // orders apart.
        server.createContext("/open/create_order", ex -> reply(ex, "200 {\"order_id\":\"o" + orders.incrementAndGet() + "\",\"expire_at\":9}"));
        server.createContext("/open/purchase_order", ex -> {
            validations.incrementAndGet();
            // poll returns null once the queue is empty, so each test scripts at least as many
            // answers as the attempts it expects.
            reply(ex, answers.poll());
        });
        server.start();
        BillingClient.addProduct("gems.100", BillingClient.ProductType.INAPP, "100 Gems", "A pack of 100 gems", 990000, "USD");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** answer: "STATUS BODY". */
    private static void reply(HttpExchange ex, String answer) throws IOException {
        // Characters 0 to 2 are the status and everything after index 3 is the body. "400 " gives
        // status 400 with an empty body, sent with length -1, which HttpExchange treats as no
        // body.
        byte[] body = answer.substring(4).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Pays gems.100 while validation is answered as given; returns how validation ended. */
    private String payWithValidation(String tag, String... validateAnswers) throws Throwable {
        answers.clear();
        answers.addAll(Arrays.asList(validateAnswers));
        // Resetting the count makes each assertion on validations cover only this payment.
        validations.set(0);
        BillingClient.payNextPurchase();
        buy(tag, "gems.100");
        return validateOutcome(tag);
    }

    @Test
    public void validateStateDecidesWhetherTheRecordStays() throws Throwable {
        // A "failed" state ends the order, so its record is removed, while "pending" keeps the
        // record for a later check.
        assertEquals("10001:validate state: failed", payWithValidation("failed", "200 {\"state\":\"failed\"}"));
        assertFalse(pending(orderId("failed")));
        assertEquals("10011:validate state: pending", payWithValidation("pending", "200 {\"state\":\"pending\"}"));
        assertTrue(pending(orderId("pending")));
    }

    @Test
    public void aTimeoutOrBadRequestIsRetriedOnce() throws Throwable {
        assertEquals("ok", payWithValidation("bad", "400 ", "200 {\"state\":\"ok\"}"));
        assertEquals(2, validations.get());
        // Two 400s in a row use up the single retry, so only two requests are made and the third
        // scripted answer is never used.
        assertEquals("400:Bad Request", payWithValidation("bad2", "400 ", "400 ", "200 {\"state\":\"ok\"}"));
        assertEquals(2, validations.get());
        // OkHttp itself repeats a 408 once; the SDK's own retry then gets the answer after that
        assertEquals("ok", payWithValidation("late", "408 ", "408 ", "200 {\"state\":\"ok\"}"));
        assertEquals(3, validations.get());
        assertEquals("500:Internal Server Error", payWithValidation("down", "500 "));
        // A 500 is not retried: one request is made, and its status text becomes the errMsg.
        assertEquals(1, validations.get());
    }
}
