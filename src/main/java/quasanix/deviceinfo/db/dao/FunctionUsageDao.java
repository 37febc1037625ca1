/*
 * Room access to FunctionUsage rows: it appends usage records and reads back every record for one
 * function.
 */
package quasanix.deviceinfo.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import quasanix.deviceinfo.db.models.FunctionUsage;

@Dao
public interface FunctionUsageDao {

    @Insert
    void insert(FunctionUsage functionUsage);

    /**
     * This is an exact match and returns an empty list when no row matches.
     */
    @Query("SELECT * FROM FunctionUsage WHERE functionName = :functionName")
    List<FunctionUsage> findByFunctionName(String functionName);
}
