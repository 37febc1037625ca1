/*
 * Builds an AppInfo, round-trips it in memory through ObjectOutputStream and ObjectInputStream,
 * and starts AppDetailsActivity with only the deserialized copy as the "appInfo" extra. The
 * asserts then read the package, label, version-code and icon views, so any field lost in
 * serialization fails a check. A click on the delete view must start an ACTION_DELETE intent whose
 * data names the package.
 */
package quasanix.deviceinfo.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.models.AppInfo;
import quasanix.deviceinfo.views.components.SeriDrawable;
import quasanix.deviceinfo.views.tools.apps.AppDetailsActivity;

/** App details: an AppInfo that went through Java serialization shows with its icon; delete asks to uninstall. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailsActivityTest {

    @Test
    public void showsTheSerializedAppAndDeleteFiresTheUninstallIntent() throws Exception {
        AppInfo info = new AppInfo();
        info.setPackageName("com.example.notes");
        info.setLabel("Notes");
        info.setVersionName("2.1");
        info.setVersionCode(21);
        // The icon is wrapped in SeriDrawable because it has to survive writeObject and
        // readObject; the final non-null drawable check on the ImageView depends on this.
        info.setIcon(new SeriDrawable(new ColorDrawable(Color.RED)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which flushes its buffered block data, before
        // bytes.toByteArray() is read below.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(info);
        }
        AppInfo copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // copy is a separate object built from the bytes, so the activity sees only what
            // serialization kept.
            copy = (AppInfo) in.readObject();
        }

        // The extra key "appInfo" is the one the activity is expected to read; setup() runs
        // create, start and resume, so views are filled before findViewById.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailsActivity.class).putExtra("appInfo", copy);
        AppDetailsActivity activity = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().get();
        assertEquals("com.example.notes", ((TextView) activity.findViewById(R.id.pkg)).getText().toString());
        assertEquals("Notes", ((TextView) activity.findViewById(R.id.label)).getText().toString());
        // Version code 21 is expected as the text "21"; versionName "2.1" is set but not checked.
        assertEquals("21", ((TextView) activity.findViewById(R.id.version_code)).getText().toString());
        assertNotNull("the icon was lost in serialization", ((ImageView) activity.findViewById(R.id.icon)).getDrawable());

        activity.findViewById(R.id.delete).performClick();
        // getNextStartedActivity returns the intent recorded by startActivity, or null if the
        // click started nothing, in which case the next line throws.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());
    }
}
