/*
 * Reads capacity figures for the data directory, external storage, the download cache directory
 * and the system root. Each call builds a new StatFs on the path, so every result reflects the
 * file system at that moment and no state is kept between calls. Sizes are block counts multiplied
 * by block size, turned into short human-readable strings through Formatter with the caller's
 * Context. The two percent methods return a raw fraction instead of a string.
 */
package quasanix.deviceinfo.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;

/**
 * rom的工具类
 */
class RomUtils {

    /**
     * rom可用占比
     */
    static double getRomAvailablePercent(Context context) {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Returns a fraction from 0 to 1, not a percent: 250000 free of 1000000 blocks gives 0.25.
        // Multiplying by 1.0 first forces floating-point division, and a reported total of zero
        // blocks gives NaN.
        return 1.0 * availableBlocks / totalBlocks;
    }



    /**
     * 返回手机的可用存储空间信息
     */
    static String getRomAvailableSize(Context context) {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Available blocks are the ones free to apps, which can be fewer than all free blocks;
        // 1000 blocks of 4096 bytes give 4096000 bytes before formatting.
        return Formatter.formatFileSize(context,availableBlocks * blockSize);
    }

    /**
     * 返回手机的存储空间
     */
    static String getRomTotalSize(Activity activity) {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        // The Activity parameter is used only as the Context for formatting.
        return Formatter.formatFileSize(activity,blockSize * totalBlocks);

    }


    /**
     * 返回sd卡的可用存空间
     */
    static String getSDAvailableSize(Context context) {
        // Same computation as the data-directory version, but against the path Environment reports
        // for external storage.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return Formatter.formatFileSize(context,availableBlocks * blockSize);
    }


    /**
     * 返回sd卡的存储空间
     */
    static String getSDTotalSize(Activity activity) {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return Formatter.formatFileSize(activity,blockSize * totalBlocks);
    }

    /**
     * sdcard可用占比
     */
    static double getSdcardAvailablePercent(Context context) {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // The fraction of external storage blocks that are free, computed like the data-directory
        // fraction.
        return 1.0 * availableBlocks / totalBlocks;
    }


    /**
     * 已使用的rom空间
     */
    static String getUsedRom(Context context) {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Used space is derived rather than read: total blocks minus available blocks, times block
        // size. Blocks the file system reserves therefore count as used, so used plus available
        // always equals the total.
        return Formatter.formatFileSize(context,(totalBlocks -availableBlocks) * blockSize);
    }

    /**
     * sdcard已使用空间
     */
    static String getUsedSdcard (Context context) {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return Formatter.formatFileSize(context,(totalBlocks -availableBlocks) * blockSize);
    }

    /**
     * download缓存
     */
    static String getDownLoadCache(Context context) {
        // Reports the full capacity of the file system that holds the download cache directory,
        // not the size of the files in it.
        File path = Environment.getDownloadCacheDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();

        return Formatter.formatFileSize(context,blockSize * stat.getBlockCountLong());
    }


    /**
     * root 目录 /system
     */
    static String getRootSize(Context context) {
        File path = Environment.getRootDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();

        // The total capacity of the file system at the system root directory.
        return Formatter.formatFileSize(context,blockSize * stat.getBlockCountLong());
    }
}
