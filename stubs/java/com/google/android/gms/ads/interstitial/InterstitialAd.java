// Stand-in for Google AdMob (com.google.android.gms:play-services-ads, not served): no ad ever fills.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;

/** A full-screen popup ad; loading always ends in no fill, so nothing is shown. */
public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        AdLoadCallback.postNoFill(callback);
    }

    public abstract void show(Activity activity);
}
