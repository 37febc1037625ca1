/*
 * Finds the launcher activity through the package manager and starts it under Robolectric with
 * native graphics. It lets worker threads and main-thread posts run for about two seconds, then
 * collects every shown TextView with non-empty text. The texts are printed and the window is drawn
 * into a PNG. The test passes only when at least one text was found.
 */
package quasanix.deviceinfo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The app's start: the manifest's launcher activity, its texts printed and its window written to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startsTheLauncherActivity() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the launch intent's component, so the test follows whichever
        // activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Gives start-up worker threads and their main-thread posts about 2000 ms to fill the
        // screen.
        TestSupport.settle(2000);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        for (View v : TestSupport.views(root, true)) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        }
        System.out.println("Texts on screen: " + texts);
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if the width
        // or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The failure message is the activity's class name.
        assertTrue(activity.getClass().getSimpleName(), !texts.isEmpty());
    }
}
