// Stand-in for EasyImageCompressor (com.github.ZS-ZhangsShun:EasyImageCompressor, not served here): byte counts as
// readable text.
package com.zs.easy.imgcompress.util;

import java.util.Locale;

public class GBMBKBUtil {
    /** 512 gives "512B", 2048 gives "2.00KB", then MB and GB the same way. */
    public static String getSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int i = 0;
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[i]);
    }
}
