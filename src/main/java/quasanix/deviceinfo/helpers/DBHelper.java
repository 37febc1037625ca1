/*
 * Builds one Room AppDatabase for each application context the first time it is needed, using
 * double-checked locking, and hands that same instance to every caller.
 */
package quasanix.deviceinfo.helpers;

import android.content.Context;

import androidx.room.Room;

import quasanix.deviceinfo.db.AppDatabase;

/**
 * Room数据库入口，整个应用共用一个实例
 */
public class DBHelper {

    private static final String DB_NAME = "device_info.db";
    /**
     * volatile, so a thread that skips the lock still sees a fully built instance.
     */
    private static volatile AppDatabase roomDatabase;
    private static Context appContext;

    public static AppDatabase getRoomDatabase(Context context) {
        // 应用上下文变了(例如测试中重新创建Application)时重新打开数据库
        if (roomDatabase == null || appContext != context.getApplicationContext()) {
            synchronized (DBHelper.class) {
                // Checked again under the lock so that two threads arriving together build only
                // one database.
                if (roomDatabase == null || appContext != context.getApplicationContext()) {
                    appContext = context.getApplicationContext();
                    // The application context is used so the database does not hold on to an
                    // Activity.
                    roomDatabase = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DB_NAME).build();
                }
            }
        }
        return roomDatabase;
    }
}
