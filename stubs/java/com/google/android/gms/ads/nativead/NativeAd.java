// Stand-in for Google AdMob (com.google.android.gms:play-services-ads, not served): no ad ever fills.
package com.google.android.gms.ads.nativead;

/** A loaded native ad; the stand-in never creates one. */
public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
