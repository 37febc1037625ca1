// Stand-in for Google AdMob (com.google.android.gms:play-services-ads, not served): no ad ever fills.
package com.google.android.gms.ads;

/** An ad request; carries nothing here. */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
