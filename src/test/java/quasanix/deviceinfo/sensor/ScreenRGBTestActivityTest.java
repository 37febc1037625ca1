/*
 * Launches ScreenRGBTestActivity, takes the content frame's first child as the full-screen view,
 * and checks its colour before each click. The expected list has six entries with the last
 * repeating the first, so the sixth check proves the cycle wraps after black.
 */
package quasanix.deviceinfo.sensor;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest.ScreenRGBTestActivity;

/** Screen RGB test: one solid colour fills the screen, the next one comes on each tap, then it starts over. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRGBTestActivityTest {

    @Test
    public void eachTapShowsTheNextColour() {
        ScreenRGBTestActivity activity = Robolectric.buildActivity(ScreenRGBTestActivity.class).setup().get();
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int[] expected = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.RED};
        for (int colour : expected) {
            // Any background other than a ColorDrawable throws ClassCastException here.
            assertEquals(colour, ((ColorDrawable) screen.getBackground()).getColor());
            screen.performClick();
        }
    }
}
