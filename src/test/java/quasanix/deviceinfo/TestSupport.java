package quasanix.deviceinfo;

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
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the tests: local stand-in servers, waiting for worker threads, picking files, reading the screen. */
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
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the latest toast says text. */
    public static void waitForToast(String text) throws InterruptedException {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A content:// Uri for file through the app's FileProvider. */
    public static Uri uriOf(Context context, File file) {
        return FileProvider.getUriForFile(context, "quasanix.deviceinfo.fileprovider", file);
    }

    /** Answers the picker that the activity launched last (GetContent) with uri. */
    public static void pick(Activity activity, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        while (!Intent.ACTION_GET_CONTENT.equals(request.intent.getAction())) {
            request = shadow.getNextStartedActivityForResult();
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    public static File save(Context context, Bitmap bitmap, String name) throws IOException {
        File file = new File(context.getExternalFilesDir("test"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Text of all shown TextViews under root, one per line. */
    public static String allText(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
