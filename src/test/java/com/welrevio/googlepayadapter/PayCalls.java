/*
 * Builds the JSON argument strings for Unity's pay calls and reads back what their closures
 * received. Each closure is registered as SGUnity_key:TAG.NAME, so a tag keeps one purchase's
 * callbacks apart from another's. Readers poll TestSupport.closureCalls and use the first recorded
 * call. pending checks the two stored waiting lists as raw text.
 */
package com.welrevio.googlepayadapter;

import static com.welrevio.TestSupport.closureCalls;
import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrevio.TestSupport;
import com.welrevio.core.executor.SGStorageExecutor;

/** Unity's pay calls through the bridge; closures are named SGUnity_key:TAG.NAME. */
final class PayCalls {
    private PayCalls() {
    }

    /**
     * Emits one pair per name, each with a leading comma, so the result appends after an existing
     * field; keys("u","a") gives ,"a":"SGUnity_key:u.a".
     */
    static String keys(String tag, String... names) {
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            out.append(",\"").append(name).append("\":\"SGUnity_key:").append(tag).append('.').append(name).append('"');
        }
        return out.toString();
    }

    static void buy(String tag, String productId) throws Throwable {
        // Uses a fixed uid u1, roleId r1 and extras x, and registers all six create, pay and
        // validate closures under the tag.
        TestSupport.call("buyProduct", "[{\"channel\":\"google\",\"productId\":\"" + productId
                + "\",\"uid\":\"u1\",\"roleId\":\"r1\",\"extras\":\"x\"" + keys(tag, "onCreateOrderSuccess", "onCreateOrderFail",
                "onOrderPaySuccess", "onOrderPayFail", "onOrderValidateSuccess", "onOrderValidateFail") + "}]");
    }

    static boolean called(String tag, String name) {
        return !closureCalls("SGUnity_key:" + tag + "." + name).isEmpty();
    }

    /** Waits for the closure and returns the arguments of its first call. */
    static JsonArray args(String tag, String name) {
        String key = "SGUnity_key:" + tag + "." + name;
        assertTrue(key, waitFor(() -> called(tag, name), 10000));
        JsonArray args = new JsonArray();
        boolean afterKey = false;
        // The recorded call is a JSON array that contains the closure key itself, and only the
        // elements after the first element equal to the key are kept as arguments.
        for (JsonElement e : JsonParser.parseString(closureCalls(key).get(0)).getAsJsonArray()) {
            if (afterKey) {
                args.add(e);
            }
            afterKey |= e.isJsonPrimitive() && e.getAsString().equals(key);
        }
        return args;
    }

    /** Argument i of the closure's first call, an object. */
    static JsonObject arg(String tag, String name, int i) {
        return args(tag, name).get(i).getAsJsonObject();
    }

    /** "ok", or the validate error as "code:errMsg". */
    static String validateOutcome(String tag) {
        // The result of the wait is ignored: if neither closure is called in time, arg below fails
        // through its own assertion.
        waitFor(() -> called(tag, "onOrderValidateSuccess") || called(tag, "onOrderValidateFail"), 10000);
        if (called(tag, "onOrderValidateSuccess")) {
            return "ok";
        }
        JsonObject error = arg(tag, "onOrderValidateFail", 1);
        return error.get("code").getAsString() + ":" + error.get("errMsg").getAsString();
    }

    static String orderId(String tag) {
        return arg(tag, "onCreateOrderSuccess", 0).get("orderId").getAsString();
    }

    /** Whether the pending pay or validate records on disk name this order. */
    static boolean pending(String orderId) {
        // Joins both stored strings and searches for the id in quotes, so "o1" does not match
        // inside "o12".
        return (SGStorageExecutor.getStorage("iap_wating_pay_entitys") + SGStorageExecutor.getStorage("iap_wating_validate_entitys"))
                .contains("\"" + orderId + "\"");
    }
}
