/*
 * Room entity with one row for each recorded use of a function.
 */
package quasanix.deviceinfo.db.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 功能使用记录，time为毫秒时间戳字符串
 */
@Entity
public class FunctionUsage {

    /**
     * Leave id at 0 before inserting, and Room assigns the next value.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    // 功能名称
    public String functionName;

    // 使用时间
    public String time;
}
