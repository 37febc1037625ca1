// Stand-in for Google AdMob (com.google.android.gms:play-services-ads, not served): no ad ever fills.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
