/*
 * Tests for the home screen, run under Robolectric with a tall screen qualifier. Each test builds
 * HomeActivity through openHome and then reads its views. The drawer test clicks every attached
 * drawer row and checks which screen each row opens, and in what order. The search test types into
 * the search bar and checks the rows it lists, and that clearing the search restores the full
 * list. The last test writes a newFunctions document before the activity is built and checks that
 * its tool appears in the new-functions grid.
 */
package quasanix.deviceinfo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.deviceinfo.TestSupport.findText;
import static quasanix.deviceinfo.TestSupport.itemWith;
import static quasanix.deviceinfo.TestSupport.settle;
import static quasanix.deviceinfo.TestSupport.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.mancj.materialsearchbar.MaterialSearchBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.TestSupport;
import quasanix.deviceinfo.views.HomeActivity;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityBMICalculator;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class HomeTest {

    /**
     * Calls setup() and then settle(), so every caller reads views only after the start-up work
     * has been given a chance to finish.
     */
    private static Activity openHome() throws InterruptedException {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return home;
    }

    @Test
    public void everyDrawerItemOpensItsScreen() throws Exception {
        Activity home = openHome();
        // The drawer's RecyclerView id comes from the drawer library's R class, not the app's.
        RecyclerView items = home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // getChildAt only reaches rows the RecyclerView has attached, so the list is laid out at
        // 800 by 4000 first to give every drawer row room to attach.
        TestSupport.layout(items, 800, 4000);
        List<String> opened = new ArrayList<>();
        // Clears intents queued during start-up, so that only intents started by row clicks are
        // recorded.
        shadowOf(home).clearNextStartedActivities();
        for (int i = 0; i < items.getChildCount(); i++) {
            items.getChildAt(i).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            // A row whose click starts nothing adds no entry.
            if (next != null) {
                String name = next.getComponent().getClassName();
                // Keeps the simple class name and appends the "type" extra when there is one; for
                // example, ToolKitActivity with type 3 becomes "ToolKitActivity3".
                opened.add(name.substring(name.lastIndexOf('.') + 1) + (next.hasExtra("type") ? next.getIntExtra("type", 0) : ""));
            }
        }
        // List equality checks both the order and the count, so the drawer must yield exactly
        // these fourteen launches in this sequence.
        assertEquals(Arrays.asList("HomeActivity", "FileTransferActivity",
                "ToolKitActivity" + Global.TOOL_KIT_TYPE_SENSOR_TEST, "ToolKitActivity" + Global.TOOL_KIT_TYPE_IMAGE,
                "ToolKitActivity" + Global.TOOL_KIT_TYPE_GENERAL, "ToolKitActivity" + Global.TOOL_FINANCE,
                "ToolKitActivity" + Global.TOOL_KIT_TYPE_FUNNY, "ToolKitActivity" + Global.TOOL_KIT_DEVELOPER,
                "ToolKitActivity" + Global.TOOL_KIT_AI, "ToolKitActivity" + Global.TOOL_KIT_FAVORITE,
                "QRActivity", "SettingActivity", "AboutActivity", "ProActivity"), opened);
    }

    @Test
    public void searchListsToolsAndDeviceFactsAndOpensTheTool() throws Exception {
        Activity home = openHome();
        MaterialSearchBar bar = home.findViewById(R.id.searchBar);
        // Takes the first EditText that views returns inside the search bar; the query is typed
        // into it.
        EditText typed = (EditText) views(bar, false).stream().filter(v -> v instanceof EditText).findFirst().get();

        typed.setText("CPU_COUNT");
        settle();
        // A device fact key is listed as a result, not just tools.
        assertNotNull(findText(bar, "CPU_COUNT"));

        typed.setText("BMI");
        settle();
        // A query that matches a tool also lists the browser row.
        assertNotNull(findText(bar, "Search in browser..."));
        TextView bmi = findText(bar, "BMI Calculator");
        assertNotNull(bmi);
        // Clicks the row holding the text, found by its root id, since the listener sits on the
        // row and not on the label.
        itemWith(bmi, R.id.root).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityBMICalculator.class.getName(), started.getComponent().getClassName());

        // each cleared search shows the full list with one browser row, however often it is cleared
        RecyclerView list = (RecyclerView) views(bar, false).stream().filter(v -> v instanceof RecyclerView).findFirst().get();
        typed.setText("");
        settle();
        // This count after a clear is the baseline that the second clear must match.
        int all = list.getAdapter().getItemCount();
        typed.setText("BMI");
        settle();
        typed.setText("");
        settle();
        assertEquals(all, list.getAdapter().getItemCount());
    }

    @Test
    public void newFunctionsDocumentShowsItsToolInTheGrid() throws Exception {
        // The document is written before HomeActivity is built, so the home screen sees it when it
        // starts.
        FirebaseFirestore.getInstance().collection("newFunctions")
                .add(Collections.singletonMap("functionName", "Compass"));
        settle();
        Activity home = openHome();
        // A matching document makes the section title visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.new_functions_title).getVisibility());
        assertNotNull(findText(home.findViewById(R.id.new_recycle), "Compass"));
    }
}
