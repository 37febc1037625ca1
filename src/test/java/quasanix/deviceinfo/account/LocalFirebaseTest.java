/*
 * Drives the app's account, blog and image code through the Firebase Auth, Firestore and Storage
 * calls and the screens the app itself uses. Each test first creates its own data with TestSupport
 * helpers or direct Firestore and Storage writes. It then checks results in one of two ways:
 * blocking calls run on a worker thread through onWorker and Tasks.await, or screen results read
 * after idling the main looper. Asynchronous screen updates are polled with TestSupport.waitUntil
 * rather than read at once.
 */
package quasanix.deviceinfo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.deviceinfo.TestSupport.onWorker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Pair;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.TestSupport;
import quasanix.deviceinfo.views.account.AccountUtils;
import quasanix.deviceinfo.views.account.GlideApp;
import quasanix.deviceinfo.views.account.LoginActivity;
import quasanix.deviceinfo.views.account.UserDetailActivity;
import quasanix.deviceinfo.views.community.MBlogUtils;
import quasanix.deviceinfo.views.community.models.MBlog;

/** The local Firebase replacement as the app uses it: sign-up and log-in, blog paging, Storage images through GlideApp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalFirebaseTest {

    @Test
    public void loginRefusesAWrongPasswordAndAcceptsTheRightOne() throws Exception {
        // The sign-up call returns whether the account was made; this password has eight
        // characters.
        assertTrue(TestSupport.signUp(RuntimeEnvironment.getApplication(), "ann", "secret12", "ann@example.com", "f"));
        // Reads every document in the users collection and checks that none stores the password
        // beside the profile fields.
        for (QueryDocumentSnapshot doc : onWorker(() -> Tasks.await(FirebaseFirestore.getInstance().collection("users").get()))) {
            assertFalse("the shared user record holds no password", doc.getData().containsKey("password"));
        }
        // Logs out first, so the failed login below starts with no signed-in user.
        AccountUtils.INSTANCE.firebaseUserLogout();
        assertFalse(onWorker(() -> AccountUtils.INSTANCE.firebaseUserLogin("ann@example.com", "wrong-pw")));

        // The login screen takes the username, not the email; a wrong password should leave the
        // screen open and show a toast.
        LoginActivity login = TestSupport.logIn("ann", "wrong-pw");
        // Idling the main looper runs the posted work that shows the toast and decides whether the
        // screen finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("incorrect password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.password)).setText("secret12");
        login.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("login success", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        // The current user is set asynchronously, so it is polled before its email is read.
        TestSupport.waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void aSignupThatAuthRefusesLeavesNoUserRecordOrAvatar() throws Exception {
        // A three-character password makes the sign-up fail; the test then checks that neither the
        // username record nor an avatar file was written.
        assertFalse(TestSupport.signUp(RuntimeEnvironment.getApplication(), "cid", "123", "cid@example.com", "m"));
        assertFalse(onWorker(() -> AccountUtils.INSTANCE.checkUsernameExists("cid")));
        // list() returns null when the avatars directory was never created, which counts the same
        // as an empty one.
        String[] avatars = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage/avatars").list();
        assertEquals(0, avatars == null ? 0 : avatars.length);
    }

    @Test
    public void userDetailSurvivesAnUnknownUserAndAScreenClosedBeforeTheLookupEnds() throws Exception {
        assertTrue(TestSupport.signUp(RuntimeEnvironment.getApplication(), "dora", "secret12", "dora@example.com", "f"));
        UserDetailActivity unknown = Robolectric.buildActivity(UserDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("username", "nobody")).setup().get();
        // No user named nobody exists, so the published-blog count should still settle on 0
        // instead of the screen failing.
        TestSupport.waitUntil(() -> "0".equals(((TextView) unknown.findViewById(R.id.publish)).getText().toString()));

        ActivityController<UserDetailActivity> closed = Robolectric.buildActivity(UserDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("username", "dora"));
        synchronized (FirebaseFirestore.getInstance()) {  // the lookup waits until the screen is gone
            closed.setup().destroy();
        }
        // No assertion follows: this only gives the blocked lookup time to finish after the lock
        // is released and deliver its result to the destroyed screen, without an exception failing
        // the test.
        TestSupport.settle(1000);
    }

    @Test
    public void blogsAddedAreFoundNewestFirstInPagesOfFive() throws Exception {
        for (int i = 0; i < 7; i++) {
            MBlog blog = new MBlog();
            blog.setContent("blog " + i);
            // The times are one minute apart from the same base, so blog 6 is the newest and blog
            // 0 the oldest.
            blog.setTime(new Timestamp(new Date(1_700_000_000_000L + i * 60_000L)));
            onWorker(() -> Tasks.await(FirebaseFirestore.getInstance().collection("microBlog").add(blog)));
        }
        // A null cursor asks for the first page; the pair's second value is the snapshot that
        // serves as the cursor for the next page.
        Pair<ArrayList<MBlog>, QueryDocumentSnapshot> first = onWorker(() -> MBlogUtils.INSTANCE.getAllBlogsOrderByTime(null));
        Pair<ArrayList<MBlog>, QueryDocumentSnapshot> second = onWorker(() -> MBlogUtils.INSTANCE.getAllBlogsOrderByTime(first.getSecond()));
        List<String> contents = new ArrayList<>();
        for (MBlog b : first.getFirst()) contents.add(b.getContent());
        contents.add("|");
        for (MBlog b : second.getFirst()) contents.add(b.getContent());
        // Seven blogs in pages of five: the first page holds blogs 6 to 2, and the second holds
        // the remaining 1 and 0.
        assertEquals("[blog 6, blog 5, blog 4, blog 3, blog 2, |, blog 1, blog 0]", contents.toString());
        // Documents created with add() get a generated id of 20 characters, as Firestore auto-ids
        // have.
        assertEquals(20, second.getFirst().get(0).getDocumentId().length());
    }

    @Test
    public void anImagePutIntoStorageShowsThroughGlideApp() throws Exception {
        StorageReference ref = FirebaseStorage.getInstance().getReference().child("/mBlogImages/localFirebaseTest.png");
        // Saves a solid 4 by 3 picture as a file, uploads it, and keeps the path that Storage
        // reports in the upload metadata.
        String path = onWorker(() -> Tasks.await(ref.putFile(Uri.fromFile(TestSupport.save(RuntimeEnvironment.getApplication(), TestSupport.solid(4, 3, 0xff3366cc), "blog.png")))).getMetadata().getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView image = new ImageView(activity);
        activity.setContentView(image, new ViewGroup.LayoutParams(100, 100));
        // The image is loaded from a StorageReference built from that path, so GlideApp has to
        // resolve Storage references.
        GlideApp.with(activity).load(FirebaseStorage.getInstance().getReference().child(path)).into(image);
        TestSupport.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The picture is one colour, so whatever scaling the 100 by 100 view applies, its centre
        // pixel must keep that colour.
        assertEquals(0xff3366cc, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
