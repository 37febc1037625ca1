/*
 * Drives the funny toolkit's screens under Robolectric on a tall 411dp-wide screen. Robolectric
 * records activity starts instead of launching them, so each step builds the next activity by hand
 * from the Intent the previous one started. Results travel back through receiveResult. Work done
 * off the main thread is flushed with real sleeps, main-looper idling and TestSupport.waitUntil or
 * settle before anything is read. The mail test logs in first, and every later step in it runs
 * with that account signed in.
 */
package quasanix.deviceinfo.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.deviceinfo.TestSupport.findText;
import static quasanix.deviceinfo.TestSupport.itemWith;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.TestSupport;
import quasanix.deviceinfo.views.account.AccountUtils;
import quasanix.deviceinfo.views.account.LoginActivity;
import quasanix.deviceinfo.views.tools.ToolKitActivity;
import quasanix.deviceinfo.views.tools.funnytoolkit.foodselection.ActivityFoodDetails;
import quasanix.deviceinfo.views.tools.funnytoolkit.foodselection.ActivityFoodSelection;
import quasanix.deviceinfo.views.tools.funnytoolkit.foodselection.DialogAddFood;
import quasanix.deviceinfo.views.components.ProgressDialog;
import quasanix.deviceinfo.views.tools.funnytoolkit.futuremail.FutureMail;
import quasanix.deviceinfo.views.tools.funnytoolkit.futuremail.FutureMailActivity;
import quasanix.deviceinfo.views.tools.funnytoolkit.futuremail.FutureMailAdapter;
import quasanix.deviceinfo.views.tools.funnytoolkit.futuremail.FutureMailBoxActivity;
import quasanix.deviceinfo.views.tools.funnytoolkit.futuremail.WriteFutureMailActivity;
import quasanix.deviceinfo.views.tools.funnytoolkit.woodenfish.WoodenfishActivity;

/** The funny kit's screens: food pick and list, wooden fish, future mail from the kit to the mailbox. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class FunnyKitTest {

    /**
     * The nine names the lunch pick may show; a shown name outside this list fails the assertion
     * and prints that name as the message.
     */
    private static final List<String> LUNCH = Arrays.asList("KFC", "MacDonald", "Spaghetti", "Pizza Hut", "steak",
            "fried chicken", "sandwich", "salad", "doughnut");

    /**
     * Consumes the next recorded start, so consecutive calls see consecutive starts. If nothing
     * was started, getNextStartedActivity returns null and getComponent throws before any
     * assertion message appears.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Switching the meal to lunch renames the title, and the random pick must then show a lunch
     * food. The food list is then edited through the details screen and the add-food dialog.
     */
    @Test
    public void randomPickShowsAFoodOfTheMealAndAnAddedFoodIsListed() throws Exception {
        ActivityFoodSelection pick = Robolectric.buildActivity(ActivityFoodSelection.class).setup().get();
        pick.findViewById(R.id.radio_lunch).performClick();
        TextView title = pick.findViewById(R.id.title);
        assertEquals("What's for lunch?", title.getText().toString());
        pick.findViewById(R.id.random).performClick();
        // A real sleep is needed because picking runs on another thread (the check further down
        // looks for its stack frames); idle then runs whatever that thread posted to the main
        // looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        pick.findViewById(R.id.random).performClick();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the name shown after the second tap is checked, so the test holds whichever food
        // the pick stops on.
        String today = ((TextView) pick.findViewById(R.id.today)).getText().toString();
        assertTrue(today, LUNCH.contains(today));
        // leaving the screen while it picks ends the picking
        ActivityController<ActivityFoodSelection> left = Robolectric.buildActivity(ActivityFoodSelection.class).setup();
        left.get().findViewById(R.id.random).performClick();
        Thread.sleep(100);
        // The screen is destroyed about 100 ms after random was tapped, while the picking thread
        // is expected to still be running.
        left.destroy();
        // Polls all live threads until none has a frame whose class name starts with
        // ActivityFoodSelection. The prefix also matches inner classes such as
        // ActivityFoodSelection$1, so a worker that outlives destroy keeps the wait from ending.
        TestSupport.waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(ActivityFoodSelection.class.getName()))));

        pick.findViewById(R.id.edit_foods).performClick();
        // edit_foods on the first screen started ActivityFoodDetails; that recorded Intent opens
        // the details screen.
        ActivityFoodDetails details = Robolectric.buildActivity(ActivityFoodDetails.class, next(pick, ActivityFoodDetails.class)).setup().get();
        shadowOf(details).clickMenuItem(R.id.action_add_food);
        // The add-food menu item starts the dialog for a result; request keeps the Intent and
        // request code that receiveResult needs.
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        DialogAddFood dialog = Robolectric.buildActivity(DialogAddFood.class, request.intent).setup().get();
        dialog.findViewById(R.id.radio_dinner).performClick();
        ((EditText) dialog.findViewById(R.id.food_name)).setText("dumplings");
        dialog.findViewById(R.id.save).performClick();
        assertTrue(dialog.isFinishing());
        // Robolectric does not deliver a finishing activity's result by itself, so the dialog's
        // recorded result code and Intent are handed to details here.
        shadowOf(details).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        TestSupport.settle();
        String list = TestSupport.allText(details.findViewById(R.id.recycle));
        // allText joins the list's texts with newlines. The new name must appear, and after
        // "Dinner", matching the meal picked in the dialog.
        assertTrue(list, list.contains("Dinner\n") && list.contains("dumplings\n"));
        assertTrue(list, list.indexOf("dumplings") > list.indexOf("Dinner"));
    }

    /**
     * ShadowMediaPlayer only prepares data sources it was told about, so the wood-block sound is
     * registered with a 350 ms length. After that, a single press and half a second of virtual
     * time must show one merit.
     */
    @Test
    public void aTapOnTheFishAddsAMerit() {
        Uri sound = Uri.parse("android.resource://quasanix.deviceinfo/" + R.raw.muyu);
        // The DataSource lookup is keyed by this Uri string; pinning the exact string makes a
        // mismatch fail here rather than in the player.
        assertEquals("android.resource://quasanix.deviceinfo/2131755035", sound.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound),
                new ShadowMediaPlayer.MediaInfo(350, 0));
        WoodenfishActivity fish = Robolectric.buildActivity(WoodenfishActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no UP, so the merit must come from the press itself.
        fish.findViewById(R.id.woodenfish).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Merits: 1", ((TextView) fish.findViewById(R.id.merits)).getText().toString());
    }

    /**
     * Signs up and logs in, opens the funny kit, enters Future Mail and writes a mail whose
     * picture upload fails. The submitted mail is then read back in the mailbox. Finally an
     * adapter row is rebound to a mail without an avatar.
     */
    @Test
    public void aFutureMailWrittenFromTheFunnyKitShowsInTheMailbox() throws Exception {
        assertEquals(true, TestSupport.signUp(RuntimeEnvironment.getApplication(), "bob", "secret12", "bob@example.com", "m"));
        LoginActivity login = TestSupport.logIn("bob", "secret12");
        // Login completes asynchronously, so the kit is only opened once AccountUtils reports a
        // logged-in user.
        TestSupport.waitUntil(() -> AccountUtils.INSTANCE.isUserLogin(login));

        Activity kit = Robolectric.buildActivity(ToolKitActivity.class,
                new Intent().putExtra("type", Global.TOOL_KIT_TYPE_FUNNY)).setup().get();
        TestSupport.settle();
        kit.findViewById(R.id.toggle).performClick();
        TestSupport.settle();
        // findText returns null when no view under the list shows the text; assertNotNull turns
        // that into a clear failure.
        View row = findText(kit.findViewById(R.id.recycle), "Future Mail");
        assertNotNull(row);
        // itemWith finds the enter view inside the matched row, so the click opens that tool and
        // not the first row's.
        itemWith(row, R.id.enter).performClick();
        TestSupport.settle();
        Activity home = Robolectric.buildActivity(FutureMailActivity.class, next(kit, FutureMailActivity.class)).setup().get();

        home.findViewById(R.id.write_future_mail).performClick();
        WriteFutureMailActivity write = Robolectric.buildActivity(WriteFutureMailActivity.class,
                next(home, WriteFutureMailActivity.class)).setup().get();
        ((EditText) write.findViewById(R.id.title)).setText("Dear me in 2030");
        // a picture whose upload fails (storage cannot make its folder) closes the progress dialog
        new File(write.getFilesDir(), "storage").mkdirs();
        // createNewFile returns true only if the path did not exist yet; a plain file there blocks
        // a directory of that name.
        assertTrue(new File(write.getFilesDir(), "storage/articleImages").createNewFile());
        write.findViewById(R.id.action_insert_image).performClick();
        // Answers the image picker with RESULT_OK and the Uri of an 8x8 solid-colour PNG written
        // by TestSupport.save.
        shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(TestSupport.uriOf(write, TestSupport.save(write, TestSupport.solid(8, 8, 0xff336699), "pic.png"))));
        ProgressDialog progress = Robolectric.buildActivity(ProgressDialog.class,
                TestSupport.nextStarted(write, ProgressDialog.class)).setup().get();
        // The upload failure must close the progress dialog; waiting for isFinishing covers the
        // case where it closes from another thread.
        TestSupport.waitUntil(progress::isFinishing);
        shadowOf(write).clickMenuItem(R.id.action_submit);
        // The mail is submitted from the menu; the toast and write finishing confirm the save went
        // through.
        TestSupport.waitForToast("submit success");
        assertTrue(write.isFinishing());

        home.findViewById(R.id.mail_box).performClick();
        Activity box = Robolectric.buildActivity(FutureMailBoxActivity.class, next(home, FutureMailBoxActivity.class)).setup().get();
        // The mailbox loads its mails asynchronously, so the test polls until the title appears in
        // the list.
        TestSupport.waitUntil(() -> findText(box.findViewById(R.id.recycle), "Dear me in 2030") != null);
        assertTrue(TestSupport.allText(box.findViewById(R.id.recycle)).contains("Write at : "));

        // a row bound again for a mail without an avatar no longer shows the previous avatar
        RecyclerView list = box.findViewById(R.id.recycle);
        FutureMailAdapter adapter = (FutureMailAdapter) list.getAdapter();
        // The adapter's own list is changed in place, then notifyItemInserted(1) reports the blank
        // mail as the second item.
        adapter.getFutureMails().add(new FutureMail());
        adapter.notifyItemInserted(1);
        // A holder created and bound by hand stays outside the RecyclerView's layout, so the same
        // holder can be bound to position 0 and then 1.
        FutureMailAdapter.MyViewHolder mailRow = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(mailRow, 0);
        // Glide keeps its Request in the view tag under glide_custom_view_target_tag; waiting for
        // isComplete makes sure the first avatar is really set before its Drawable is captured.
        TestSupport.waitUntil(() -> ((Request) mailRow.getAvatar().getTag(R.id.glide_custom_view_target_tag)).isComplete());
        Drawable avatar = mailRow.getAvatar().getDrawable();
        adapter.bindViewHolder(mailRow, 1);
        TestSupport.settle();
        // assertNotSame compares references, so any new Drawable, or null, passes, while the stale
        // first one fails.
        assertNotSame(avatar, mailRow.getAvatar().getDrawable());
    }
}
