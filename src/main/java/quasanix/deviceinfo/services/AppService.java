/*
 * Bound service whose onBind logs, calls a CPU-monitor setup method, and returns null, so binding
 * clients receive no IBinder.
 */
package quasanix.deviceinfo.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 应用服务
 */
public class AppService extends Service {

    private String TAG = "AppService";

    @Override
    public IBinder onBind(Intent intent) {

        Log.i(TAG, "服务绑定");

        // 初始化CPU监控服务
        initCPUMonitor();

        return null;
    }

    /**
     * 初始化CPU监控服务
     */
    private void initCPUMonitor() {

        Log.i(TAG, "初始化CPU监控服务");
    }

}
