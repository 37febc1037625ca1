/*
 * Vibrates the device once for the given number of milliseconds through the system vibrator
 * service.
 */
package quasanix.deviceinfo.utils;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

public class VibratorUtils {

    public static void  vibrate (Activity activity,long milliseconds){
        Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }
}
