/*
 * Runs the community features end to end. A mail sink, started once per class run, catches signup
 * codes, and Firebase calls go through the SDK, with blocking reads kept off the main thread. The
 * main test signs up two users and switches between them to post a micro-blog with pictures, like,
 * view, reply, follow, write an article and block a user, checking stored documents, counters and
 * screens after each step. Many steps first make a store or upload path unusable by putting a
 * folder or an empty file where the other is expected. They then check through failsWith that the
 * screen reports the error and closes its progress dialog. Smaller tests cover the picture grid's
 * delete buttons after scrolling and the drawer header when logged out.
 */
package quasanix.deviceinfo.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.deviceinfo.TestSupport.allText;
import static quasanix.deviceinfo.TestSupport.layout;
import static quasanix.deviceinfo.TestSupport.onWorker;
import static quasanix.deviceinfo.TestSupport.pick;
import static quasanix.deviceinfo.TestSupport.settle;
import static quasanix.deviceinfo.TestSupport.solid;
import static quasanix.deviceinfo.TestSupport.uriOf;
import static quasanix.deviceinfo.TestSupport.waitForToast;
import static quasanix.deviceinfo.TestSupport.waitUntil;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import jp.wasabeef.richeditor.RichEditor;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quasanix.deviceinfo.DecodingMediaShadow;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.TestSupport;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.views.HomeActivity;
import quasanix.deviceinfo.views.account.AccountUtils;
import quasanix.deviceinfo.views.account.LoginActivity;
import quasanix.deviceinfo.views.account.ProfileActivity;
import quasanix.deviceinfo.views.account.SignupActivity;
import quasanix.deviceinfo.views.community.GlobalVar;
import quasanix.deviceinfo.views.community.MBlogUtils;
import quasanix.deviceinfo.views.community.activities.CommunityActivity;
import quasanix.deviceinfo.views.community.activities.FollowerActivity;
import quasanix.deviceinfo.views.community.activities.article.ArticleDetailActivity;
import quasanix.deviceinfo.views.community.activities.article.WriteArticleActivity;
import quasanix.deviceinfo.views.community.activities.blog.BlogDetailActivity;
import quasanix.deviceinfo.views.community.activities.blog.BlogImageDetailActivity;
import quasanix.deviceinfo.views.community.activities.blog.PublishedBlogActivity;
import quasanix.deviceinfo.views.community.activities.blog.WriteMblogActivity;
import quasanix.deviceinfo.views.community.adapters.ArticleAdapter;
import quasanix.deviceinfo.views.community.adapters.FollowAdapter;
import quasanix.deviceinfo.views.community.models.Article;
import quasanix.deviceinfo.views.community.models.Follower;
import quasanix.deviceinfo.views.community.models.MBlog;
import quasanix.deviceinfo.views.components.ProgressDialog;

/** Two users made for the run sign up with the e-mailed code, post, reply, like, follow and write articles. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /**
     * Port of the mail sink. It is 0 until the first setUp starts the sink, and every later test
     * reuses the same server and folder.
     */
    private static int smtpPort;
    /**
     * The sink writes one file per mail into this folder, and mailCount and latestCode read it.
     */
    private static File mailDir;
    private Application app;

    @Before
    public void setUp() throws Exception {
        if (smtpPort == 0) {
            mailDir = Files.createTempDirectory("mails").toFile();
            smtpPort = TestSupport.startServer("smtp_sink.py", mailDir.getAbsolutePath());
        }
        // Routes signup mail to the sink on loopback through these two properties.
        System.setProperty("quasanix.smtp.host", "127.0.0.1");
        System.setProperty("quasanix.smtp.port", String.valueOf(smtpPort));
        app = RuntimeEnvironment.getApplication();
        // Both privacy consents, for the account and the community screens, are stored as agreed
        // before each test.
        AppPreferences.INSTANCE.setAccountPrivacyIsAgree(app, true);
        AppPreferences.INSTANCE.setCommunityPrivacyIsAgree(app, true);
    }

    @Test
    @Config(shadows = DecodingMediaShadow.class, instrumentedPackages = "quasanix.deviceinfo.views.community.activities.blog")
    public void usersSignUpPostReplyFollowAndWriteArticles() throws Exception {
        // Both accounts are created first because every later step needs them; signUp waits for
        // the success toast each time.
        signUp("alice", "alice@example.org");
        signUp("bob", "bob@example.org");
        // a taken user name is refused
        Activity again = fillSignup("alice", "carol@example.org");
        again.findViewById(R.id.signup).performClick();
        waitForToast("username already exists");

        // A wrong password and an unknown user must each give their own message before the correct
        // login goes through.
        login("alice", "wrong");
        waitForToast("incorrect password");
        login("nobody", "secret1");
        waitForToast("user does not exist");
        login("alice", "secret1");
        // The test waits on the Firebase session itself, since the login completes asynchronously.
        waitUntil(() -> AccountUtils.INSTANCE.isFirebaseUserLogin());

        // A posts a micro-blog with two pictures; both are stored, each under its own name, in the order picked.
        // The blog package is instrumented, so it reads Robolectric's clock, which stands still: both pictures get
        // the same milliseconds, as on fast storage.
        ActivityController<WriteMblogActivity> write = Robolectric.buildActivity(WriteMblogActivity.class).setup();
        WriteMblogActivity writer = write.get();
        ((EditText) writer.findViewById(R.id.content)).setText("Hello from Alice");
        RecyclerView pictures = writer.findViewById(R.id.blog_pictures);
        // Red first, then blue; the stored images are checked in this order, index i against
        // colours[i].
        int[] colours = {Color.RED, Color.BLUE};
        for (int colour : colours) {
            // Lays the grid out again after each pick, so that cell 0, the add tile, exists as a
            // child to click.
            layout(pictures, 1000, 1000);
            pictures.getChildAt(0).findViewById(R.id.icon).performClick();
            pick(writer, uriOf(app, TestSupport.save(app, solid(64, 64, colour), "blog" + colour + ".png")));
        }
        layout(pictures, 1000, 1000);
        // pictures that cannot be compressed or read, or a refused post, say so and close the progress dialog
        File compressed = new File(app.getCacheDir(), "EasyImgCompress");
        // An empty plain file sits where the compressor's cache folder goes, so compression fails
        // on submit.
        Files.write(compressed.toPath(), new byte[0]);
        failsWith(writer.findViewById(R.id.submit)::performClick, "Picture compress failed");
        // Removed so later compression can use this path.
        compressed.delete();
        // A third picture is picked and then deleted, so reading it at submit time fails.
        File gone = TestSupport.save(app, solid(64, 64, Color.GREEN), "gone.png");
        pictures.getChildAt(0).findViewById(R.id.icon).performClick();
        pick(writer, uriOf(app, gone));
        gone.delete();
        failsWith(writer.findViewById(R.id.submit)::performClick, "Picture can not be read");
        layout(pictures, 1000, 1000);
        // Cell 0 is the add tile and cells 1 and 2 hold red and blue, so cell 3 is the unreadable
        // picture. Deleting it leaves the two pictures to post.
        pictures.getChildAt(3).findViewById(R.id.delete).performClick();
        File blogStore = new File(app.getFilesDir(), "firestore/microBlog.json.tmp");
        // A folder at the store's temporary file path makes the post's write fail, and the screen
        // must report this as a network error.
        blogStore.mkdirs();
        failsWith(writer.findViewById(R.id.submit)::performClick, "network error");
        blogStore.delete();
        // With every block removed, the same two pictures now upload.
        writer.findViewById(R.id.submit).performClick();
        waitForToast("submit success");
        MBlog blog = query("microBlog").getDocuments().get(0).toObject(MBlog.class);
        assertEquals("Hello from Alice", blog.getContent());
        assertEquals(2, blog.getImages().size());
        // Both pictures share one timestamp, as noted above, so distinct names show that each
        // picture gets its own name even with equal milliseconds.
        assertTrue(!blog.getImages().get(0).equals(blog.getImages().get(1)));
        for (int i = 0; i < colours.length; i++) {
            // Uploads are stored under storage in the files folder, at the relative path kept in
            // the document. Pixel 32,32 is the centre of each 64 by 64 picture.
            Bitmap stored = BitmapFactory.decodeFile(new File(app.getFilesDir(), "storage/" + blog.getImages().get(i)).getPath());
            assertTrue(blog.getImages().get(i), isNear(colours[i], stored.getPixel(32, 32)));
        }

        // B sees it first in Square, likes it, opens it and replies
        switchUser("bob");
        ActivityController<CommunityActivity> hub = Robolectric.buildActivity(CommunityActivity.class).setup();
        waitUntil(() -> allText(hub.get().getWindow().getDecorView()).contains("Hello from Alice"));
        RecyclerView square = hub.get().findViewById(R.id.recycle);
        layout(square, 1000, 2000);
        View row = square.getChildAt(0);
        // Confirms the switch before acting as the second user.
        assertEquals("bob", AccountUtils.INSTANCE.getUsername(app));
        // another user's like reaches the store after B's list was loaded; B's like adds to it
        onWorker(() -> Tasks.await(FirebaseFirestore.getInstance().collection("microBlog").document(blog.getDocumentId()).update("likes", 3L)));
        row.findViewById(R.id.like_button).performClick();
        waitUntil(() -> likesOf(blog.getDocumentId()) == 4L);
        row.findViewById(R.id.content).performClick();
        // Only the started intent is checked here; the screen itself is built separately below
        // without that intent.
        assertEquals(BlogDetailActivity.class.getName(),
                shadowOf(hub.get()).getNextStartedActivity().getComponent().getClassName());
        BlogDetailActivity detail = Robolectric.buildActivity(BlogDetailActivity.class).setup().get();
        // Opening the detail must add one view to the blog document.
        waitUntil(() -> viewsOf(blog.getDocumentId()) == 1L);
        // the detail shows both pictures in the order picked; tapping one opens the viewer, download saves it
        RecyclerView images = detail.findViewById(R.id.images);
        // Polls each cell, laying the list out every time, until its image is a bitmap near the
        // colour picked for that position.
        for (int i = 0; i < colours.length; i++) {
            int cell = i;
            waitUntil(() -> {
                layout(images, 1000, 1000);
                ImageView image = images.getChildAt(cell).findViewById(R.id.image);
                return image.getDrawable() instanceof BitmapDrawable
                        && isNear(colours[cell], ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(8, 8));
            });
        }
        // The first cell holds the red picture, so the viewer opened from it must show red.
        images.getChildAt(0).findViewById(R.id.image).performClick();
        BlogImageDetailActivity viewer = Robolectric.buildActivity(BlogImageDetailActivity.class,
                TestSupport.nextStarted(detail, BlogImageDetailActivity.class)).setup().get();
        ImageView shown = viewer.findViewById(R.id.image);
        waitUntil(() -> shown.getDrawable() instanceof BitmapDrawable
                && isNear(Color.RED, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(32, 32)));
        // Set by the stream below when the save closes it.
        boolean[] streamClosed = {false};
        // the save is this test's first insert, so the picture's entry gets id 1
        shadowOf(viewer.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
                new ByteArrayOutputStream() { @Override public void close() { streamClosed[0] = true; } });
        viewer.findViewById(R.id.download).performClick();
        waitForToast("The picture has been saved to the system album");
        // The stream holding the saved bytes must be closed once the write is done.
        assertTrue("the saved picture's stream was left open", streamClosed[0]);
        // The first insert of the run must target the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        // a viewer closed before its picture arrives, or one whose picture is gone, leaves the app running
        ActivityController<BlogImageDetailActivity> closed = Robolectric.buildActivity(BlogImageDetailActivity.class).create();
        // Polls at most 500 times at 20 ms each, about 10 seconds, for the picture, then destroys
        // the screen whether or not it arrived.
        for (int i = 0; i < 500 && closed.get().getBitmap() == null; i++) Thread.sleep(20);
        closed.destroy();
        settle();
        // Uncaught errors from any thread are recorded here instead of ending the run, so a crash
        // in a background load becomes a test failure.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        // Points the viewer at a picture path that does not exist in storage.
        GlobalVar.INSTANCE.setShowBlogPicturePath("mBlogImages/gone.jpg");
        Robolectric.buildActivity(BlogImageDetailActivity.class).setup();
        // Gives the failing load time to surface any crash before the handler is put back.
        settle(2000);
        // The old handler is restored before the assertion, so a failure does not leave it
        // replaced.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(crash.get());
        // Marks the second user's mail as verified before the reply is written.
        verifyEmailOf("bob");
        detail.findViewById(R.id.write_reply).performClick();
        ((EditText) detail.findViewById(R.id.reply_edit)).setText("Nice one");
        // a reply that the store refuses says so; one stored counts once, also when it changes later (a like)
        File replyStore = new File(app.getFilesDir(), "firestore/microBlogReply.json.tmp");
        // The same folder trick on the reply store's temporary path makes the first send fail.
        replyStore.mkdirs();
        failsWith(detail.findViewById(R.id.send)::performClick, "network error");
        replyStore.delete();
        detail.findViewById(R.id.send).performClick();
        // Both the reply document and the blog's reply counter must show exactly one.
        waitUntil(() -> count("microBlogReply") == 1);
        waitUntil(() -> replies("microBlog", blog.getDocumentId()) == 1L);
        // A like changes the stored reply, and the counter must still read 1 afterwards, so an
        // update is not counted as a new reply.
        MBlogUtils.INSTANCE.addMReplyLikes(query("microBlogReply").getDocuments().get(0).getId(), 1L);
        settle();
        assertEquals(1L, replies("microBlog", blog.getDocumentId()));

        // a row bound again to an author without an avatar drops the avatar it showed (B's is blue)
        Follower follower = new Follower();
        follower.setFollowAvatar(AccountUtils.INSTANCE.getUserAvatarPath(app));
        Article withAvatar = new Article();
        withAvatar.setAvatar(follower.getFollowAvatar());
        for (RecyclerView.Adapter rows : Arrays.asList(new FollowAdapter(app, new ArrayList<>(Arrays.asList(follower, new Follower()))),
                new ArticleAdapter(app, new ArrayList<>(Arrays.asList(withAvatar, new Article()))))) {
            // Each adapter builds one holder. Binding position 0 and then position 1 into it
            // mimics the reuse of a scrolled row.
            RecyclerView.ViewHolder holder = rows.createViewHolder(new FrameLayout(app), 0);
            layout(holder.itemView, 1000, 200);
            ImageView avatar = holder.itemView.findViewById(R.id.avatar);
            rows.bindViewHolder(holder, 0);
            // The avatar must be loaded before the rebind, or the check below would prove nothing.
            waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);
            rows.bindViewHolder(holder, 1);
            settle();
            // After the entry without an avatar is bound, the blue picture from position 0 must be
            // gone.
            assertFalse(rows.toString(), avatar.getDrawable() instanceof BitmapDrawable
                    && isNear(Color.BLUE, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(4, 4)));
        }

        // B follows A; a second follow is refused
        detail.findViewById(R.id.follow).performClick();
        waitForToast("Follow success");
        // Following the same user a second time must fail with the combined message.
        detail.findViewById(R.id.follow).performClick();
        waitForToast("Follow failure,user have followed,or network error");

        // A replies to B's reply and sees B's reply under Replies with the badge count
        switchUser("alice");
        verifyEmailOf("alice");
        // Set before the screen is built, since it is built with no intent and no list row was
        // tapped.
        GlobalVar.INSTANCE.setMBlog(blog);
        BlogDetailActivity aliceDetail = Robolectric.buildActivity(BlogDetailActivity.class).setup().get();
        waitUntil(() -> allText(aliceDetail.getWindow().getDecorView()).contains("Nice one"));
        RecyclerView replies = aliceDetail.findViewById(R.id.reply_recycle);
        layout(replies, 1000, 2000);
        View bobsReply = replies.getChildAt(0);
        String replyId = query("microBlogReply").getDocuments().get(0).getId();
        // Another user's like raises the stored reply to 2, so this tap must give 3.
        onWorker(() -> Tasks.await(FirebaseFirestore.getInstance().collection("microBlogReply").document(replyId).update("likes", 2L)));
        bobsReply.findViewById(R.id.like_button).performClick();
        assertEquals(3L, replyField("likes"));
        // a reply that the store refuses is told; the emoji button of the next dialog works on that dialog
        File refused = new File(app.getFilesDir(), "firestore/replyReply.json.tmp");
        // Runs the refused-reply path and returns a second, working dialog for the real reply.
        MaterialDialog dialog = replyThroughFailure(bobsReply.findViewById(R.id.reply_reply), refused);
        ((EditText) dialog.findViewById(R.id.reply_edit)).setText("Thanks Bob");
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        waitUntil(() -> count("replyReply") == 1);
        // The first reply's count of replies to it must reach one.
        waitUntil(() -> replyField("reply") == 1L);
        // the same for a reply to that reply
        waitUntil(() -> {
            // The nested list under the first reply appears only after a fresh layout.
            layout(replies, 1000, 2000);
            return ((RecyclerView) replies.getChildAt(0).findViewById(R.id.reply_reply_recycle)).getChildCount() == 1;
        });
        View thanks = ((RecyclerView) replies.getChildAt(0).findViewById(R.id.reply_reply_recycle)).getChildAt(0);
        // A reply to the nested reply goes through the same failure and emoji check; its working
        // dialog is only closed.
        replyThroughFailure(thanks.findViewById(R.id.content), refused).dismiss();
        // Loads the unread replies off the main thread before the count GlobalVar holds is read.
        onWorker(() -> {
            MBlogUtils.INSTANCE.getAllUserUnreadReplys(app);
            return null;
        });
        assertEquals(1, GlobalVar.INSTANCE.getUnReadMessageCount());
        ActivityController<CommunityActivity> aliceHub = Robolectric.buildActivity(CommunityActivity.class).setup();
        // Records the fragments that exist before the tab changes; the ones created later are
        // added below, so every tab can be checked after the hub closes.
        Set<Fragment> tabs = new HashSet<>(aliceHub.get().getSupportFragmentManager().getFragments());
        ((androidx.viewpager.widget.ViewPager) aliceHub.get().findViewById(R.id.viewpager)).setCurrentItem(3);
        waitUntil(() -> allText(aliceHub.get().getWindow().getDecorView()).contains("Nice one"));
        // The badge shows the same count of one as text.
        assertEquals("1", aliceHub.get().getReplyModel().getBadgeTitle());
        // once closed, neither the hub nor any of its tabs stays on the event bus
        tabs.addAll(aliceHub.get().getSupportFragmentManager().getFragments());
        // Runs the whole close sequence, so unregistering in any of these steps is enough to pass.
        aliceHub.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(aliceHub.get()));
        for (Fragment tab : tabs) {
            assertFalse(tab.toString(), EventBus.getDefault().isRegistered(tab));
        }

        // A's profile shows one follower, listed as B; A's published list shows the blog
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The follower count is text, and contentEquals compares it with the CharSequence the view
        // holds.
        waitUntil(() -> "1".contentEquals(((TextView) profile.findViewById(R.id.follower)).getText()));
        FollowerActivity followers = Robolectric.buildActivity(FollowerActivity.class).setup().get();
        waitUntil(() -> allText(followers.getWindow().getDecorView()).contains("bob"));
        PublishedBlogActivity published = Robolectric.buildActivity(PublishedBlogActivity.class).setup().get();
        // The first user's published list must include her blog.
        waitUntil(() -> allText(published.getWindow().getDecorView()).contains("Hello from Alice"));

        // A writes an article; B reads it and replies
        WriteArticleActivity article = Robolectric.buildActivity(WriteArticleActivity.class).setup().get();
        ((EditText) article.findViewById(R.id.title)).setText("My article");
        // a failed upload, of a small picture or of a large one that is compressed first, says so
        File articleImages = new File(app.getFilesDir(), "storage/articleImages");
        // An empty file sits where the article image folder goes, so every upload fails.
        Files.write(articleImages.toPath(), new byte[0]);
        // 1500 by 1500 random pixels with seed 1 give the same picture on every run; it is large
        // enough to be compressed before upload and hard to shrink.
        Bitmap noise = Bitmap.createBitmap(new Random(1).ints(1500 * 1500).toArray(), 1500, 1500, Bitmap.Config.ARGB_8888);
        for (File picture : new File[] {TestSupport.save(app, solid(64, 64, Color.GREEN), "small.png"),
                TestSupport.save(app, noise, "large.png")}) {
            article.findViewById(R.id.action_insert_image).performClick();
            Uri uri = uriOf(app, picture);
            failsWith(() -> pick(article, uri), "Upload picture failed");
        }
        // a large picture that cannot be compressed closes the progress dialog too
        for (File f : compressed.listFiles()) f.delete();
        compressed.delete();
        Files.write(compressed.toPath(), new byte[0]);
        // Started before the pick, so its finishing shows the screen closed the dialog after
        // compression failed.
        ActivityController<ProgressDialog> progress = Robolectric.buildActivity(ProgressDialog.class).setup();
        article.findViewById(R.id.action_insert_image).performClick();
        pick(article, uriOf(app, TestSupport.save(app, noise, "large2.png")));
        waitUntil(() -> progress.get().isFinishing());
        progress.destroy();
        compressed.delete();
        // Frees the path so the last upload can create its folder.
        articleImages.delete();
        article.findViewById(R.id.action_insert_image).performClick();
        pick(article, uriOf(app, TestSupport.save(app, solid(64, 64, Color.GREEN), "article.png")));
        // A successful upload must leave exactly one file in the article image folder.
        waitUntil(() -> articleImages.list() != null && articleImages.list().length == 1);
        // the editor reports its text from its page's script through a re-callback:// URL
        RichEditor editor = article.findViewById(R.id.editor);
        editor.setHtml("<p>Article body</p>");
        // The page's script does not run here, so the test delivers the callback URL with the
        // encoded HTML in its place.
        shadowOf(editor).getWebViewClient().shouldOverrideUrlLoading(editor,
                "re-callback://" + android.net.Uri.encode("<p>Article body</p>"));
        shadowOf(article).clickMenuItem(R.id.action_submit);
        waitForToast("submit success");
        switchUser("bob");
        // Read back after switching to the second user; this is the first article document.
        Article stored = query("articles").getDocuments().get(0).toObject(Article.class);
        assertEquals("My article", stored.getTitle());
        GlobalVar.INSTANCE.setArticle(stored);
        ArticleDetailActivity reader = Robolectric.buildActivity(ArticleDetailActivity.class).setup().get();
        waitUntil(() -> allText(reader.getWindow().getDecorView()).contains("Article body"));
        reader.findViewById(R.id.write_reply).performClick();
        ((EditText) reader.findViewById(R.id.reply_edit)).setText("Good read");
        // The same reply store folder makes the first article reply fail.
        replyStore.mkdirs();
        failsWith(reader.findViewById(R.id.send)::performClick, "network error");
        replyStore.delete();
        reader.findViewById(R.id.send).performClick();
        // The article reply becomes the second document in the reply collection.
        waitUntil(() -> count("microBlogReply") == 2);
        waitUntil(() -> replies("articles", stored.getDocumentId()) == 1L);
        // A like on a stored reply must leave the article's reply count at 1.
        MBlogUtils.INSTANCE.addMReplyLikes(query("microBlogReply").getDocuments().get(1).getId(), 1L);
        settle();
        assertEquals(1L, replies("articles", stored.getDocumentId()));

        // a user on the block list cannot open the write screens
        Map<String, Object> blocked = new HashMap<>();
        blocked.put("username", "bob");
        onWorker(() -> Tasks.await(FirebaseFirestore.getInstance().collection("blackUsers").add(blocked)));
        ActivityController<CommunityActivity> bobHub = Robolectric.buildActivity(CommunityActivity.class).setup();
        // The hub must load the block list into GlobalVar before the write button is tapped.
        waitUntil(() -> !GlobalVar.INSTANCE.getBlackUsers().isEmpty());
        // Cleared so that only a start caused by the tap below is seen.
        shadowOf(bobHub.get()).clearNextStartedActivities();
        ((android.view.ViewGroup) bobHub.get().findViewById(R.id.circleMenu)).getChildAt(0).performClick();
        settle();
        Intent next = shadowOf(bobHub.get()).getNextStartedActivity();
        // Either nothing starts or something other than the micro-blog writer does.
        assertTrue(next == null || !WriteMblogActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    /** Scrolling many pictures puts pictures into cells that held the add-picture tile; they still show delete. */
    @Test
    public void picturesScrolledIntoThePlaceholdersPlaceCanBeDeleted() throws Exception {
        WriteMblogActivity writer = Robolectric.buildActivity(WriteMblogActivity.class).setup().get();
        RecyclerView pictures = writer.findViewById(R.id.blog_pictures);
        Uri picture = uriOf(app, TestSupport.save(app, solid(8, 8, Color.RED), "picture.png"));
        // Fourteen picks through cell 0 fill the grid well past one screen.
        for (int i = 0; i < 14; i++) {
            layout(pictures, 300, 2000);
            pictures.getChildAt(0).findViewById(R.id.icon).performClick();
            pick(writer, picture);
        }
        // A 100 px tall view shows only a few rows, so scrolling recycles cells.
        layout(pictures, 300, 100);
        for (int step = 0; step < 6; step++) {
            // Scrolls in six steps of 90 px; after each step, every visible cell past position 0,
            // the add tile, must show its delete button.
            pictures.scrollBy(0, 90);
            for (int i = 0; i < pictures.getChildCount(); i++) {
                View cell = pictures.getChildAt(i);
                if (pictures.getChildAdapterPosition(cell) > 0) {
                    assertEquals(View.VISIBLE, cell.findViewById(R.id.delete).getVisibility());
                }
            }
        }
    }

    @Test
    public void drawerAccountHeaderOpensLoginWhenLoggedOut() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clearNextStartedActivities();
        // The header's view id comes from the drawer library; while logged out, tapping it must
        // start login.
        home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens a reply dialog with opener, taps its emoji button and submits while the store refuses the write (refused is
     * made a folder); then opens a second dialog and checks that its emoji button focuses its own box.
     */
    private MaterialDialog replyThroughFailure(View opener, File refused) throws Exception {
        // The store refuses writes while this folder exists. mkdirs must really create it, so the
        // folder cannot be left over from an earlier step.
        assertTrue(refused.mkdirs());
        opener.performClick();
        MaterialDialog failing = (MaterialDialog) ShadowDialog.getLatestDialog();
        failing.findViewById(R.id.emojiView).performClick();
        DialogActionExtKt.getActionButton(failing, WhichButton.POSITIVE).performClick();
        waitForToast("network error");
        // Removed before the dialog reopens, so the returned dialog's send can succeed.
        assertTrue(refused.delete());
        opener.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText box = dialog.findViewById(R.id.reply_edit);
        // Focus is cleared first, so only the emoji tap can bring it back to this dialog's own
        // box.
        box.clearFocus();
        dialog.findViewById(R.id.emojiView).performClick();
        assertTrue(box.isFocused());
        return dialog;
    }

    /**
     * Fills the signup form with the shared password, requests a code, waits for its mail, enters
     * the code and picks a blue avatar. The form is not submitted, so each caller decides whether
     * to submit.
     */
    private Activity fillSignup(String username, String email) throws Exception {
        Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) signup.findViewById(R.id.username)).setText(username);
        ((EditText) signup.findViewById(R.id.password)).setText("secret1");
        ((EditText) signup.findViewById(R.id.email)).setText(email);
        // The count is taken before sending, so the wait passes only on the new mail.
        int mails = mailCount();
        signup.findViewById(R.id.send_code).performClick();
        waitUntil(() -> mailCount() > mails);
        ((EditText) signup.findViewById(R.id.code)).setText(latestCode());
        signup.findViewById(R.id.avatar).performClick();
        pick(signup, uriOf(app, TestSupport.save(app, solid(64, 64, Color.BLUE), username + ".png")));
        return signup;
    }

    private void signUp(String username, String email) throws Exception {
        Activity signup = fillSignup(username, email);
        signup.findViewById(R.id.signup).performClick();
        waitForToast("signup success");
    }

    private void login(String username, String password) throws Exception {
        TestSupport.logIn(username, password);
        settle();
    }

    /**
     * Logs out of both the app account and Firebase, then logs in with the shared password and
     * waits until both sessions exist.
     */
    private void switchUser(String username) throws Exception {
        AccountUtils.INSTANCE.appUserLogout(app);
        AccountUtils.INSTANCE.firebaseUserLogout();
        login(username, "secret1");
        waitUntil(() -> AccountUtils.INSTANCE.isFirebaseUserLogin() && AccountUtils.INSTANCE.isUserLogin(app));
    }

    /**
     * Sends a verification for the current user and asserts that the user is then marked verified.
     */
    private void verifyEmailOf(String username) throws Exception {
        onWorker(() -> Tasks.await(FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification()));
        assertTrue(username, FirebaseAuth.getInstance().getCurrentUser().isEmailVerified());
    }

    /** The colour after the upload's JPEG round trip, which shifts the channels a little. */
    private static boolean isNear(int colour, int pixel) {
        // Each channel must be within 15. For red, 255,0,0 against 248,6,3 passes, and against
        // 230,0,0 fails.
        return Math.abs(Color.red(pixel) - Color.red(colour)) < 16 && Math.abs(Color.green(pixel) - Color.green(colour)) < 16
                && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 16;
    }

    private int mailCount() {
        // A listing that yields null is counted as zero mails.
        String[] names = mailDir.list();
        return names == null ? 0 : names.length;
    }

    /**
     * Reads the mail with the highest index, count minus one, for example 2.eml after three mails,
     * and returns the six digits after code is.
     */
    private String latestCode() throws Exception {
        File mail = new File(mailDir, (mailCount() - 1) + ".eml");
        Matcher m = Pattern.compile("code is (\\d{6})").matcher(new String(Files.readAllBytes(mail.toPath())));
        assertTrue(m.find());
        return m.group(1);
    }

    private static QuerySnapshot query(String collection) throws Exception {
        // Tasks.await refuses to block the main thread, so the read goes through onWorker.
        return onWorker(() -> Tasks.await(FirebaseFirestore.getInstance().collection(collection).get()));
    }

    private static int count(String collection) {
        try {
            // Checked failures become AssertionError, so callers need no throws clause and a
            // failed read fails the test.
            return query(collection).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs action, whose work fails, with the progress dialog up: the screen says why and closes the dialog. */
    private static void failsWith(Runnable action, String toast) throws InterruptedException {
        // Built before the action, so the dialog is already up when the failing work ends.
        ActivityController<ProgressDialog> progress = Robolectric.buildActivity(ProgressDialog.class).setup();
        // Drops earlier toasts so that only this action's message can satisfy the wait.
        ShadowToast.reset();
        action.run();
        waitForToast(toast);
        waitUntil(() -> progress.get().isFinishing());
        progress.destroy();
    }

    private static long replies(String collection, String id) {
        try {
            // Reads the replies counter of any document; casting to Number covers whichever
            // integer type the store returns.
            return ((Number) onWorker(() -> Tasks.await(FirebaseFirestore.getInstance().collection(collection)
                    .document(id).get()).get("replies"))).longValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static long likesOf(String blogId) {
        return field(blogId, "likes");
    }

    /** A field of the first reply to a blog or article. */
    private static long replyField(String name) {
        try {
            // This is always the first document of the collection, whatever blog or article it
            // belongs to.
            return ((Number) query("microBlogReply").getDocuments().get(0).get(name)).longValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static long viewsOf(String blogId) {
        return field(blogId, "views");
    }

    private static long field(String blogId, String name) {
        try {
            // Reads a numeric field of a micro-blog document off the main thread. A missing field
            // gives null, and the failing unboxing surfaces as AssertionError.
            Object value = onWorker(() -> Tasks.await(FirebaseFirestore.getInstance().collection("microBlog")
                    .document(blogId).get()).get(name));
            return ((Number) value).longValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
