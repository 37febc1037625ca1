/*
 * Builds a map of battery facts for display. The design capacity comes by reflection from the
 * platform's power profile, and the rest comes from the sticky battery broadcast, which
 * registerReceiver with a null receiver returns without registering anything. status, health and
 * plugged turn raw codes into labels, and a missing extra becomes "N/A" or "UNKNOWN", so every key
 * is always present in the map.
 */
package quasanix.deviceinfo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.HashMap;

import quasanix.deviceinfo.R;

/**
 * Battery facts: the design capacity and the last ACTION_BATTERY_CHANGED broadcast, keyed like
 * DeviceInfoActivity's battery receiver ("Battery capacity" and the strings t17 to t23).
 */
public class BatteryUtils {

    public static HashMap<String, String> getBatteryInfos(Context context) {
        HashMap<String, String> battery = new HashMap<>();
        battery.put("Battery capacity", getBatteryCapacity(context));
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            // no battery broadcast yet: only the charging state is known, from BatteryManager
            intent = new Intent();
        }
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // BatteryManager is asked only when the broadcast gave no status; if the device is not
        // charging, its BATTERY_PROPERTY_STATUS code is passed to status() for a label.
        if (status == -1 && manager != null) {
            status = manager.isCharging() ? BatteryManager.BATTERY_STATUS_CHARGING
                    : manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
        }
        battery.put(context.getString(R.string.t17), status(status));
        battery.put(context.getString(R.string.t18), health(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)));
        // hasExtra tells a missing extra apart from a real false, which the default of
        // getBooleanExtra cannot do.
        battery.put(context.getString(R.string.t19), intent.hasExtra(BatteryManager.EXTRA_PRESENT)
                ? String.valueOf(intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) : "N/A");
        battery.put(context.getString(R.string.t20), plugged(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)));
        // EXTRA_VOLTAGE is in millivolts, so 3850 gives 3.85V.
        battery.put(context.getString(R.string.t21), intent.hasExtra(BatteryManager.EXTRA_VOLTAGE)
                ? intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) / 1000.0f + "V" : "N/A");
        // EXTRA_TEMPERATURE is in tenths of a degree, and integer division drops the fraction, so
        // 315 gives 31°C.
        battery.put(context.getString(R.string.t22), intent.hasExtra(BatteryManager.EXTRA_TEMPERATURE)
                ? intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10 + "°C" : "N/A");
        battery.put(context.getString(R.string.t23), Utils.dataFix(intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)));
        return battery;
    }

    /**
     * Design capacity in mAh from the platform's power profile, or "N/A".
     */
    private static String getBatteryCapacity(Context context) {
        try {
            // PowerProfile is not public API, so it is reached by reflection; any Throwable, such
            // as a missing class or method, ends in "N/A".
            Object profile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(context);
            double mah = (double) profile.getClass().getMethod("getBatteryCapacity").invoke(profile);
            // A capacity of zero or less counts as unknown; otherwise the fraction is cut off, so
            // 3000.7 gives 3000 mAh.
            if (mah > 0) {
                return (int) mah + " mAh";
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "N/A";
    }

    /**
     * -1, used when no status is known, falls to UNKNOWN.
     */
    private static String status(int code) {
        switch (code) {
            case BatteryManager.BATTERY_STATUS_CHARGING: return "CHARGING";
            case BatteryManager.BATTERY_STATUS_DISCHARGING: return "DISCHARGING";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: return "NOT CHARGING";
            case BatteryManager.BATTERY_STATUS_FULL: return "FULL";
            default: return "UNKNOWN";
        }
    }

    private static String health(int code) {
        switch (code) {
            case BatteryManager.BATTERY_HEALTH_COLD: return "COLD";
            case BatteryManager.BATTERY_HEALTH_DEAD: return "DEAD";
            case BatteryManager.BATTERY_HEALTH_GOOD: return "GOOD";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT: return "OVERHEAT";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return "OVER VOLTAGE";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: return "UNSPECIFIED FAILURE";
            default: return "UNKNOWN";
        }
    }

    private static String plugged(int code) {
        switch (code) {
            case BatteryManager.BATTERY_PLUGGED_AC: return "AC";
            case BatteryManager.BATTERY_PLUGGED_USB: return "USB";
            case BatteryManager.BATTERY_PLUGGED_WIRELESS: return "WIRELESS";
            // EXTRA_PLUGGED is 0 when the device runs on battery, so 0 reads NONE, while -1 for a
            // missing extra reads N/A.
            case 0: return "NONE";
            default: return "N/A";
        }
    }
}
