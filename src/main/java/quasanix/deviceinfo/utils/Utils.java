/*
 * Collects device details into string maps for display. createData is the entry point: it gathers
 * CPU, memory, phone, build, network, storage, screen and battery maps from this class and the
 * other utility classes into one list, in a fixed order. The other methods are standalone helpers
 * for unit conversion, root detection, replacing empty values, checking the foreground and naming
 * API levels. Nothing is cached, so every call reads the system again.
 */
package quasanix.deviceinfo.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Utils {
    private static String TAG = Utils.class.getSimpleName();

    /**
     * Divides by 1024 twice and keeps two decimals, formatted with the default locale: 1572864
     * bytes gives 1.50, and the decimal mark can be a comma. A null argument throws when it is
     * unboxed.
     */
    public static String byteToMb(Long mem) {
        return String.format("%.2f", ((1.0 * mem) / 1024) / 1024);
    }

    /**
     * Same as byteToMb with a third division; 3221225472 bytes gives 3.00.
     */
    public static String byteToGb(Long mem) {
        return String.format("%.2f", (((1.0 * mem) / 1024) / 1024) / 1024);
    }

    /**
     * Integer division truncates: 1500 bytes gives 1, and anything under 1024 gives 0.
     */
    public static Long byteTokb(Long mem) {
        return mem / 1024;
    }
    public static HashMap<String, String> getDeviceInfos() {
        // Keys are taken from this array by index, so reordering it changes which label each Build
        // field is stored under.
        String[] buildInfo = {"brand", "model", "android version", "id", "menufacturer", "device", "hard ware",
                "fingerprint", "serial", "host", "board", "bootloader", "cpu abi"};
        HashMap<String, String> device = new HashMap<>();
        device.put(buildInfo[0], Build.BRAND);// 品牌
        device.put(buildInfo[1], Build.MODEL);// 型号
        // Stored as the numeric API level, not a release name; apiValue2AndroidVersion can turn it
        // into a name.
        device.put(buildInfo[2], Build.VERSION.SDK_INT + "");// 系统版本
        device.put(buildInfo[3], Build.ID);// 修订版本序列
        device.put(buildInfo[4], Build.MANUFACTURER);// 硬件生产商
        device.put(buildInfo[5], Build.DEVICE);// 驱动名
        device.put(buildInfo[6], Build.HARDWARE);// 硬件名
        device.put(buildInfo[7], Build.FINGERPRINT);// 硬件识别代码
        device.put(buildInfo[8], Build.SERIAL);// 硬件序列号
        device.put(buildInfo[9], Build.HOST);// 编译主机
        device.put(buildInfo[10], Build.BOARD);// 主板名
        device.put(buildInfo[11], Build.BOOTLOADER);// bootloader版本号
        device.put(buildInfo[12], Build.CPU_ABI);// cpu指令集
        return device;
    }


    /**
     * 返回电话 相关信息
     */
    public static HashMap<String, String> getPhoneInfos(Activity activity) {
        TelephonyManager mTelephonyMgr = (TelephonyManager)activity
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The check below reads the grant state right after this call, so a grant that arrives
        // later is seen only on a later call.
        PermissionUtils.accessPermission(Manifest.permission.READ_PHONE_STATE,activity);
        String[] phoneInfo = {"imei", "phone num", "sim serial num", "sim country", "sim operator name",
                "network country iso", "network operator name",
                "network type", "phone type", "sim status", "isRooted"};

        HashMap<String, String> phone = new HashMap<>();

        // Without READ_PHONE_STATE only the isRooted entry is filled; the other ten keys are left
        // out of the map rather than set to N/A.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // The IMEI and SIM serial entries are always N/A; no read is attempted for them.
            phone.put(phoneInfo[0], "N/A");// 设备唯一标识码
            // Only the phone number read is guarded, so an exception there stores N/A instead of
            // ending the method.
            try {
                phone.put(phoneInfo[1], mTelephonyMgr.getLine1Number());// 电话号码
            } catch (Exception e) {
                phone.put(phoneInfo[1], "N/A");// 电话号码
            }

            phone.put(phoneInfo[2], "N/A");// sim卡序列号
            phone.put(phoneInfo[3], mTelephonyMgr.getSimCountryIso());// sim卡所属国家
            phone.put(phoneInfo[4], mTelephonyMgr.getSimOperatorName());// sim卡运营商名称
            phone.put(phoneInfo[5], mTelephonyMgr.getNetworkCountryIso());// 电信网络所属国家
            phone.put(phoneInfo[6], mTelephonyMgr.getNetworkOperatorName());// 电信网络名称
            // Network type and SIM state are stored as raw integer codes from TelephonyManager,
            // not as names.
            phone.put(phoneInfo[7], "" + mTelephonyMgr.getNetworkType());// 电信网络类型
            int phoneType = mTelephonyMgr.getPhoneType();
            String typeStr = "";
            // A phone type other than the four listed leaves typeStr empty.
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    typeStr = "None";
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    typeStr = "CDMA";
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    typeStr = "GSM";
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    typeStr = "SIP";
                    break;
            }
            phone.put(phoneInfo[8], typeStr); // 电话类型
            phone.put(phoneInfo[9], "" + mTelephonyMgr.getSimState()); // 状态
        }
        // Root status is recorded whether or not the permission was granted.
        if (isRooted()) {
            phone.put(phoneInfo[10], "rooted"); // 是否root
        } else {
            phone.put(phoneInfo[10], "not root"); // 是否 not root
        }

        return phone;
    }
    /**
     * 判断 user 是否为 root 用户
     */
    public static boolean isRooted() {
        String buildTags = android.os.Build.TAGS;
        // A build signed with test keys carries test-keys in its tags, and that alone counts as
        // rooted.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        try {
            // Second check: if this APK path exists the device counts as rooted; an exception
            // during the check counts as not rooted.
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            // 无法访问时视为未root
        }
        return false;
    }

    /**
     * Null and empty both become N/A; whitespace-only strings are returned unchanged.
     */
    public static String dataFix(String str) {
        if (str == null) {
            return "N/A";
        }
        if (str.isEmpty()) {
            return "N/A";
        }
        return str;
    }

    public static ArrayList<HashMap<String, String>> createData(Context context) {
        // Entries are appended in this fixed order: CPU, memory, phone, build, network, storage,
        // screen, battery, then an empty map.
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        try {
            Log.i(TAG, "CPU NAME : " + CPUUtils.getCpuName());
            Log.i(TAG, "CPU FREQ : " + CPUUtils.getCpuMaxFreq());
            ArrayList<HashMap<String, String>> infoList = CPUUtils.getCPUInfos();
            HashMap<String, String> itemMap = new HashMap<>();
            String HARDWARE = "Hardware";
            String MODEL_NAME = "model name";
            // Values come from the first CPU entry. get(0) throws if getCPUInfos returns an empty
            // list, and that exception is not the IOException caught below.
            if (StringUtils.isEmpty(infoList.get(0).get(MODEL_NAME))) {
                itemMap.put("CPU_NAME", CPUUtils.getCpuName());
            } else {
                itemMap.put("CPU_NAME", infoList.get(0).get(MODEL_NAME));
            }

            // CPU_FREQ is added only when a nonzero maximum frequency is read, while CPU_FEQ is
            // always added from the first entry's cpu MHz field.
            if (CPUUtils.getCpuMaxFreq().longValue() != 0) {
                itemMap.put("CPU_FREQ", CPUUtils.getCpuMaxFreq() + "MHZ");
            }
            itemMap.put("CPU_FEQ", infoList.get(0).get("cpu MHz") + "MHZ");
            // The count is the number of CPU entries returned; for example, four entries give 4.
            itemMap.put("CPU_COUNT", infoList.size() + "");
            itemMap.put("CPU_CACHE_SIZE", infoList.get(0).get("cache size"));
            itemMap.put("CLFLUSH_SIZE", infoList.get(0).get("clflush size"));
            // Hardware is read from the last entry, not the first.
            itemMap.put("HARDWARE", infoList.get(infoList.size() - 1).get(HARDWARE));
            list.add(itemMap);
            list.add(MemUtils.getMeminfos());

            // These casts require the context to be an Activity; any other Context throws
            // ClassCastException, which is not caught.
            list.add(getPhoneInfos((Activity) context));

            list.add(getDeviceInfos());


            list.add(NetworkUtils.getNetworkType(context));


            // Each RomUtils call builds its own StatFs, so the values are read at slightly
            // different moments and may not add up exactly.
            HashMap<String, String> romItem = new HashMap<>();
            romItem.put("sdcard size", RomUtils.getSDTotalSize((Activity) context));
            romItem.put("rom size", RomUtils.getRomTotalSize((Activity) context));

            romItem.put("available rom size", RomUtils.getRomAvailableSize(context));
            romItem.put("available sdcard size", RomUtils.getSDAvailableSize(context));
            // The percent entries hold the raw fraction as text, such as 0.25, not 25.
            romItem.put("sdcard available percent", "" + RomUtils.getSdcardAvailablePercent(context));
            romItem.put("rom available percent", "" + RomUtils.getRomAvailablePercent(context));

            romItem.put("used rom", RomUtils.getUsedRom(context));
            romItem.put("used sdcard", RomUtils.getUsedSdcard(context));
            romItem.put("download cache size", RomUtils.getDownLoadCache(context));
            romItem.put("root size", RomUtils.getRootSize(context));
            list.add(romItem);

            // These log lines query the file systems again instead of reusing the values stored
            // above.
            Log.i(TAG, "sdcard size : " + RomUtils.getSDTotalSize((Activity) context));
            Log.i(TAG, "rom size : " + RomUtils.getRomTotalSize((Activity) context));
            Log.i(TAG, "available rom size : " + RomUtils.getRomAvailableSize(context));
            Log.i(TAG, "available sdcard size : " + RomUtils.getSDAvailableSize(context));

            list.add(ScreenUtils.getScreen((Activity) context));
            list.add(BatteryUtils.getBatteryInfos(context));
            list.add(new HashMap<String, String>());
            return list;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 判断本应用是否在前台
     *
     * @return 是否在前台
     */
    public static boolean isAppInForeground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for only the top task. getRunningTasks is deprecated, and on newer Android versions
        // it returns only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> rti = activityManager.getRunningTasks(1);
        if (rti.size() <= 0) return false;
        Log.i("log", "classname is " + rti.get(0).topActivity.getClassName());
        // The app counts as foreground when the top activity's class name contains this package
        // prefix.
        return (rti.get(0).topActivity.getClassName().contains("quasanix.deviceinfo"));
    }

    public static String apiValue2AndroidVersion(int apiLevel) {
        String result;
        // Only API levels 21 to 26 are mapped, and any other level gives unknown; for example, 23
        // gives Android 6.0.
        switch (apiLevel) {
            case 26:
                result = "Android 8.0";
                break;
            case 25:
                result = "Android Android 7.1.1";
                break;
            case 24:
                result = "Android 7.0";
                break;
            case 23:
                result = "Android 6.0";
                break;
            case 22:
                result = "Android 5.1";
                break;
            case 21:
                result = "Android 5.0";
                break;
            default:
                result = "unknown";
                break;
        }
        return result;
    }
}
