/*
 * Builds a list describing each package the PackageManager reports as installed, copying name,
 * icon, label, install and update times, gids, requested permissions, shared user id and version
 * fields into one AppInfo per package. The whole scan sits in one try block, so a failure anywhere
 * returns whatever was gathered before it rather than throwing.
 */
package quasanix.deviceinfo.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import quasanix.deviceinfo.db.models.AppInfo;
import quasanix.deviceinfo.views.components.SeriDrawable;

public class AppUtils {

    private static String TAG = "AppUtils";

    public static List<AppInfo> getAppInfos(Context context) {

        List<AppInfo> appInfos = new ArrayList<>();

        PackageManager pckManager = context.getPackageManager();

        // 取得系统安装的所有软件信息
        try {
            // GET_PERMISSIONS fills requestedPermissions and GET_ACTIVITIES fills the activity
            // list; without the first flag, the copied permission array would be null.
            List<PackageInfo> packageInfo = context.getPackageManager().getInstalledPackages(
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES
            ); // 获取包列表

            for (PackageInfo info : packageInfo) {

                AppInfo appInfo    = new AppInfo();
                appInfo.setPackageName(info.packageName);
                appInfo.setIcon(new SeriDrawable(info.applicationInfo.loadIcon(pckManager)));
                appInfo.setLabel(info.applicationInfo.loadLabel(pckManager).toString());
                appInfo.setFirstInstallTime(info.firstInstallTime);
                appInfo.setGids(info.gids);
                // Apex is not detected here; each entry is marked false.
                appInfo.setApex(false);

                appInfo.setLastUpdateTime(info.lastUpdateTime);
                appInfo.setRequestedPermissions(info.requestedPermissions);
                appInfo.setSharedUserId(info.sharedUserId);
                appInfo.setVersionCode(info.versionCode);
                appInfo.setVersionName(info.versionName);

                appInfos.add(appInfo);
            }

        } catch (Throwable e) {
            // Catching Throwable ends the loop at the first bad package, and the list built so far
            // is still returned below.
            e.printStackTrace();
        }
        return appInfos;
    }
}
