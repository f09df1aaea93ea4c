/*
 * Runs the Google pay flow end to end. Before each test the SDK starts, a PlatformServer listens
 * on port 18080 and the BillingClient is stocked with gems.100. One test splits product ids into
 * those the store has and those it lacks. One walks buyProduct through cancel, payment,
 * consumption, validation and statistics. One stops the server mid-flow so that
 * checkVerifingOrders must finish validation later. PayCalls helpers read closure arguments by a
 * per-call tag.
 */
package com.welrevio.googlepayadapter;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.waitFor;
import static com.welrevio.googlepayadapter.PayCalls.arg;
import static com.welrevio.googlepayadapter.PayCalls.args;
import static com.welrevio.googlepayadapter.PayCalls.buy;
import static com.welrevio.googlepayadapter.PayCalls.keys;
import static com.welrevio.googlepayadapter.PayCalls.orderId;
import static com.welrevio.googlepayadapter.PayCalls.pending;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welrevio.TestSupport;
import com.welrevio.core.classs.IAP;
import com.welrevio.core.classs.Statist;
import com.welrevio.core.executor.SGPayExecutor;
import com.welrevio.core.executor.SGStatisticsExecutor;
import com.welrevio.stubs.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Unity's updateProducts, buyProduct and checkVerifingOrders against the store and the order server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayFlowTest {
    private final PlatformServer server = new PlatformServer();

    @Before
    public void startSdk() throws Throwable {
        TestSupport.initSdk();
        server.start(18080);
        // The 990000 at USD appears below as price 0.99 with formatPrice "$0.99", and as amount 99
        // in the GameAnalytics business event.
        BillingClient.addProduct("gems.100", BillingClient.ProductType.INAPP, "100 Gems", "A pack of 100 gems", 990000, "USD");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void updateProductsSplitsConfiguredIdsByTheStore() throws Throwable {
        call("updateProducts", "[{\"channel\":\"google\"" + keys("u", "onUpdateProductsSuccess", "onUpdateProductsFail") + "}]");
        JsonArray result = args("u", "onUpdateProductsSuccess");
        // The success closure gets two arguments: the products the store knows, here only
        // gems.100, and the ids it does not know, here gold.10000.
        assertEquals(1, result.get(0).getAsJsonArray().size());
        JsonObject gems = result.get(0).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("gems.100", gems.get("productId").getAsString());
        assertEquals(0.99, gems.get("price").getAsDouble(), 1e-9);
        assertEquals("USD", gems.get("currencyCode").getAsString());
        assertEquals("$0.99", gems.get("formatPrice").getAsString());
        assertEquals("[\"gold.10000\"]", result.get(1).toString());

        call("updateProducts", "[{\"channel\":\"nope\"" + keys("n", "onUpdateProductsSuccess", "onUpdateProductsFail") + "}]");
        assertEquals("not support channel:nope", arg("n", "onUpdateProductsFail", 0).get("errMsg").getAsString());
    }

    @Test
    public void buyProductCreatesPaysConsumesAndValidates() throws Throwable {
        List<Statist.IAPEventType> stats = new CopyOnWriteArrayList<>();
        SGStatisticsExecutor.registerListener(new SGStatisticsExecutor.Listener() {
            @Override
            public void onEvent_iap(Statist.EventIap iap) {
                stats.add(iap.iapState);
            }
        });
        // The order is created on the server before payment, so a cancelled purchase still leaves
        // it there, but it must leave no pending record on disk.
        buy("cancel", "gems.100");
        assertTrue(server.orders.containsKey(orderId("cancel")));
        assertEquals("user cancel", arg("cancel", "onOrderPayFail", 1).get("errMsg").getAsString());
        assertFalse(pending(orderId("cancel")));

        // Arms the store so the next purchase is paid instead of cancelled.
        BillingClient.payNextPurchase();
        buy("paid", "gems.100");
        String token = arg("paid", "onOrderPaySuccess", 0).get("token").getAsString();
        String order = arg("paid", "onOrderValidateSuccess", 0).get("orderId").getAsString();
        // The server's record of the order must carry the token that pay success reported, which
        // ties the payment to the validated order.
        assertEquals(token, server.orders.get(order).get("purchase_token"));
        assertTrue(waitFor(() -> BillingClient.consumedTokens().contains(token), 3000));
        assertFalse(pending(order));
        assertTrue(waitFor(() -> stats.contains(Statist.IAPEventType.IAP_VerifySuccess), 3000));
        assertTrue(stats.contains(Statist.IAPEventType.IAP_BuySuccess));
        // The business event carries the store token as receipt and the price as 99, in cents.
        assertTrue(waitFor(() -> GameAnalytics.businessEvents.stream().anyMatch(e -> token.equals(e.receipt) && e.amount == 99 && e.currency.equals("USD")), 3000));
        assertTrue(GameAnalytics.designEvents.stream().anyMatch(e -> e.eventId.equals("IAPEvent:store_purchase_success:gems.100")));

        // gold.10000 is not in the store and nope.1 is unknown, and each must reach
        // onCreateOrderFail, which args waits for and asserts.
        buy("unsold", "gold.10000");
        buy("unknown", "nope.1");
        args("unsold", "onCreateOrderFail");
        args("unknown", "onCreateOrderFail");
    }

    @Test
    public void checkVerifingOrdersValidatesWhatTheServerMissed() throws Throwable {
        // Stopping the server as soon as payment succeeds makes validation fail with code "400",
        // so the paid order stays pending on disk.
        SGPayExecutor.Listener stopAfterPay = new SGPayExecutor.Listener() {
            @Override
            public void onOrderPaySuccess(IAP.OrderValidateEntity entity) {
                server.stop();
            }
        };
        SGPayExecutor.registerListener(stopAfterPay);
        BillingClient.payNextPurchase();
        buy("down", "gems.100");
        assertEquals("400", arg("down", "onOrderValidateFail", 1).get("code").getAsString());
        // Listeners are registered statically, so this one is removed before the server restarts,
        // or it would stop it again on a later pay success.
        SGPayExecutor.removeListener(stopAfterPay);
        String order = orderId("down");
        assertTrue(pending(order));

        server.start(18080);
        // The pending validation is retried under the new tag "again", and its success must name
        // the same orderId as the first buy and clear the record.
        call("checkVerifingOrders", "[{\"uid\":\"u1\",\"roleId\":\"r1\"" + keys("again", "onOrderValidateSuccess", "onOrderValidateFail") + "}]");
        assertEquals(order, arg("again", "onOrderValidateSuccess", 0).get("orderId").getAsString());
        assertFalse(pending(order));
    }
}
