// Stand-in for AdMob's OnPaidEventListener: what an impression earned.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
