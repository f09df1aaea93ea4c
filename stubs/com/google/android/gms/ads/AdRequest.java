// Stand-in for AdMob's AdRequest: a plain request (no targeting is used by the project).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
