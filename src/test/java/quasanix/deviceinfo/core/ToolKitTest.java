/*
 * Tests for the tool screens. One test opens every registered tool, including the finance tools,
 * and checks that each builds as its own activity class; outside base URLs point at the local
 * machine while it runs. The other tests open ToolKitActivity with a "type" extra. They check that
 * the grid choice is kept across reopening, that a starred tool appears on the home screen, and
 * that the fourth launch of a tool is blocked by a dialog whose positive button opens ProActivity.
 */
package quasanix.deviceinfo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.deviceinfo.TestSupport.findText;
import static quasanix.deviceinfo.TestSupport.itemWith;
import static quasanix.deviceinfo.TestSupport.settle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import quasanix.deviceinfo.Functions;
import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.db.models.FunctionDetails;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.views.HomeActivity;
import quasanix.deviceinfo.views.pro.ProActivity;
import quasanix.deviceinfo.views.tools.ToolKitActivity;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityBMICalculator;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ToolKitTest {

    @Test
    public void everyRegisteredToolOpens() throws InterruptedException {
        // The finance list is added separately, so the loop covers tools that
        // getAllFunctionDetails does not return.
        Functions functions = Functions.getInstance(RuntimeEnvironment.getApplication());
        List<FunctionDetails> tools = new ArrayList<>(functions.getAllFunctionDetails());
        tools.addAll(functions.getFinanceFunctionDetails());
        // outside calls go to this machine only (a closed port), never to the addresses the code names
        String currencyBase = System.setProperty("quasanix.currency.base", "http://127.0.0.1:9/");
        String aiBase = System.setProperty("quasanix.ai.base", "http://127.0.0.1:9");
        // the wooden fish loads its sound as it opens: the device's player knows it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://quasanix.deviceinfo/" + R.raw.muyu)), new ShadowMediaPlayer.MediaInfo(350, 0));
        for (FunctionDetails tool : tools) {
            Activity activity = Robolectric.buildActivity(tool.getFunctionActivity()).setup().get();
            settle();
            // The function key is the failure message, so a failing assertion names the tool that
            // opened the wrong class.
            assertEquals(tool.getFunctionKey(), tool.getFunctionActivity(), activity.getClass());
        }
        restore("quasanix.currency.base", currencyBase);
        restore("quasanix.ai.base", aiBase);
    }

    private static void restore(String key, String value) {
        // A null previous value means the property was unset; System.setProperty rejects a null
        // value, so the key is cleared instead.
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }

    private static Activity openKit(int type) throws InterruptedException {
        // The "type" extra selects which kit ToolKitActivity shows.
        Intent intent = new Intent().putExtra("type", type);
        Activity kit = Robolectric.buildActivity(ToolKitActivity.class, intent).setup().get();
        settle();
        return kit;
    }

    @Test
    public void gridChoiceSurvivesRestartAndStarredToolShowsOnHome() throws Exception {
        Activity kit = openKit(Global.TOOL_KIT_TYPE_GENERAL);
        // A first open shows the cycle view; the toggle then switches the kit to the grid.
        assertEquals(View.VISIBLE, kit.findViewById(R.id.image_tool_kit_cycle_view).getVisibility());
        kit.findViewById(R.id.toggle).performClick();
        settle();
        assertEquals(View.VISIBLE, kit.findViewById(R.id.recycle).getVisibility());
        kit.finish();

        // After reopening, the grid is shown and the cycle view is gone, so the toggle choice was
        // stored.
        kit = openKit(Global.TOOL_KIT_TYPE_GENERAL);
        assertEquals(View.VISIBLE, kit.findViewById(R.id.recycle).getVisibility());
        assertEquals(View.GONE, kit.findViewById(R.id.image_tool_kit_cycle_view).getVisibility());
        View recycle = kit.findViewById(R.id.recycle);
        // Clicks the favorite control on the Compass row of the grid.
        itemWith(findText(recycle, "Compass"), R.id.favorite).performClick();

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.favorite_functions_title).getVisibility());
        assertNotNull(findText(home.findViewById(R.id.favorite_recycle), "Compass"));
        // Ruler was not starred, so it must not appear in the home screen's favorites.
        assertNull(findText(home.findViewById(R.id.favorite_recycle), "Ruler"));
    }

    @Test
    public void fourthLaunchWithinADayShowsTheLimitDialogWhoseButtonOpensPro() throws Exception {
        Activity kit = openKit(Global.TOOL_KIT_TYPE_GENERAL);
        kit.findViewById(R.id.toggle).performClick();
        settle();
        View enter = itemWith(findText(kit.findViewById(R.id.recycle), "BMI Calculator"), R.id.enter);
        // getNextStartedActivity removes the intent it returns, so reading it on each pass leaves
        // the queue empty; the three launches are all allowed.
        for (int i = 0; i < 3; i++) {
            enter.performClick();
            settle();
            Intent started = shadowOf(kit).getNextStartedActivity();
            assertEquals(ActivityBMICalculator.class.getName(), started.getComponent().getClassName());
        }
        enter.performClick();
        settle();
        // A null here means the fourth click started nothing at all.
        assertNull(shadowOf(kit).getNextStartedActivity());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The dialog's positive button is reached through the dialog library's action helper, and
        // clicking it must start ProActivity.
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        assertEquals(ProActivity.class.getName(), shadowOf(kit).getNextStartedActivity().getComponent().getClassName());
    }
}
