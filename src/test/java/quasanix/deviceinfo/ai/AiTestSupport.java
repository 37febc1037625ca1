package quasanix.deviceinfo.ai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;

/** Starts the local AI server (stubs/servers/ai_server.py) once, picks files for activities, waits for workers. */
final class AiTestSupport {
    private static Process server;

    private AiTestSupport() {
    }

    /** Starts python3 ai_server.py on a free port and points the app at it (-Dquasanix.ai.base). */
    static synchronized void startServer() throws IOException, InterruptedException {
        if (server != null && server.isAlive()) return;
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder("python3", new File("stubs/servers/ai_server.py").getAbsolutePath(),
                String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File("target/ai_server.log")).start();
        Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                System.setProperty("quasanix.ai.base", "http://127.0.0.1:" + port);
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("ai_server.py did not start");
    }

    /** Runs main-thread posts until cond holds (worker threads and the local server need real time). */
    static void waitUntil(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
        }
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A content:// Uri for file through the app's FileProvider (its type comes from the extension). */
    static Uri uriOf(Context context, File file) throws ReflectiveOperationException {
        // FileProvider caches its roots statically; each Robolectric test has new storage folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        return FileProvider.getUriForFile(context, "quasanix.deviceinfo.fileprovider", file);
    }

    /** The next activity that activity started whose class is target (skipping pickers and the like). */
    static Intent nextStarted(Activity activity, Class<?> target) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) return next;
        }
        return null;
    }

    /** Answers the picker that the activity just launched (GetContent) with uri. */
    static void pick(Activity activity, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        while (!Intent.ACTION_GET_CONTENT.equals(request.intent.getAction())) {
            request = shadow.getNextStartedActivityForResult();
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static File save(Context context, Bitmap bitmap, String name) throws IOException {
        File file = new File(context.getExternalFilesDir("test"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Black words on white; rows[r][c] is drawn at column c of row r. */
    static Bitmap textPicture(String[][] rows) {
        Bitmap bitmap = Bitmap.createBitmap(1200, 140 + 120 * rows.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                canvas.drawText(rows[r][c], 60 + c * 380, 120 + r * 120, paint);
            }
        }
        return bitmap;
    }

    /** Text of all shown TextViews under root, one per line. */
    static String allText(View root) {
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
