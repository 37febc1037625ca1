/*
 * Wraps Android runtime permission checks and requests for an Activity. The single-permission
 * overload requests only that permission when it is missing. The array overload requests all of
 * them once any one is missing, provided the app targets API 23 or later. requestAllFilePermission
 * opens the all-files access settings above Android 10 and requests the two storage permissions
 * otherwise. Results arrive in the Activity's onRequestPermissionsResult, not here.
 */
package quasanix.deviceinfo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 权限工具类
 */
public class PermissionUtils {

    private static String TAG = "PermissionUtils";

    /**
     * Request code for the single-permission overload; as an int static field, it is 0 until
     * assigned, while the array overload uses 1.
     */
    public static int PERMISSION_REQ_CODE;

    /**
     * 申请某个权限
     */
    public static void accessPermission(String permit, Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, permit) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{
                                permit
                        },
                        PERMISSION_REQ_CODE
                );
        }
    }

    /**
     * 申请某(些)个权限
     */
    public static void accessPermission(String[] permits, Activity activity) {

        if (!checkPermissionAllGranted(permits, activity)) {

            // Stays 0 if the package lookup fails, which skips the request entirely.
            int targetSdkVersion = 0;
            try {
                final PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Apps targeting below API 23 receive permissions at install time, so no request is
            // made for them.
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(
                        activity,
                        permits,
                        1
                );
            }

        }
    }

    /**
     * 是否所有权限都通过了
     */
    public static boolean checkPermissionAllGranted(String[] permits, Activity activity) {
        // An empty array returns true, so no request follows.
        for (String permit : permits) {
            if (ContextCompat.checkSelfPermission(activity, permit) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    public static void requestAllFilePermission(Activity activity) {
        // Above Q means Android 11 and later, where broad file access is granted through a
        // settings screen rather than a runtime prompt.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // 是否有所有文件的管理权限
            boolean isRomManager = Environment.isExternalStorageManager();
            if (!isRomManager) {
                try {
                    Uri uri = Uri.parse("package:quasanix.deviceinfo");
                    Intent getPermission = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                    getPermission.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the URI given to the constructor with one built from the running
                    // package name, so the screen opens for this app.
                    getPermission.setData(Uri.parse(String.format("package:%s",
                            activity.getApplicationContext().getPackageName())));
                    activity.startActivity(getPermission);
                } catch (Exception e) {
                    // If the per-app screen cannot be started, falls back to the general all-files
                    // access list.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    activity.startActivity(intent);
                }
            }
        }else{
            accessPermission(
                    new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    activity
            );
        }
    }

}
