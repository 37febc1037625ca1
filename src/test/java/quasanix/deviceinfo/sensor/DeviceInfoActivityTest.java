/*
 * Prepares Robolectric state before the activity starts: a granted READ_PHONE_STATE permission,
 * fake StatFs sizes for two directories, a sticky battery broadcast and one installed package. It
 * then builds DeviceInfoActivity, instantiates every ViewPager page into a throwaway FrameLayout
 * and reads one TextView per card. The app-list card's adapter is waited for; then rows are bound
 * by hand until the installed package is found, and clicking that row must start
 * AppDetailsActivity with a serialized AppInfo. The bind and text helpers hold the casts.
 */
package quasanix.deviceinfo.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.TestSupport;
import quasanix.deviceinfo.db.models.AppInfo;
import quasanix.deviceinfo.views.tools.apps.AppDetailsActivity;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.deviceinfo.DeviceInfoActivity;

/** Device information: the nine cards show this machine's or Robolectric's values; an app row opens its details. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    @Test
    public void cardsShowValuesAndAnAppRowOpensItsDetails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // All setup runs before buildActivity so the cards find these values when they read them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // registerStats takes block count, free blocks and available blocks; the expected total is
        // blockCount × ShadowStatFs.BLOCK_SIZE, e.g. 1000 blocks for the system directory.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000, 300, 200);
        ShadowStatFs.registerStats(Environment.getDownloadCacheDirectory(), 500, 300, 200);
        // A sticky broadcast stays stored, so a receiver registered later for
        // ACTION_BATTERY_CHANGED still gets it; voltage 4123 is expected as "4.123V", i.e. divided
        // by 1000. Temperature 315 is not checked.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionName = "2.1";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        // Installing the package gives the app list a known row; nonLocalizedLabel supplies the
        // label "Notes" checked later.
        shadowOf(app.getPackageManager()).installPackage(notes);

        DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.activity_main_cpu_cycle_view)).getAdapter();
        assertEquals(9, adapter.getCount());
        // instantiateItem needs a parent; this FrameLayout is never shown and only receives the
        // page views so their children can be looked up.
        FrameLayout container = new FrameLayout(activity);
        View[] cards = new View[9];
        for (int i = 0; i < 9; i++) {
            cards[i] = (View) adapter.instantiateItem(container, i);
        }

        // Cards 0, 2, 4 and 6 get loose checks because their values come from the machine running
        // the test.
        assertNotEquals("N/A", text(cards[0], R.id.battery_capacity));            // CPU name
        assertTrue(text(cards[1], R.id.memory_view_total).endsWith(" GB"));
        assertTrue(text(cards[2], R.id.phone_info_view_is_rooted).contains("root"));
        assertEquals(Build.BRAND, text(cards[3], R.id.device_info_brand));
        assertNotEquals("N/A", text(cards[4], R.id.network_info_view_status));
        // the storage card shows the whole size of /system and of the download cache, not one block's
        assertEquals(Formatter.formatFileSize(activity, 1000L * ShadowStatFs.BLOCK_SIZE), text(cards[5], R.id.root_size));
        // The long literals 1000L and 500L keep the block-size products in long arithmetic; the
        // expected string uses the same Formatter call the card's text must match.
        assertEquals(Formatter.formatFileSize(activity, 500L * ShadowStatFs.BLOCK_SIZE), text(cards[5], R.id.download_cache_size));
        assertTrue(text(cards[6], R.id.display).contains("x"));
        assertEquals("CHARGING", text(cards[7], R.id.battery_status));
        assertEquals("4.123V", text(cards[7], R.id.battery_voltage));

        RecyclerView apps = cards[8].findViewById(R.id.root);
        // If the adapter is still null after the wait, the assertNotNull below fails with its
        // message.
        TestSupport.waitUntil(() -> apps.getAdapter() != null);
        RecyclerView.Adapter<?> rows = apps.getAdapter();
        assertNotNull("the app list was not bound", rows);
        View row = null;
        // Rows are created and bound through the adapter instead of read from the laid-out list,
        // so rows that would be off screen are searched too; the loop stops at the first matching
        // row.
        for (int i = 0; i < rows.getItemCount() && row == null; i++) {
            // View type 0 is passed for every row.
            RecyclerView.ViewHolder holder = rows.createViewHolder(apps, 0);
            bind(rows, holder, i);
            if ("com.example.notes".equals(text(holder.itemView, R.id.app_list_item_package))) {
                assertEquals("Notes", text(holder.itemView, R.id.app_list_item_label));
                row = holder.itemView;
            }
        }
        assertNotNull("com.example.notes is not listed", row);
        row.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The extra is read with the same "appInfo" key and cast to AppInfo.
        assertEquals("com.example.notes", ((AppInfo) details.getSerializableExtra("appInfo")).getPackageName());
    }

    /**
     * bindViewHolder on an Adapter<?> won't accept a holder of unknown type, so the raw type is
     * used here with its warnings suppressed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void bind(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int position) {
        adapter.bindViewHolder(holder, position);
    }

    /**
     * A missing id gives a NullPointerException and a non-text view a ClassCastException.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
