/*
 * Tests that SettingActivity switches control the home screen sections, and that AboutActivity
 * shows the app's name and version. sectionShown builds a fresh HomeActivity for each probe, so it
 * reflects the switch value as stored, not a screen built before the click. The last part of the
 * switch test uses new SettingActivity instances to check that a switch's state survives
 * reopening.
 */
package quasanix.deviceinfo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quasanix.deviceinfo.TestSupport.settle;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.views.AboutActivity;
import quasanix.deviceinfo.views.HomeActivity;
import quasanix.deviceinfo.views.SettingActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SettingsAboutTest {

    /**
     * isShown is true only when the view and all of its ancestors are visible, so a hidden section
     * container also counts as not shown.
     */
    private static boolean sectionShown(int titleId) throws InterruptedException {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        boolean shown = home.findViewById(titleId).isShown();
        // Each probe finishes its home activity, so probes do not pile up open activities.
        home.finish();
        return shown;
    }

    @Test
    public void eachSwitchHidesAndShowsItsHomeSection() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The favourites section also needs a favourite to show.
        AppPreferences.addFavoriteFunction(settings, settings.getString(R.string.t373));
        // Each row pairs a switch id with the title id of the home section it controls.
        int[][] switchAndSection = {
                {R.id.switch_new_functions, R.id.new_functions_title},
                {R.id.switch_favorite_functions, R.id.favorite_functions_title},
                {R.id.switch_recently_blogs, R.id.recently_blogs_title},
                {R.id.switch_recommend_functions, R.id.recommend_functions_title},
        };
        for (int[] pair : switchAndSection) {
            CompoundButton toggle = settings.findViewById(pair[0]);
            // All four switches start checked, so the first click turns a section off and the
            // second turns it back on.
            assertTrue(toggle.isChecked());
            toggle.performClick();
            assertFalse(sectionShown(pair[1]));
            toggle.performClick();
            assertTrue(sectionShown(pair[1]));
        }
        // A new instance confirms that the switch reads its stored value; clicking here turns
        // recent blogs off.
        Activity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((CompoundButton) reopened.findViewById(R.id.switch_recently_blogs)).performClick();
        Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.switch_recently_blogs)).isChecked());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.app_name)).getText().toString());
        // The version text is compared with a fixed literal, so changing the app version means
        // updating this expectation.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }
}
