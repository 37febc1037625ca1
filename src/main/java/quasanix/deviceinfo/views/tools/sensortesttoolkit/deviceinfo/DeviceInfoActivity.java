/*
 * Shows device details as a looping pager of cards, one card per map in the list that
 * Utils.createData builds in onCreate, and the list index decides which layout a card gets. Every
 * key and value in that list is also turned into a search suggestion, and a voice recognition
 * result is copied into the search box. A battery broadcast receiver rewrites the map at index 7,
 * gives the adapter a new list and updates the visible battery card. The card at index 8 fills an
 * app list from Global.appInfos, or from a background load that reports back through an EventBus
 * event.
 */
package quasanix.deviceinfo.views.tools.sensortesttoolkit.deviceinfo;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import github.nisrulz.stackedhorizontalprogressbar.StackedHorizontalProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.adapters.AppListAdapter;
import quasanix.deviceinfo.db.models.AppInfo;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.events.BaseEvent;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.utils.AppUtils;
import quasanix.deviceinfo.utils.MemUtils;
import quasanix.deviceinfo.utils.PermissionUtils;
import quasanix.deviceinfo.utils.StringUtils;
import quasanix.deviceinfo.utils.Utils;
import quasanix.deviceinfo.views.BaseActivity;

public class DeviceInfoActivity extends BaseActivity {

    private String TAG = this.getClass().getName();
    private Context context;
    /**
     * Card data shared by the pager adapter, the search suggestions and the battery receiver. Map
     * i feeds card i, so the order Utils.createData produces must match the position checks in
     * instantiateItem. The receiver also needs at least eight maps, because it writes to index 7.
     */
    private ArrayList<HashMap<String, String>> data;
    private CycleViewAdapter adapter;
    private HorizontalInfiniteCycleViewPager infiniteCycleViewPager;
    private MaterialSearchView searchView;
    /**
     * Filled only in onCreate, so the memory card shows the figures from that moment, not live
     * values.
     */
    private ActivityManager.MemoryInfo mi;
    private ActivityManager activityManager;
    /**
     * Last battery card built by the adapter, or null until position 7 has been instantiated; the
     * battery receiver writes into it directly.
     */
    private View batteryView;
    private BatteryReceiver batteryReceiver;
    /**
     * Positions of the first three cards; positions 3 to 8 are compared as plain numbers in
     * instantiateItem.
     */
    private final static int CPU_CARD_INDEX = 0;
    private final static int MEMORY_CARD_INDEX = 1;
    private final static int PHONE_INFO_INDEX = 2;
    private long currentBackTime = 0;
    private long lastBackTime = 0;
    /**
     * Written by the background thread that card 8 starts, then read on the main thread when the
     * APP_LOAD_FINISH event arrives.
     */
    private List<AppInfo> appInfos;
    /**
     * Assigned each time card 8 is instantiated, before any load thread starts, so it is set by
     * the time the finish event is handled.
     */
    private RecyclerView appRecyclerView;

    //获得建议用于搜索
    private void setSuggestions() {
        // Every key of every map becomes one entry "key : value"; for example key "model" with
        // value "X1" gives "model : X1". A null value is appended as the text "null" by string
        // concatenation. The list is rebuilt on each call, so calling this again after the
        // receiver changes the battery map replaces the old suggestions.
        List<String> list = new ArrayList<>();
        for (HashMap<String, String> page : data) {
            for (String key : page.keySet()) {
                list.add(key + " : " + page.get(key));
            }
        }
        String suggestions[] = new String[list.size()];
        list.toArray(suggestions);
        searchView.setSuggestions(suggestions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9999 with RESULT_OK is read as a speech recognition reply. Anything
        // else, including a cancelled reply with that code, goes to the superclass.
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The recognizer returns a list of candidates; only the first one is used, and only if
            // it is non-empty. Passing false fills the search box without submitting the query.
            if (results != null && results.size() > 0) {
                String voiceContent = results.get(0);
                if (!TextUtils.isEmpty(voiceContent)) {
                    searchView.setQuery(voiceContent, false);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mi = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills mi in place. This must happen before the adapter is set, because the
        // memory card reads totalMem and availMem from it.
        activityManager.getMemoryInfo(mi);
        searchView = findViewById(R.id.search_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setTitle(R.string.t465);
        setSupportActionBar(toolbar);
        infiniteCycleViewPager = findViewById(R.id.activity_main_cpu_cycle_view);
        // The list must exist before the adapter, setSuggestions and setupBatteryReceiver, because
        // each of them reads it.
        data = Utils.createData(this);
        adapter = new CycleViewAdapter(data, context);
        infiniteCycleViewPager.setAdapter(adapter);
        //搜索建议
        setSuggestions();
        //注册电池信息接收器
        setupBatteryReceiver();

        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
        // Registration lets onMessageEvent receive the app-load event; onDestroy undoes it.
        EventBus.getDefault().register(this);
        AdUtils.getInstance().showPopupAds(this);
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver on the main thread, so the RecyclerView can be
     * touched even though the loader thread posted the event. The new adapter gets the appInfos
     * field that the loader thread filled, not Global.appInfos.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseEvent event) {
        if (event.getAction() == Actions.APP_LOAD_FINISH) {
            AppListAdapter appListAdapter = new AppListAdapter(context, appInfos);
            appRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            appRecyclerView.setAdapter(appListAdapter);
        }
    }

    /**
     * Pager adapter that turns each map into one card. Each page is keyed by its own root view,
     * and getItemPosition makes every data change rebuild all pages.
     */
    public class CycleViewAdapter extends PagerAdapter {

        private ArrayList<HashMap<String, String>> data;
        private Context context;
        private LayoutInflater inflater;


        public CycleViewAdapter(@NonNull ArrayList<HashMap<String, String>> data, @NonNull Context context) {
            this.data = data;
            this.context = context;
            this.inflater = getLayoutInflater();
        }

        /**
         * Used by cards 4 and 6 instead of Utils.dataFix. Both null and "" become "N/A"; any other
         * string is returned unchanged.
         */
        private String dataFix(String str) {
            if (str == null || str.isEmpty()) {
                return "N/A";
            } else {
                return str;
            }
        }


        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object is the view that instantiateItem returned, so it can be removed from the
            // container directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // One page per map in the list. Positions past 8 have no layout, and instantiateItem
            // returns null for them.
            return data.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            if (position == CPU_CARD_INDEX) {
                View inflate = inflater.inflate(R.layout.cpu_view_1, container, false);
                inflate.setTag(position);
                TextView cpu_name = inflate.findViewById(R.id.battery_capacity);
                // The CPU name uses "HARDWARE" when that value is non-empty and otherwise falls
                // back to "CPU_NAME". The frequency below prefers "CPU_FREQ" over "CPU_FEQ" in the
                // same way. This layout's fields are found under battery_* ids.
                if (!StringUtils.isEmpty(data.get(position).get("HARDWARE"))) {
                    cpu_name.setText(Utils.dataFix(data.get(position).get("HARDWARE")));
                } else {
                    cpu_name.setText(Utils.dataFix(data.get(position).get("CPU_NAME")));
                }
                TextView cpu_feq = inflate.findViewById(R.id.battery_status);
                if (!StringUtils.isEmpty(data.get(position).get("CPU_FREQ"))) {
                    cpu_feq.setText(Utils.dataFix(data.get(position).get("CPU_FREQ")));
                } else {
                    cpu_feq.setText(Utils.dataFix(data.get(position).get("CPU_FEQ")));
                }
                TextView cpu_count = inflate.findViewById(R.id.battey_health);
                cpu_count.setText(Utils.dataFix(data.get(position).get("CPU_COUNT")));
                TextView cpu_cache_size = inflate.findViewById(R.id.battery_present);
                cpu_cache_size.setText(Utils.dataFix(data.get(position).get("CPU_CACHE_SIZE")));
                TextView clflush_size = inflate.findViewById(R.id.battery_plugged);
                clflush_size.setText(Utils.dataFix(data.get(position).get("CLFLUSH_SIZE")));
                container.addView(inflate);
                return inflate;
            } else if (position == MEMORY_CARD_INDEX) {
                View inflate = inflater.inflate(R.layout.memory_view, container, false);
                TextView total = inflate.findViewById(R.id.memory_view_total);
                // Total memory comes from the MemoryInfo snapshot, not from the map.
                total.setText(Utils.byteToGb(mi.totalMem) + " GB");
                TextView cached = inflate.findViewById(R.id.memory_view_cached);
                // "Cached" and "Active" are strings in the map, parsed by MemUtils.str2long and
                // shown through Formatter.formatFileSize. requireNonNull throws
                // NullPointerException if either key is missing.
                cached.setText(Formatter.formatFileSize(context, MemUtils.str2long(Objects.requireNonNull(data.get(position).get("Cached"))) ));
                TextView active = inflate.findViewById(R.id.memory_view_active);
                active.setText(Formatter.formatFileSize(context,MemUtils.str2long(Objects.requireNonNull(data.get(position).get("Active"))) ));

                TextView mem_free = inflate.findViewById(R.id.memory_view_mem_free);
                // Shows totalMem minus availMem, the memory in use, converted by Utils.byteToGb.
                mem_free.setText(Utils.byteToGb(mi.totalMem - mi.availMem) + " GB");
                StackedHorizontalProgressBar memBar = inflate.findViewById(R.id.memory_bar);
                memBar.setMax(100);
                // Used share as a whole percent, truncated by the int cast. For example, totalMem
                // 4 GB with availMem 1 GB gives 3/4 × 100 = 75, so the label reads "75% used".
                int progress = (int) ((mi.totalMem - mi.availMem) * 1.0 / mi.totalMem * 100);
                memBar.setProgress(progress);
                // The secondary segment takes the rest, so the two segments always add up to the
                // bar's max of 100 (75 and 25 in the example).
                memBar.setSecondaryProgress(100 - progress);
                TextView mem_percent = inflate.findViewById(R.id.memory_percent);
                mem_percent.setText(progress + "% used");
                container.addView(inflate);
                return inflate;
            } else if (position == PHONE_INFO_INDEX) {
                View inflate = inflater.inflate(R.layout.phone_info_view, container, false);
                TextView imei = inflate.findViewById(R.id.phone_info_view_imei);
                imei.setText(

                        Utils.dataFix(data.get(position).get("imei")));
                TextView phone_num = inflate.findViewById(R.id.phone_info_view_phone_num);
                phone_num.setText(Utils.dataFix(data.get(position).get("phone num")));
                TextView sim_serial_num = inflate.findViewById(R.id.phone_info_view_sim_serial_num);
                sim_serial_num.setText(Utils.dataFix(data.get(position).get("sim serial num")));
                TextView sim_country = inflate.findViewById(R.id.phone_info_view_sim_country);
                sim_country.setText(Utils.dataFix(data.get(position).get("sim country")));
                TextView sim_operator_name = inflate.findViewById(R.id.phone_info_view_sim_operator_name);
                sim_operator_name.setText(Utils.dataFix(data.get(position).get("sim operator name")));
                TextView network_country_iso = inflate.findViewById(R.id.phone_info_view_network_country_iso);
                network_country_iso.setText(Utils.dataFix(data.get(position).get("network country iso")));
                TextView network_operator_name = inflate.findViewById(R.id.phone_info_view_network_operator_name);
                network_operator_name.setText(Utils.dataFix(data.get(position).get("network operator name")));
                TextView network_type = inflate.findViewById(R.id.phone_info_view_network_type);
                network_type.setText(Utils.dataFix(data.get(position).get("network type")));
                TextView phone_type = inflate.findViewById(R.id.phone_info_view_phone_type);
                phone_type.setText(Utils.dataFix(data.get(position).get("phone type")));
                TextView sim_status = inflate.findViewById(R.id.phone_info_view_sim_status);
                sim_status.setText(Utils.dataFix(data.get(position).get("sim status")));
                TextView isRooted = inflate.findViewById(R.id.phone_info_view_is_rooted);
                isRooted.setText(Utils.dataFix(data.get(position).get("isRooted")));
                container.addView(inflate);
                return inflate;
            } else if (position == 3) {
                View inflate = inflater.inflate(R.layout.device_info_view, container, false);
                TextView device_info_brand = inflate.findViewById(R.id.device_info_brand);
                device_info_brand.setText(Utils.dataFix(data.get(position).get("brand")));
                TextView device_info_model = inflate.findViewById(R.id.device_info_model);
                device_info_model.setText(Utils.dataFix(data.get(position).get("model")));
                TextView device_info_android_ves = inflate.findViewById(R.id.device_info_android_ves);
                device_info_android_ves.setText(Utils.dataFix(data.get(position).get("android version")));
                TextView device_info_id = inflate.findViewById(R.id.device_info_id);
                device_info_id.setText(Utils.dataFix(data.get(position).get("id")));
                TextView device_info_display = inflate.findViewById(R.id.device_info_display);
                device_info_display.setText(Utils.dataFix(data.get(position).get("display")));
                TextView device_info_manufacturer = inflate.findViewById(R.id.device_info_manufacturer);
                device_info_manufacturer.setText(Utils.dataFix(data.get(position).get("menufacturer")));
                TextView device_info_device = inflate.findViewById(R.id.device_info_device);
                device_info_device.setText(Utils.dataFix(data.get(position).get("device")));
                TextView device_info_hard_ware = inflate.findViewById(R.id.device_info_hard_ware);
                device_info_hard_ware.setText(Utils.dataFix(data.get(position).get("hard ware")));
                TextView device_info_fingerprint = inflate.findViewById(R.id.device_info_fingerprint);
                device_info_fingerprint.setText(Utils.dataFix(data.get(position).get("fingerprint")));
                TextView device_info_serial = inflate.findViewById(R.id.device_info_serial);
                device_info_serial.setText(Utils.dataFix(data.get(position).get("serial")));
                TextView device_info_host = inflate.findViewById(R.id.device_info_host);
                device_info_host.setText(Utils.dataFix(data.get(position).get("host")));
                TextView device_info_board = inflate.findViewById(R.id.device_info_board);
                device_info_board.setText(Utils.dataFix(data.get(position).get("board")));
                TextView device_info_boot_loader = inflate.findViewById(R.id.device_info_bootloader);
                device_info_boot_loader.setText(Utils.dataFix(data.get(position).get("bootloader")));
                TextView device_info_cpu_abi = inflate.findViewById(R.id.device_info_cpu_abi);
                device_info_cpu_abi.setText(Utils.dataFix(data.get(position).get("cpu abi")));
                container.addView(inflate);
                return inflate;
            } else if (position == 4) {
                View inflate = inflater.inflate(R.layout.network_info_view, container, false);
                TextView status = inflate.findViewById(R.id.network_info_view_status);
                status.setText(dataFix(data.get(position).get("network status")));
                TextView network_type = inflate.findViewById(R.id.network_info_view_type);
                network_type.setText(dataFix(data.get(position).get("network type")));
                TextView ip_addr = inflate.findViewById(R.id.network_info_view_ip_addr);
                ip_addr.setText(dataFix(data.get(position).get("ip addr")));
                TextView ssid = inflate.findViewById(R.id.network_info_view_ssid);
                ssid.setText(dataFix(data.get(position).get("ssid")));
                TextView wifi_mac = inflate.findViewById(R.id.network_info_view_wifi_mac);
                wifi_mac.setText(dataFix(data.get(position).get("mac")));
                TextView wifi_frequency = inflate.findViewById(R.id.network_info_view_wifi_frequency);
                wifi_frequency.setText(dataFix(data.get(position).get("wifi freq")));
                TextView link_speed = inflate.findViewById(R.id.network_info_view_wifi_link_speed);
                link_speed.setText(dataFix(data.get(position).get("link speed")));
                container.addView(inflate);
                return inflate;
            } else if (position == 5) {
                View inflate = inflater.inflate(R.layout.rom_view, container, false);
                int rom_percent;
                // "rom available percent" holds a free fraction between 0 and 1, so 1 minus it
                // gives the used share. For example, 0.375 gives 0.625 × 100 = 62.5, cast to 62,
                // and the secondary segment below gets 38. Double.valueOf throws on a missing key
                // or on non-numeric text.
                rom_percent = (int) ((1 - Double.valueOf(data.get(position).get("rom available percent"))) * 100);
                final StackedHorizontalProgressBar rom = inflate.findViewById(R.id.memory_bar);
                rom.setMax(100);
                rom.setProgress(rom_percent);
                rom.setSecondaryProgress(100 - rom_percent);
                TextView rom_used = inflate.findViewById(R.id.rom_view_rom_free);
                // Used and total text are concatenated as stored, with no "N/A" substitution, so a
                // missing key shows "Used : null".
                rom_used.setText("Used : " + data.get(position).get("used rom"));
                TextView rom_total = inflate.findViewById(R.id.rom_view_rom_total);
                rom_total.setText("Total : " + data.get(position).get("rom size"));
                //专门计算sd卡的进度条
                int sdrom_percent = (int) ((1 - Double.valueOf(data.get(position).get("sdcard available percent"))) * 100);
                // The SD card bar follows the same formula as the ROM bar, using "sdcard available
                // percent".
                final StackedHorizontalProgressBar sd = inflate.findViewById(R.id.stackedhorizontalprogressbar_sdcard);
                sd.setMax(100);
                sd.setProgress(sdrom_percent);
                sd.setSecondaryProgress(100 - sdrom_percent);
                //用小字表示sd卡的内存用情况
                TextView sdcard_used = inflate.findViewById(R.id.rom_view_sdcard_free);
                sdcard_used.setText("Used : " + data.get(position).get("used sdcard"));
                TextView sdcard_total = inflate.findViewById(R.id.rom_view_sdcard_total);
                sdcard_total.setText("Total : " + data.get(position).get("sdcard size"));
                TextView downloadCacheSize = inflate.findViewById(R.id.download_cache_size);
                // Download cache and root sizes are shown unformatted, straight from the map.
                downloadCacheSize.setText(data.get(position).get("download cache size"));
                TextView rootSize = inflate.findViewById(R.id.root_size);
                rootSize.setText(data.get(position).get("root size"));
                container.addView(inflate);
                return inflate;
            } else if (position == 6) {
                View inflate = inflater.inflate(R.layout.screen_view, container, false);
                TextView display = inflate.findViewById(R.id.display);
                display.setText(dataFix(data.get(position).get("display")));
                TextView ratio = inflate.findViewById(R.id.ratio);
                ratio.setText(dataFix(data.get(position).get("ratio")));
                TextView density = inflate.findViewById(R.id.density);
                density.setText(dataFix(data.get(position).get("density")));
                TextView densityDpi = inflate.findViewById(R.id.density_dpi);
                densityDpi.setText(dataFix(data.get(position).get("densityDpi")));
                container.addView(inflate);
                return inflate;
            } else if (position == 7) {
                // Battery card. Apart from "Battery capacity", its keys are the string resources
                // t17 to t23. The receiver writes under the same lookups, so its values appear
                // here whenever the page is rebuilt.
                View inflate = inflater.inflate(R.layout.battery_view_1, container, false);
                inflate.setTag(position);
                TextView batteryCapacity = inflate.findViewById(R.id.battery_capacity);
                batteryCapacity.setText(data.get(position).get("Battery capacity"));
                TextView batteryStatus = inflate.findViewById(R.id.battery_status);
                batteryStatus.setText(data.get(position).get(getString(R.string.t17)));
                TextView batteryHealth = inflate.findViewById(R.id.battey_health);
                batteryHealth.setText(data.get(position).get(getString(R.string.t18)));
                TextView batteryPresent = inflate.findViewById(R.id.battery_present);
                batteryPresent.setText(data.get(position).get(getString(R.string.t19)));
                TextView batteryPlugged = inflate.findViewById(R.id.battery_plugged);
                batteryPlugged.setText(data.get(position).get(getString(R.string.t20)));
                TextView batteryVoltage = inflate.findViewById(R.id.battery_voltage);
                batteryVoltage.setText(data.get(position).get(getString(R.string.t21)));
                TextView batteryTemperature = inflate.findViewById(R.id.battery_temperature);
                batteryTemperature.setText(data.get(position).get(getString(R.string.t22)));
                TextView batteryTechnology = inflate.findViewById(R.id.battery_technology);
                batteryTechnology.setText(data.get(position).get(getString(R.string.t23)));
                TextView batteryTechnology1 = inflate.findViewById(R.id.battery_technology);
                batteryTechnology1.setText(data.get(position).get(getString(R.string.t23)));
                container.addView(inflate);
                // Kept so the receiver can update this card's text without waiting for the pager
                // to rebuild it.
                batteryView = inflate;
                return inflate;
            } else if (position == 8) {
                View view = inflater.inflate(R.layout.app_view, container, false);
                appRecyclerView = view.findViewById(R.id.root);
                // A non-empty Global.appInfos is shown at once. Otherwise the list is loaded off
                // the main thread and set later in onMessageEvent.
                if (Global.appInfos == null || Global.appInfos.isEmpty()) {
                    // AppUtils.getAppInfos runs on this worker thread, and its result goes into
                    // appInfos before the finish event is posted. A new thread starts every time
                    // this page is built while Global.appInfos is still null or empty.
                    new Thread(() -> {
                        Log.i(TAG, "开始异步加载APP信息");
                        appInfos = AppUtils.getAppInfos(context);
                        BaseEvent baseEvent = new BaseEvent();
                        baseEvent.setAction(Actions.APP_LOAD_FINISH);
                        EventBus.getDefault().post(baseEvent);
                        Log.i(TAG, "完成异步加载APP信息");
                    }).start();
                } else {
                    AppListAdapter appListAdapter = new AppListAdapter(context, Global.appInfos);
                    appRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                    appRecyclerView.setAdapter(appListAdapter);
                }
                container.addView(view);
                return view;
            }
            // Reached only for positions other than 0 to 8.
            return null;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page's root view as its key, so a page matches only its
            // own view.
            return view.equals(object);
        }

        private void setData(ArrayList<HashMap<String, String>> data) {
            // Swaps in the new list and calls notifyDataSetChanged. Because getItemPosition
            // returns POSITION_NONE, that rebuilds every page from the new maps.
            Log.i(TAG, "更新adapter数据");
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            Log.i(TAG, "获取page位置");
            // POSITION_NONE tells the ViewPager that no existing page is still valid. Each
            // notifyDataSetChanged therefore destroys and re-creates all pages, including card 8
            // and its app list.
            return POSITION_NONE;
        }
    }


    //窗口初始化后
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The search item must already be in the menu after the superclass call, since findItem
        // returns null otherwise. Attaching it to searchView lets the toolbar icon open the search
        // view.
        MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(true);
        searchView.setMenuItem(item);
        return true;
    }


    //电池广播信息接收器
    private class BatteryReceiver extends BroadcastReceiver {
        /**
         * Turns ACTION_BATTERY_CHANGED extras into readable strings in the map at index 7, under
         * the keys from R.string.t17 to t23. It then pushes them to the adapter, the suggestions
         * and the battery card. The receiver is registered without a handler, so this runs on the
         * main thread.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default of -1, or any code not listed, matches no case, so the status entry
            // keeps its previous value.
            int status_code = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            switch (status_code) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    data.get(7).put(getString(R.string.t17), "CHARGING");
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    data.get(7).put(getString(R.string.t17), "DISCHARGING");
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    data.get(7).put(getString(R.string.t17), "NOT CHARGING");
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    data.get(7).put(getString(R.string.t17), "FULL");
                    break;
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    data.get(7).put(getString(R.string.t17), "UNKNOWN");
                    break;
            }
            int health_code = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            // Health follows the same rule: an unmatched code leaves the stored value as it was.
            switch (health_code) {
                case BatteryManager.BATTERY_HEALTH_COLD:
                    data.get(7).put(getString(R.string.t18), "COLD");
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    data.get(7).put(getString(R.string.t18), "DEAD");
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    data.get(7).put(getString(R.string.t18), "GOOD");
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    data.get(7).put(getString(R.string.t18), "OVERHEAT");
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    data.get(7).put(getString(R.string.t18), "OVER VOLTAGE");
                    break;
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    data.get(7).put(getString(R.string.t18), "UNKNOWN");
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    data.get(7).put(getString(R.string.t18), "UNSPECIFIED FAILURE");
            }
            // Stored as "true" or "false"; a missing extra counts as false.
            boolean battery_present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            data.get(7).put(getString(R.string.t19), String.valueOf(battery_present));
            int battery_level = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);
            int battery_scale = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);
            // Only AC, USB and wireless codes are mapped. Any other value, including -1 when the
            // extra is missing, leaves the previous plug entry in place.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    data.get(7).put(getString(R.string.t20), "AC");
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    data.get(7).put(getString(R.string.t20), "USB");
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    data.get(7).put(getString(R.string.t20), "WIRELESS");
                    break;
            }
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // The voltage extra is read as millivolts, so 3850 becomes "3.85V"; a missing extra
            // gives -1 and shows "-0.001V".
            data.get(7).put(getString(R.string.t21), voltage / 1000.0f + "V");
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);//10 times of c
            // The temperature extra is in tenths of a degree, and integer division drops the
            // fraction. For example, 287 becomes "28°C", and the -1 default becomes "0°C".
            data.get(7).put(getString(R.string.t22), temperature / 10 + "°C");
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            data.get(7).put(getString(R.string.t23), technology);
            Log.i(TAG, "电池信息获取完毕");
            // The new ArrayList holds the same map objects as data. Passing it to setData rebuilds
            // all pages, and setSuggestions refreshes the search entries with the new battery
            // values.
            adapter.setData(new ArrayList<>(DeviceInfoActivity.this.data));
            setSuggestions();
            // batteryView stays null until card 7 has been built; once set, its fields are
            // overwritten with the values just stored.
            if (batteryView != null) {
                TextView batteryStatus = batteryView.findViewById(R.id.battery_status);
                batteryStatus.setText(DeviceInfoActivity.this.data.get(7).get(getString(R.string.t17)));

                TextView batteryHealth = batteryView.findViewById(R.id.battey_health);
                batteryHealth.setText(DeviceInfoActivity.this.data.get(7).get(getString(R.string.t18)));

                TextView batteryPresent = batteryView.findViewById(R.id.battery_present);
                batteryPresent.setText(DeviceInfoActivity.this.data.get(7).get(getString(R.string.t19)));

                TextView batteryPlugged = batteryView.findViewById(R.id.battery_plugged);
                batteryPlugged.setText(DeviceInfoActivity.this.data.get(7).get(getString(R.string.t20)));

                TextView batteryVoltage = batteryView.findViewById(R.id.battery_voltage);
                batteryVoltage.setText(DeviceInfoActivity.this.data.get(7).get(getString(R.string.t21)));

                TextView batteryTemperature = batteryView.findViewById(R.id.battery_temperature);
                batteryTemperature.setText(DeviceInfoActivity.this.data.get(7).get(getString(R.string.t22)));

                TextView batteryTechnology = batteryView.findViewById(R.id.battery_technology);
                batteryTechnology.setText(DeviceInfoActivity.this.data.get(7).get(getString(R.string.t23)));
                TextView batteryTechnology1 = batteryView.findViewById(R.id.battery_technology);
                batteryTechnology1.setText(DeviceInfoActivity.this.data.get(7).get(getString(R.string.t23)));

            }
        }
    }

    private void setupBatteryReceiver() {
        // The receiver is kept in a field so onDestroy can unregister it. Android hands the
        // current sticky battery broadcast to a newly registered receiver, so the battery values
        // fill in without waiting for a change.
        batteryReceiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    //窗口销毁
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check and reset mean the receiver is unregistered at most once.
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        // Pairs with the registration in onCreate, so events stop reaching this activity after it
        // is destroyed.
        EventBus.getDefault().unregister(this);
        Log.i(TAG, "main activity销毁");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The data list is not rebuilt here, so the refresh redraws values gathered in onCreate.
        // That is why the toast asks for a restart to show the phone information.
        if (requestCode == PermissionUtils.PERMISSION_REQ_CODE) {
            Log.i(TAG, "");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            Toast.makeText(context, "you need to restart to get the phone information", Toast.LENGTH_LONG).show();
        }
    }
}
