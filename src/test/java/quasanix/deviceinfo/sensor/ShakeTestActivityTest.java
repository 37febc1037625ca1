/*
 * Starts ShakeTestActivity and reads the last vibration length from Robolectric's ShadowVibrator.
 * With the slider untouched a click must vibrate for 500 ms; after setProgress(1200) on the
 * BubbleSeekBar the next click must use 1200 ms, so the slider value has to reach the click
 * handler.
 */
package quasanix.deviceinfo.sensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.xw.repo.BubbleSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.shaketest.ShakeTestActivity;

/** Vibration test: vibrates for 500 ms until the slider chooses another time, then for that time. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTestActivityTest {

    @Test
    public void vibratesForTheChosenTime() {
        ShakeTestActivity activity = Robolectric.buildActivity(ShakeTestActivity.class).setup().get();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));

        activity.findViewById(R.id.start_vibrate).performClick();
        // getMilliseconds returns the duration of the most recent vibrate call.
        assertEquals(500, vibrator.getMilliseconds());

        ((BubbleSeekBar) activity.findViewById(R.id.bubbleSeekBar)).setProgress(1200);
        activity.findViewById(R.id.start_vibrate).performClick();
        assertEquals(1200, vibrator.getMilliseconds());
    }
}
