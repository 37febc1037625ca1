package quasanix.deviceinfo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import quasanix.deviceinfo.views.account.AccountUtils;
import quasanix.deviceinfo.views.account.LoginActivity;

/** Shared by the tests: local stand-in servers, waiting for worker threads, picking files, reading the screen, accounts. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts python3 stubs/servers/SCRIPT with a free port as its first argument; returns the port. */
    public static int startServer(String script, String... args) throws IOException, InterruptedException {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> command = new ArrayList<>();
        command.add("python3");
        command.add(new File("stubs/servers/" + script).getAbsolutePath());
        command.add(String.valueOf(port));
        for (String arg : args) command.add(arg);
        new File("target").mkdirs();
        Process server = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/" + script + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return port;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail(script + " did not start");
        return -1;
    }

    /** Runs main-thread posts until cond holds (worker threads and local servers need real time). */
    public static void waitUntil(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
        }
    }

    /** Lets worker threads and main-thread posts run for a while. */
    public static void settle() throws InterruptedException {
        settle(600);
    }

    /** Lets worker threads and main-thread posts run for about millis ms. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 40) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the latest toast says text. */
    public static void waitForToast(String text) throws InterruptedException {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs work on a worker thread (Tasks.await refuses the main thread) while main-thread posts run. */
    public static <T> T onWorker(Callable<T> work) throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                out.set(work.call());
            } catch (Exception e) {
                out.set(e);
            }
        });
        t.start();
        waitUntil(() -> !t.isAlive());
        if (out.get() instanceof Exception) throw (Exception) out.get();
        @SuppressWarnings("unchecked") T result = (T) out.get();
        return result;
    }

    /** A content:// Uri for file through the app's FileProvider (its type comes from the extension). */
    public static Uri uriOf(Context context, File file) throws ReflectiveOperationException {
        resetFileProvider();
        return FileProvider.getUriForFile(context, "quasanix.deviceinfo.fileprovider", file);
    }

    /** FileProvider caches its roots statically; each Robolectric test has new storage folders, so forget them. */
    public static void resetFileProvider() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Answers the picker that the activity launched last (GetContent) with uri, then runs main-thread posts. */
    public static void pick(Activity activity, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request;
        do {
            request = shadow.getNextStartedActivityForResult();
            assertNotNull("no picker was started", request);
        } while (!Intent.ACTION_GET_CONTENT.equals(request.intent.getAction()));
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that activity started whose class is target (skipping pickers and the like), or null. */
    public static Intent nextStarted(Activity activity, Class<?> target) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) return next;
        }
        return null;
    }

    public static File save(Context context, Bitmap bitmap, String name) throws IOException {
        File file = new File(context.getExternalFilesDir("test"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A width x height picture of one colour. */
    public static Bitmap solid(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /** Measures and lays view out at exactly width x height, so that lists make their rows. */
    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** root and every view under it, parents first; with shownOnly, a view that is not VISIBLE is left out with all it holds. */
    public static List<View> views(View root, boolean shownOnly) {
        List<View> out = new ArrayList<>();
        addViews(root, shownOnly, out);
        return out;
    }

    private static void addViews(View v, boolean shownOnly, List<View> out) {
        if (shownOnly && v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) addViews(g.getChildAt(i), shownOnly, out);
        }
    }

    /** Text of all shown TextViews under root, one per line. */
    public static String allText(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(root, true)) {
            if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        }
        return sb.toString();
    }

    /** The first shown TextView under root whose text equals text, or null. */
    public static TextView findText(View root, String text) {
        for (View v : views(root, true)) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        }
        return null;
    }

    /** The view with the given id in the nearest ancestor of view (or view itself) that holds one. */
    public static View itemWith(View view, int id) {
        View v = view;
        while (v != null && v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }

    /** Signs a user up through AccountUtils (no e-mailed code) on a worker thread; true when it succeeded. */
    public static boolean signUp(Context context, String username, String password, String email, String sex)
            throws Exception {
        File avatar = save(context, solid(4, 4, 0xff808080), username + "-avatar.png");
        return onWorker(() -> AccountUtils.INSTANCE.submitSignup(username, password, email, sex, avatar));
    }

    /** Opens the log-in screen, types username and password and taps log in. */
    public static LoginActivity logIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }
}
