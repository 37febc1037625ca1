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

import com.google.firebase.firestore.FirebaseFirestore;
import com.mancj.materialsearchbar.MaterialSearchBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.views.HomeActivity;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityBMICalculator;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class HomeTest {

    private static Activity openHome() throws InterruptedException {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return home;
    }

    @Test
    public void searchListsToolsAndDeviceFactsAndOpensTheTool() throws Exception {
        Activity home = openHome();
        MaterialSearchBar bar = home.findViewById(R.id.searchBar);
        EditText typed = (EditText) views(bar, false).stream().filter(v -> v instanceof EditText).findFirst().get();

        typed.setText("CPU_COUNT");
        settle();
        assertNotNull(findText(bar, "CPU_COUNT"));

        typed.setText("BMI");
        settle();
        assertNotNull(findText(bar, "Search in browser..."));
        TextView bmi = findText(bar, "BMI Calculator");
        assertNotNull(bmi);
        itemWith(bmi, R.id.root).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityBMICalculator.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void newFunctionsDocumentShowsItsToolInTheGrid() throws Exception {
        FirebaseFirestore.getInstance().collection("newFunctions")
                .add(Collections.singletonMap("functionName", "Compass"));
        settle();
        Activity home = openHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.new_functions_title).getVisibility());
        assertNotNull(findText(home.findViewById(R.id.new_recycle), "Compass"));
    }
}
