/*
 * Singleton that drives AdMob calls; its only mutable state is the pending rewarded ad. The
 * rewarded flow runs in this order: loadRewardedAd fills the field, isRewardedAdLoaded checks it,
 * and showRewardedAd uses it up. Banners and interstitials need no state: each call builds a new
 * request, and both are skipped for Pro users. addNativeAdToBlogList is static and only edits the
 * list it is given.
 */
package quasanix.deviceinfo.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.List;

import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.views.community.models.MBlog;

/**
 * 广告工具类（AdMob）：横幅、插屏、激励广告和社区列表里的原生广告位。Pro 用户不显示横幅和插屏。
 */
public class AdUtils {

    private static final String TAG = "AdUtils";

    // 广告位 id（占位，与 MBlogAdapter 的原生广告位相同格式）
    private static final String BANNER_AD_UNIT_ID       = "ca-app-pub-0000000000000000/0000000000";
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String REWARDED_AD_UNIT_ID     = "ca-app-pub-0000000000000000/0000000000";

    // 社区列表里原生广告行的标记：MBlogAdapter 把 summary 为 "ad" 的行当作广告
    private static final String NATIVE_AD_SUMMARY = "ad";

    /**
     * volatile, working with the double-checked lock in getInstance, so only one instance is
     * created across threads.
     */
    private static volatile AdUtils instance;

    // 已加载、尚未展示的激励广告
    private RewardedAd rewardedAd;

    private AdUtils() {
    }

    public static AdUtils getInstance() {
        if (instance == null) {
            synchronized (AdUtils.class) {
                if (instance == null) {
                    instance = new AdUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 在 holder 里放一个横幅广告；Pro 用户隐藏 holder。
     */
    public void showBannerAd(Activity activity, ViewGroup holder) {
        if (holder == null) {
            return;
        }
        // GONE, not INVISIBLE, so the empty holder takes no space in the layout.
        if (AppPreferences.getIsVipUser(activity)) {
            holder.setVisibility(View.GONE);
            return;
        }
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.i(TAG, "横幅广告加载失败 : " + error.getMessage());
            }
        });
        // Removes the banner left by any earlier call, so repeated calls keep a single AdView in
        // the holder.
        holder.removeAllViews();
        holder.addView(adView);
        // The ad loads asynchronously; a failure is only logged and the empty AdView stays in the
        // holder.
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * 加载插屏广告，加载成功后立即弹出；Pro 用户不弹。
     */
    public void showPopupAds(Activity activity) {
        if (AppPreferences.getIsVipUser(activity)) {
            return;
        }
        InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT_ID, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The load can finish after the user has left the screen; in that case the
                        // ad is dropped instead of being shown on a dying activity.
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            interstitialAd.show(activity);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        Log.i(TAG, "插屏广告加载失败 : " + error.getMessage());
                    }
                });
    }

    /**
     * 预加载一个激励广告，供 showRewardedAd 使用。
     */
    public void loadRewardedAd(Context context) {
        RewardedAd.load(context, REWARDED_AD_UNIT_ID, new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // A later successful load replaces an ad that has not been shown yet.
                        rewardedAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        Log.i(TAG, "激励广告加载失败 : " + error.getMessage());
                        // A failed load also discards any earlier ad still held, so
                        // isRewardedAdLoaded turns false.
                        rewardedAd = null;
                    }
                });
    }

    public boolean isRewardedAdLoaded() {
        return rewardedAd != null;
    }

    /**
     * 展示已加载的激励广告；用户看完后 listener 得到奖励。每个广告只能展示一次。
     */
    public void showRewardedAd(Activity activity, OnUserEarnedRewardListener listener) {
        // The ad is copied to a local and the field cleared before showing, so a second call
        // cannot show the same ad; loadRewardedAd must run again before the next one.
        RewardedAd ad = rewardedAd;
        if (ad == null) {
            // In this case the listener is never called, so callers should check
            // isRewardedAdLoaded first.
            Log.i(TAG, "激励广告未加载");
            return;
        }
        rewardedAd = null;
        ad.show(activity, listener);
    }

    /**
     * 每隔 every 条博客插入一条原生广告占位行（summary 为 "ad"）。
     */
    public static void addNativeAdToBlogList(List<MBlog> blogs, int every) {
        // every must be positive: with 0 the loop would insert at index 0 over and over, growing
        // the list forever.
        if (blogs == null || every <= 0) {
            return;
        }
        // The step is every + 1 because each insertion shifts the later blogs by one. For 6 blogs
        // and every 3, ads go in at index 3 and then 7, giving b0 b1 b2 ad b3 b4 b5 ad. A list
        // shorter than every gets no ad, and the list must allow add.
        for (int i = every; i <= blogs.size(); i += every + 1) {
            MBlog ad = new MBlog();
            ad.setSummary(NATIVE_AD_SUMMARY);
            blogs.add(i, ad);
        }
    }
}
