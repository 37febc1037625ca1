/*
 * Returns how many of three daily uses of a named function remain, counting its stored usage
 * records from the last 24 hours.
 */
package quasanix.deviceinfo.utils

import android.content.Context

import quasanix.deviceinfo.helpers.DBHelper

object FunctionUsageChecker {
    private const val COUNT_LIMIT = 3
    private const val WINDOW = 24 * 60 * 60 * 1000

    fun getAvailableCount(context: Context, functionName: String): Int {
        val db = DBHelper.getRoomDatabase(context)
        val usages = db?.functionUsageDao()?.findByFunctionName(functionName)
        val currentTimeMillis = System.currentTimeMillis()
        var count = 0
        usages?.forEach {
            //计算24小时内调用次数
            if (currentTimeMillis - it.time.toLong() < WINDOW) {
                count++
            }
        }
        // With a null database or no records this is 3; more than three recent records give a
        // negative value.
        return COUNT_LIMIT - count
    }
}
