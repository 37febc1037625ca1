/*
 * Room database with a single FunctionUsage table; Room generates the implementation and the DAO.
 */
package quasanix.deviceinfo.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import quasanix.deviceinfo.db.dao.FunctionUsageDao;
import quasanix.deviceinfo.db.models.FunctionUsage;

/**
 * Any change to FunctionUsage's columns needs a higher version and a migration.
 */
@Database(entities = {FunctionUsage.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract FunctionUsageDao functionUsageDao();
}
