/*
 * Formats times as strings through a new SimpleDateFormat on each call, using the device's default
 * time zone and locale. Long values are epoch milliseconds, and Firebase Timestamps are converted
 * to Date first.
 */
package quasanix.deviceinfo.utils;

import com.google.firebase.Timestamp;

import java.text.SimpleDateFormat;

public class TimesUtils {

    public static String long2TimeStr(long times) {
        String date = null;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        date = format.format(times);
        return date;
    }

    public static String long2TimeStrOnlyDate(long times) {
        String date = null;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd");
        date = format.format(times);
        return date;
    }

    public static String timestamp2TimeStr(Timestamp times) {
        String date = null;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        // A null Timestamp throws here.
        date = format.format(times.toDate());
        return date;
    }
}
