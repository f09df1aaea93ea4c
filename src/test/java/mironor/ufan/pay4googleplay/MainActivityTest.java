/*
 * Drives MainActivity's billing entry points the way Unity does and reads the J2U_ messages it
 * sends back through TestSupport.unityMessages. Time is advanced with the main Looper's idleFor,
 * so the setup retry schedule can be stepped through to the millisecond. Each wait records the
 * message count first and then waits for one more, so an earlier message of the same method is
 * never taken as the answer.
 */
package mironor.ufan.pay4googleplay;

import static android.os.Looper.getMainLooper;
import static com.welrevio.TestSupport.unityMessages;
import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrevio.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Unity's calls on the billing activity, answered with J2U_ messages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void stockTheStore() {
        BillingClient.addProduct("gems.100", BillingClient.ProductType.INAPP, "100 Gems", "A pack of 100 gems", 990000, "USD");
    }

    /** Waits for Unity's message number before+1 of this method; returns the newest, parsed. */
    private static JsonElement next(String method, int before) {
        assertTrue(method, waitFor(() -> unityMessages(method).size() > before, 3000));
        // Returns the last message, not the one at index before, so if two arrive during the wait
        // the newer one is parsed.
        return JsonParser.parseString(unityMessages(method).get(unityMessages(method).size() - 1));
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void setUpRetriesThenRequestsProducts() {
        MainActivity activity = TestSupport.startUnity();
        assertThrows(RuntimeException.class, () -> activity.OnInitHandle("CONSTRUCT_YOUR_KEY_HERE"));

        BillingClient.setSetupResponse(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        int connections = BillingClient.connectionCount();
        activity.OnInitHandle("MIIBIjANBg");
        // With BILLING_UNAVAILABLE, ten minutes of idle time bring only one more connection, so
        // this response is not retried and is logged as an error under Pay4GooglePlay.
        idle(600_000);
        assertEquals(connections + 1, BillingClient.connectionCount());
        assertTrue(ShadowLog.getLogsForTag("Pay4GooglePlay").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.startsWith("Billing Service Unavailable")));

        BillingClient.setSetupResponse(BillingClient.BillingResponseCode.ERROR);
        activity.OnInitHandle("MIIBIjANBg");
        // idle(0) runs whatever is due now, so the count read next is the baseline for the retry
        // schedule.
        idle(0);
        connections = BillingClient.connectionCount();
        // After an ERROR setup, the wait starts at 1 s and doubles up to 256 s, then stays capped
        // at 300 s. Each step checks that nothing happens one millisecond early and that exactly
        // one new connection follows.
        for (long delay : new long[]{1000, 2000, 4000, 8000, 16000, 32000, 64000, 128000, 256000, 300000, 300000}) {
            idle(delay - 1);
            assertEquals(connections, BillingClient.connectionCount());
            idle(1);
            assertEquals(++connections, BillingClient.connectionCount());
        }
        assertFalse(activity.IsIAPSupported());
        // Once setup answers OK, the next retry, at most 300 s later, succeeds and the activity
        // asks Unity for products with J2U_RequstProducts.
        BillingClient.setSetupResponse(BillingClient.BillingResponseCode.OK);
        int asked = unityMessages("J2U_RequstProducts").size();
        idle(300_000);
        next("J2U_RequstProducts", asked);
        assertTrue(activity.IsIAPSupported());

        int infos = unityMessages("J2U_RecieveProductInfo").size();
        activity.RequstProducts(new String[]{"gems.100", "nope.1"});
        JsonObject info = next("J2U_RecieveProductInfo", infos).getAsJsonObject();
        SkuItem gems = new Gson().fromJson(info.getAsJsonArray("products").get(0), SkuItem.class);
        // The 990000 price shows as "$0.99" with currency USD and type inapp.
        assertEquals("gems.100 100 Gems $0.99 USD inapp", String.join(" ", gems.productId, gems.title, gems.price, gems.priceCurrencyCode, gems.skuType));
        assertEquals("[\"nope.1\"]", info.get("fails").toString());
    }

    @Test
    public void buyConsumableOrNotCancelAndFail() {
        MainActivity activity = TestSupport.startUnity();
        BillingClient.setSetupResponse(BillingClient.BillingResponseCode.OK);
        activity.OnInitHandle("MIIBIjANBg");
        int fails = unityMessages("J2U_BuyFail").size();
        activity.OnBuyProduct("gold.1", true);
        // gold.1 has no SkuDetails, so the buy fails at once and the message names the missing id.
        assertEquals("Can not find SkuDetails:gold.1", next("J2U_BuyFail", fails).getAsJsonObject().get("message").getAsString());

        int infos = unityMessages("J2U_RecieveProductInfo").size();
        // Loads the details of gems.100 before the buys below.
        activity.RequstProducts(new String[]{"gems.100"});
        next("J2U_RecieveProductInfo", infos);
        int cancels = unityMessages("J2U_BuyCancle").size();
        // Without payNextPurchase the purchase is cancelled, and J2U_BuyCancle carries only the
        // product id.
        activity.OnBuyProduct("gems.100", true);
        assertEquals("gems.100", next("J2U_BuyCancle", cancels).getAsString());

        int done = unityMessages("J2U_BuyComplete").size();
        BillingClient.payNextPurchase();
        // With true the purchase is consumed, as consumedTokens shows.
        activity.OnBuyProduct("gems.100", true);
        JsonObject consumed = next("J2U_BuyComplete", done).getAsJsonObject();
        assertEquals("gems.100", consumed.get("productId").getAsString());
        assertTrue(BillingClient.consumedTokens().contains(consumed.get("purchaseToken").getAsString()));

        BillingClient.payNextPurchase();
        // With false the purchase is not consumed and stays owned; the base done + 1 skips the
        // previous completion.
        activity.OnBuyProduct("gems.100", false);
        String kept = next("J2U_BuyComplete", done + 1).getAsJsonObject().get("purchaseToken").getAsString();
        assertEquals(kept, BillingClient.ownedPurchases().get(0).getPurchaseToken());
        // RePurchase sends J2U_BuyComplete again for the owned purchase and consumes it, so
        // nothing stays owned.
        activity.RePurchase();
        assertEquals(kept, next("J2U_BuyComplete", done + 2).getAsJsonObject().get("purchaseToken").getAsString());
        assertTrue(BillingClient.ownedPurchases().isEmpty());
        assertTrue(BillingClient.consumedTokens().contains(kept));
    }
}
