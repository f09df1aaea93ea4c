// Stand-in for AdMob's AdValue: an impression's earnings in micros of a currency.
package com.google.android.gms.ads;

public class AdValue {
    /** What each impression of the stand-in pays. */
    public static final AdValue impression = new AdValue(2500, "USD");

    private final long valueMicros;
    private final String currencyCode;

    public AdValue(long valueMicros, String currencyCode) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
