// Stand-in for the GameAnalytics SDK: keeps what it is configured and initialized with (configure
// calls count only before initialize), answers remote configs from the values a test or the
// example sets (ready once initialized and set), and keeps every design, business and error event
// it is sent.
package com.gameanalytics.sdk;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameAnalytics {
    public static volatile boolean autoDetectAppVersion = false;
    public static volatile String userId;
    public static volatile String gameKey;
    public static volatile String gameSecret;
    public static volatile boolean initialized = false;
    /** The remote configs the service delivered; null until a test or the example sets them. */
    public static volatile Map<String, String> remoteConfigs;

    public static final List<DesignEvent> designEvents = new CopyOnWriteArrayList<>();
    public static final List<BusinessEvent> businessEvents = new CopyOnWriteArrayList<>();
    public static final List<ErrorEvent> errorEvents = new CopyOnWriteArrayList<>();

    public static void configureAutoDetectAppVersion(boolean flag) {
        if (!initialized) {
            autoDetectAppVersion = flag;
        }
    }

    public static void configureUserId(String id) {
        if (!initialized) {
            userId = id;
        }
    }

    /**
     * Ignores the activity, accepts any key and secret, and lets a later call overwrite them; the
     * GameAnalytics SDK rejects a key or secret of the wrong format and then stays uninitialized.
     */
    public static void initialize(Activity activity, String key, String secret) {
        gameKey = key;
        gameSecret = secret;
        initialized = true;
    }

    public static boolean isRemoteConfigsReady() {
        return initialized && remoteConfigs != null;
    }

    public static String getRemoteConfigsValueAsString(String key) {
        return isRemoteConfigsReady() ? remoteConfigs.get(key) : null;
    }

    /**
     * Events are kept in these lists even before initialize and are never sent, while the SDK
     * sends events only once it is initialized.
     */
    public static void addDesignEvent(String eventId) {
        designEvents.add(new DesignEvent(eventId, null));
    }

    public static void addDesignEvent(String eventId, double value) {
        designEvents.add(new DesignEvent(eventId, value));
    }

    public static void addBusinessEvent(String currency, int amount, String itemType, String itemId,
                                        String cartType, String receipt, String store, String signature) {
        businessEvents.add(new BusinessEvent(currency, amount, itemType, itemId, cartType, receipt, store, signature));
    }

    public static void addErrorEvent(GAErrorSeverity severity, String message) {
        errorEvents.add(new ErrorEvent(severity, message));
    }

    public static class DesignEvent {
        public final String eventId;
        /** null when sent without a value */
        public final Double value;

        DesignEvent(String eventId, Double value) {
            this.eventId = eventId;
            this.value = value;
        }
    }

    public static class BusinessEvent {
        public final String currency;
        public final int amount;
        public final String itemType;
        public final String itemId;
        public final String cartType;
        public final String receipt;
        public final String store;
        public final String signature;

        BusinessEvent(String currency, int amount, String itemType, String itemId, String cartType,
                      String receipt, String store, String signature) {
            this.currency = currency;
            this.amount = amount;
            this.itemType = itemType;
            this.itemId = itemId;
            this.cartType = cartType;
            this.receipt = receipt;
            this.store = store;
            this.signature = signature;
        }
    }

    public static class ErrorEvent {
        public final GAErrorSeverity severity;
        public final String message;

        ErrorEvent(GAErrorSeverity severity, String message) {
            this.severity = severity;
            this.message = message;
        }
    }
}
