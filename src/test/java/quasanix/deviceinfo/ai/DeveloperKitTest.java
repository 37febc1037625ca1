/*
 * Drives three developer tools through Robolectric by tapping their views and waiting on what each
 * screen shows. The viewer tests write a short program text to the app's external files area. They
 * hand its uri to the list screen through a pick, then open the detail screen either from the
 * intent the list started or from a plain VIEW intent. The shell test types commands and reads the
 * output box once an exit line appears. The QR test draws a code with ZXing into a bitmap and
 * picks it, then checks the decoded text, the clipboard, the history list and the kept image
 * across two screen instances.
 */
package quasanix.deviceinfo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static quasanix.deviceinfo.TestSupport.allText;
import static quasanix.deviceinfo.TestSupport.nextStarted;
import static quasanix.deviceinfo.TestSupport.pick;
import static quasanix.deviceinfo.TestSupport.save;
import static quasanix.deviceinfo.TestSupport.settle;
import static quasanix.deviceinfo.TestSupport.uriOf;
import static quasanix.deviceinfo.TestSupport.waitForToast;
import static quasanix.deviceinfo.TestSupport.waitUntil;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.utils.FileUtils;
import quasanix.deviceinfo.views.tools.developtools.codeviewer.CodeViewerActivity;
import quasanix.deviceinfo.views.tools.developtools.codeviewer.CodeViewerDetailActivity;
import quasanix.deviceinfo.views.tools.qrscan.QRActivity;
import quasanix.deviceinfo.views.tools.shell.ShellActivity;

/** Text viewer, Android shell and the QR tool. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
public class DeveloperKitTest {
    /**
     * The phrase inside println is the marker the tests look for on screen to prove the file's
     * text was shown.
     */
    private static final String CODE = "fun main() {\n    println(\"quasanix viewer\")\n}\n";

    /**
     * Writes CODE as UTF-8 to hello.txt under the external files folder test, replacing any
     * earlier content, so every call yields the same file name.
     */
    private static File textFile(Context context) throws Exception {
        File file = new File(context.getExternalFilesDir("test"), "hello.txt");
        Files.write(file.toPath(), CODE.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void aPickedTextFileAndOneSentByAViewIntentOpenInTheViewer() throws Exception {
        Activity viewer = Robolectric.buildActivity(CodeViewerActivity.class).setup().get();
        // The list screen comes up with its tag cloud already filled, and python must be one of
        // its tags.
        assertTrue(allText(viewer.findViewById(R.id.tag_cloud)).contains("python"));
        Uri uri = uriOf(viewer, textFile(viewer));
        viewer.findViewById(R.id.select).performClick();
        pick(viewer, uri);
        Intent[] started = new Intent[1];
        // Polls until the list screen has started the detail screen, keeping that intent so its
        // extras and data open the detail activity below.
        waitUntil(() -> (started[0] = nextStarted(viewer, CodeViewerDetailActivity.class)) != null);
        // The extra carries the bare name of the picked file, not a path.
        assertEquals("hello.txt", started[0].getStringExtra("filename"));
        Activity detail = Robolectric.buildActivity(CodeViewerDetailActivity.class, started[0]).setup().get();
        // Lets the detail screen's load finish before its text is read.
        settle();
        assertTrue(allText(detail.getWindow().getDecorView()).contains("quasanix viewer"));

        // From outside the app: the manifest's VIEW filter takes text files to the detail screen.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain");
        // Resolving through the package manager checks the manifest declaration rather than the
        // activity code: a missing or wrong filter gives null or another class.
        ResolveInfo target = viewer.getPackageManager().resolveActivity(view, 0);
        assertNotNull(target);
        assertEquals(CodeViewerDetailActivity.class.getName(), target.activityInfo.name);
        // Built from the VIEW intent itself, with no filename extra, so the detail screen must
        // take both the text and the toolbar title from the uri alone.
        Activity outside = Robolectric.buildActivity(CodeViewerDetailActivity.class, view).setup().get();
        waitUntil(() -> allText(outside.getWindow().getDecorView()).contains("quasanix viewer"));
        assertTrue(allText(outside.findViewById(R.id.toolbar)).contains("hello.txt"));
    }

    @Test
    public void aTextFileThatCannotBeReadIsReported() throws Exception {
        // A VIEW intent naming a file that is not there.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File("/no/such/dir/gone.txt")), "text/plain");
        // The uri points nowhere readable, and the screen must report that instead of failing
        // setup.
        Robolectric.buildActivity(CodeViewerDetailActivity.class, view).setup();
        waitForToast("Cannot read the file");

        // A picked file that is gone before the viewer reads it.
        Activity viewer = Robolectric.buildActivity(CodeViewerActivity.class).setup().get();
        File gone = textFile(viewer);
        Uri uri = uriOf(viewer, gone);
        // Deleted after its uri is made, so the pick hands over a uri whose file no longer exists.
        assertTrue(gone.delete());
        // Clears the earlier toast with the same text, so the wait below passes only on a new one.
        ShadowToast.reset();
        viewer.findViewById(R.id.select).performClick();
        pick(viewer, uri);
        waitForToast("Cannot read the file");
    }

    @Test
    public void shellShowsOutputAndErrors() throws Exception {
        Activity shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        String hi = runInShell(shell, "echo hi");
        // The echoed line must be followed directly by the exit line with status 0.
        assertTrue(hi, hi.contains("\nhi\n[exit 0]"));

        String text = runInShell(shell, "ls /no/such/dir");
        // A failing command must show the system's error text and no zero status. Because the
        // first run printed an exit 0 line, this check also requires the output box to hold only
        // the latest command's text.
        assertTrue(text, text.contains("No such file or directory") && !text.contains("[exit 0]"));
    }

    /** Types command into the shell screen, runs it and returns the output once it has its exit line. */
    private static String runInShell(Activity shell, String command) throws Exception {
        TextView output = shell.findViewById(R.id.output);
        ((EditText) shell.findViewById(R.id.command)).setText(command);
        shell.findViewById(R.id.run).performClick();
        // Waits on the prefix of the exit line, so it stops for any status, zero or not.
        waitUntil(() -> output.getText().toString().contains("[exit"));
        return output.getText().toString();
    }

    @Test
    public void aQrPictureIsDecodedCopiedAndKeptInHistory() throws Exception {
        Activity qr = Robolectric.buildActivity(QRActivity.class).setup().get();
        // Asks for a 400 by 400 matrix, one cell per pixel. Each true cell becomes a black pixel
        // and every other cell a white one.
        BitMatrix matrix = new QRCodeWriter().encode("https://example.org/quasanix?qr=1", BarcodeFormat.QR_CODE, 400, 400);
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        qr.findViewById(R.id.select).performClick();
        pick(qr, uriOf(qr, save(qr, picture, "qr.png")));
        TextView result = qr.findViewById(R.id.result);
        RecyclerView history = qr.findViewById(R.id.recycle);
        // Waits until the adapter holds one scan and the list has laid out one row, so the row's
        // text can be read.
        waitUntil(() -> history.getAdapter().getItemCount() == 1 && history.getChildCount() == 1);
        assertEquals("https://example.org/quasanix?qr=1", result.getText().toString());
        assertTrue(allText(history).contains("https://example.org/quasanix?qr=1"));
        // This single scan must leave exactly one PNG in the QR storage folder.
        File[] kept = FileUtils.getQrImageStoragePath(qr).listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, kept.length);

        // Copying must place the decoded text as the first item of the primary clip.
        qr.findViewById(R.id.copy).performClick();
        ClipboardManager clip = (ClipboardManager) qr.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/quasanix?qr=1", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // A fresh screen loads the kept scan from storage.
        Activity again = Robolectric.buildActivity(QRActivity.class).setup().get();
        // A new screen instance shares no views with the first one, so its single row must come
        // from the kept scan in storage.
        RecyclerView list = again.findViewById(R.id.recycle);
        waitUntil(() -> list.getChildCount() == 1);
        assertTrue(allText(list).contains("https://example.org/quasanix?qr=1"));
    }
}
