/*
 * Tests the Pro screen and the ad helper on a billing client that never reports a purchase by
 * itself. payForPro produces a paid purchase by reaching, through reflection, the purchase
 * listener that Global.billingClient holds privately, and handing it an OK result. The resulting
 * VIP flag is kept in AppPreferences, where later screens and the banner code read it. Tests that
 * need the client first wait with TestSupport.settle for the app start to set it up.
 */
package quasanix.deviceinfo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.TestSupport;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.views.community.models.MBlog;
import quasanix.deviceinfo.views.pro.ProActivity;
import quasanix.deviceinfo.views.tools.voice.VoiceRecognizerActivity;

/** The Pro screen on the billing stand-in (always unpaid; a test pays in the store's place), and ads that never fill. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {

    @Test
    public void showsThePriceAndSubscribeLeavesProOff() throws Exception {
        TestSupport.settle(); // the app start loads the product
        // The intent is the one the drawer item starts, so the screen opens the way a user reaches
        // it.
        ProActivity activity = Robolectric.buildActivity(ProActivity.class, fromDrawer()).setup().get();
        // The price text comes from the product that the app start loaded.
        assertEquals("$0.99 / MONTH", ((TextView) activity.findViewById(R.id.pro)).getText().toString());
        // The Pro info panel stays hidden while the user is not VIP.
        assertEquals(View.GONE, activity.findViewById(R.id.pro_info).getVisibility());

        activity.findViewById(R.id.sub).performClick();
        // On this billing client, subscribing ends in a cancel and the VIP flag stays off.
        TestSupport.waitForToast("User cancel");
        assertFalse(AppPreferences.getIsVipUser(activity));
    }

    /** Taps the drawer's "Pro Version" item on a light screen and returns the intent it starts. */
    private static Intent fromDrawer() {
        Activity screen = Robolectric.buildActivity(VoiceRecognizerActivity.class).setup().get();
        RecyclerView items = screen.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // A tall layout makes the drawer create its rows down to the Pro Version item.
        TestSupport.layout(items, 800, 4000);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            // Every row whose text contains Pro Version is clicked.
            if (TestSupport.allText(row).contains("Pro Version")) row.performClick();
        }
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aPaidStoreTurnsProOn() throws Exception {
        ProActivity activity = Robolectric.buildActivity(ProActivity.class).setup().get();
        payForPro();
        TestSupport.waitForToast("Pay success,please restart app");
        assertTrue(AppPreferences.getIsVipUser(activity));

        // A fresh screen reads the stored VIP flag and shows the Pro info panel.
        ProActivity again = Robolectric.buildActivity(ProActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.pro_info).getVisibility());
    }

    /**
     * Does the store's part of a paid purchase: hands the listener that the app gave the billing client an OK result
     * with a purchase of pro_version.
     */
    private static void payForPro() throws Exception {
        TestSupport.settle(); // the app start connects the billing client
        // The listener is a private field of the client's runtime class, so it is read by
        // reflection.
        Field listener = Global.billingClient.getClass().getDeclaredField("purchasesUpdatedListener");
        listener.setAccessible(true);
        List<Purchase> purchases = new ArrayList<>();
        // The purchase JSON names the pro_version product; the signature string is empty.
        purchases.add(new Purchase("{\"productIds\":[\"pro_version\"],\"purchaseState\":0}", ""));
        ((PurchasesUpdatedListener) listener.get(Global.billingClient)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), purchases);
    }

    @Test
    public void adsNeverFillAndNativeRowsGoEveryThirdBlog() throws Exception {
        ProActivity activity = Robolectric.buildActivity(ProActivity.class).setup().get();
        FrameLayout holder = new FrameLayout(activity);
        AdUtils.getInstance().showBannerAd(activity, holder);
        AdUtils.getInstance().showPopupAds(activity);
        AdUtils.getInstance().loadRewardedAd(activity);
        TestSupport.settle();
        assertFalse(AdUtils.getInstance().isRewardedAdLoaded());
        // The banner call adds a container as the holder's first child; an empty container means
        // no ad view was placed.
        assertEquals(0, ((FrameLayout) holder.getChildAt(0)).getChildCount());

        List<MBlog> blogs = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            MBlog blog = new MBlog();
            blog.setSummary("blog " + i);
            blogs.add(blog);
        }
        // With an interval of 3, an ad entry follows each full group of three blogs, so seven
        // blogs get two ads, after blogs 2 and 5, and none after blog 6.
        AdUtils.addNativeAdToBlogList(blogs, 3);
        StringBuilder summaries = new StringBuilder();
        for (MBlog blog : blogs) summaries.append(blog.getSummary()).append(',');
        assertEquals("blog 0,blog 1,blog 2,ad,blog 3,blog 4,blog 5,ad,blog 6,", summaries.toString());
    }

    @Test
    public void proUsersGetNoBanner() throws Exception {
        // Pays before the screen is built, so the VIP flag is already set when the banner is
        // requested.
        payForPro();
        ProActivity activity = Robolectric.buildActivity(ProActivity.class).setup().get();
        FrameLayout holder = new FrameLayout(activity);
        AdUtils.getInstance().showBannerAd(activity, holder);
        // For a VIP user the holder is hidden and gets no child at all.
        assertEquals(View.GONE, holder.getVisibility());
        assertEquals(0, holder.getChildCount());
    }
}
