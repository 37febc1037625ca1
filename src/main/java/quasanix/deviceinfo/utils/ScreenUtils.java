package quasanix.deviceinfo.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.util.HashMap;

/**
 * Screen facts of the activity's display.
 */
public class ScreenUtils {

    /**
     * "display" as width x height in pixels, "ratio" as the reduced height:width ratio,
     * "density" and "densityDpi".
     */
    public static HashMap<String, String> getScreen(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        HashMap<String, String> screen = new HashMap<>();
        screen.put("display", width + " x " + height);
        int gcd = gcd(width, height);
        if (gcd > 0) {
            screen.put("ratio", Math.max(width, height) / gcd + ":" + Math.min(width, height) / gcd);
        }
        screen.put("density", String.valueOf(metrics.density));
        screen.put("densityDpi", String.valueOf(metrics.densityDpi));
        return screen;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
