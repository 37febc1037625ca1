/*
 * Runs the image toolkit's jobs on pictures generated during the test and checks the actual
 * pixels. NATIVE graphics mode makes bitmaps hold real pixels, and DecodingMediaShadow is applied
 * for media decoding. setUp grants image-read permissions, clears the Global bitmaps the screens
 * pass between each other and resets PictureSelector's double-tap clock. Most tests pick a file
 * through select, tap generate through click and then read Global.processedImage. Helpers build a
 * seeded photo-like JPEG, count pixels that differ from a flat background and count distinct
 * colours.
 */
package quasanix.deviceinfo.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.deviceinfo.TestSupport.layout;
import static quasanix.deviceinfo.TestSupport.pick;
import static quasanix.deviceinfo.TestSupport.save;
import static quasanix.deviceinfo.TestSupport.settle;
import static quasanix.deviceinfo.TestSupport.solid;
import static quasanix.deviceinfo.TestSupport.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.luck.picture.lib.utils.DoubleUtils;
import com.skydoves.colorpickerview.ColorPickerView;
import org.robolectric.RuntimeEnvironment;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import quasanix.deviceinfo.DecodingMediaShadow;
import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.events.LowpolyActivityEvent;
import quasanix.deviceinfo.views.tools.imagetoolkit.colorpick.ColorPickActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.common.ImageDetailActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.imagecompression.ImageBatchCompressionActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.imagecompression.ImageCompressionActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.imagecompression.ImageCompressionParamActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.lowpoly.LowpolyActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.pixel.ImageBatchPixelActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.pixel.ImagePixelActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.watermark.ImageBatchWatermarkActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.watermark.ImageWatermarkActivity;

/** Image kit jobs with pictures made for the run: colour pick, compression (single, batch), pixelation, watermark, LowPoly, detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DecodingMediaShadow.class)
public class ImageKitTest {
    /**
     * Assigned in setUp before every test; the helpers use it for files, permissions and the
     * content resolver.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The read permissions are granted up front, so no permission request interrupts picking
        // images.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // Screens hand bitmaps around through these statics. Clearing them keeps one test's images
        // out of the next, and makes processedImage != null mean a fresh result.
        Global.originImage = null;
        Global.processedImage = null;
        // PictureSelector keeps its last tap time in a static field; each test's clock starts again from zero.
        java.lang.reflect.Field lastClick = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // The field is static, so null is passed as the target object.
        lastClick.setLong(null, 0);
    }

    @Test
    public void compressionMeetsSizeAndPixelLimits() throws Exception {
        ImageCompressionActivity activity = Robolectric.buildActivity(ImageCompressionActivity.class).setup().get();
        // The 1000 x 1000 photo is large enough that both limits have to act.
        select(activity, photo("photo.jpg", 1000, 1000));
        ((DiscreteSeekBar) activity.findViewById(R.id.seekbar)).setProgress(100);
        ((DiscreteSeekBar) activity.findViewById(R.id.seekbar2)).setProgress(500);
        // The second seek bar sets the maximum width and height, and the label echoes its value.
        assertEquals("Maximum pixels (width and height) : 500PX", text(activity, R.id.max_px));
        click(activity, R.id.generate);

        // A square at most 500 px on each side comes out as 500 x 500.
        assertEquals("500 x 500", text(activity, R.id.resolution));
        String size = text(activity, R.id.size); // e.g. "97.12KB"
        // The "KB" suffix is stripped and the number must not exceed the limit of 100 set on the
        // first seek bar.
        assertTrue(size, size.endsWith("KB") && Double.parseDouble(size.replace("KB", "")) <= 100);
    }

    @Test
    public void savedSetLoadsIntoBatchScreenAndCompressesTwoFiles() throws Exception {
        // Saves a parameter set named "web" with a 100 KB size limit and a 500 px limit, which the
        // batch screen then loads through the param screen.
        AppPreferences.addImageCompressionParam(app, "web", 100, 500);
        ImageBatchCompressionActivity batch = Robolectric.buildActivity(ImageBatchCompressionActivity.class).setup().get();

        click(batch, R.id.select_param);
        ShadowActivity.IntentForResult request = shadowOf(batch).getNextStartedActivityForResult();
        ImageCompressionParamActivity params = Robolectric.buildActivity(ImageCompressionParamActivity.class,
                request.intent).setup().get();
        RecyclerView list = params.findViewById(R.id.recycle);
        // A RecyclerView only has child views after measure and layout; without this call
        // getChildAt(0) would be null.
        layout(list, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.load).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(params).getResultCode());
        // The param screen's result is passed back by hand, as Robolectric does not deliver it.
        shadowOf(batch).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(params).getResultIntent());
        assertEquals("MaxSize : 100,maxPxValue : 500", text(batch, R.id.param_text));

        // PictureSelector ignores a tap within 600 ms of the clock's start (double-tap guard): wait a moment first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(batch, R.id.select_pic);
        ShadowActivity.IntentForResult gallery = shadowOf(batch).getNextStartedActivityForResult();
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("pictures", Uri.fromFile(photo("a.jpg", 800, 600)));
        clip.addItem(new ClipData.Item(Uri.fromFile(photo("b.jpg", 600, 900))));
        // One ClipData carrying two Uris stands for a multi-select result from the gallery.
        picked.setClipData(clip);
        shadowOf(batch).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        RecyclerView grid = batch.findViewById(R.id.recycle);
        // Thumbnails load asynchronously, so the grid is laid out again on each poll until both
        // rows exist and show an icon.
        waitUntil(() -> {
            layout(grid, 1080, 1920);
            return grid.getChildCount() == 2 && loaded(grid, 0) && loaded(grid, 1);
        });

        File out = new File(app.getCacheDir(), "EasyImgCompress");
        // Files already in the output directory are counted first, so the test only checks the two
        // new ones.
        int before = out.isDirectory() ? out.list().length : 0;
        click(batch, R.id.run);
        assertEquals(View.VISIBLE, batch.findViewById(R.id.opt_result).getVisibility());
        File[] results = out.listFiles();
        assertEquals(before + 2, results.length);
        for (File f : results) {
            // Each output file must be at most 100 × 1024 bytes, the 100 KB limit.
            assertTrue(f.length() <= 100 * 1024);
        }
    }

    @Test
    public void batchScreensKeepPicturesApartThroughDeletesAndProcessEveryPicture() throws Exception {
        // Compression takes five pictures at most (not Pro).
        runBatch(ImageBatchCompressionActivity.class, 2, new Intent().putExtra("maxSize", 100).putExtra("maxPx", 500));
        // Two pictures were left after the delete and two more were added, so 4 are saved.
        assertEquals(4, saved());
        // This batch ends with 2 + 9 = 11 pictures, so the total rises by 11 to 15.
        runBatch(ImageBatchWatermarkActivity.class, 9, new Intent().putExtra("watermark", "XTOOL").putExtra("textSize", 10)
                .putExtra("textAlpha", 200).putExtra("x", 0.5).putExtra("y", 0.5));
        assertEquals(15, saved());
        Activity pixel = runBatch(ImageBatchPixelActivity.class, 9, new Intent().putExtra("isSquareEnable", true)
                .putExtra("resolution", 20));
        // The pixel batch works off the main thread: the tap returns before the result is shown.
        assertNotEquals(View.VISIBLE, pixel.findViewById(R.id.opt_result).getVisibility());
        // Eleven more pictures are saved by the pixel batch, giving 15 + 11 = 26.
        waitUntil(() -> pixel.findViewById(R.id.opt_result).getVisibility() == View.VISIBLE);
        assertEquals(26, saved());
    }

    @Test
    public void pixelationFillsEachSquareCellWithItsCentreColour() throws Exception {
        ImagePixelActivity activity = Robolectric.buildActivity(ImagePixelActivity.class).setup().get();
        select(activity, photo("pixel.jpg", 200, 160));
        // The source bitmap is kept before generate, since Global.processedImage will hold the
        // result.
        Bitmap source = Global.originImage;
        ((CheckBox) activity.findViewById(R.id.square)).setChecked(true);
        ((DiscreteSeekBar) activity.findViewById(R.id.resolution_seekbar)).setProgress(20);
        click(activity, R.id.generate);

        Bitmap result = Global.processedImage;
        // The result must be a new bitmap, not the source changed in place.
        assertNotSame(source, result);
        for (int cell = 0; cell < 3; cell++) {
            // Cell n covers x from 20n to 20n + 19 and y from 0 to 19; its centre sample is (20n +
            // 10, 10). For cell 1 that is (30, 10).
            int colour = source.getPixel(cell * 20 + 10, 10);
            for (int x = cell * 20; x < cell * 20 + 20; x++) {
                for (int y = 0; y < 20; y++) {
                    assertEquals(colour, result.getPixel(x, y));
                }
            }
        }
    }

    @Test
    public void watermarkDrawsTextOnceOrTiled() throws Exception {
        ImageWatermarkActivity activity = Robolectric.buildActivity(ImageWatermarkActivity.class).setup().get();
        // A flat dark-grey picture means any pixel that differs from Color.DKGRAY was drawn by the
        // watermark.
        select(activity, save(app, solid(400, 400, Color.DKGRAY), "grey.png"));
        ((EditText) activity.findViewById(R.id.watermark)).setText("XTOOL");
        ((DiscreteSeekBar) activity.findViewById(R.id.text_rotation_seekbar)).setProgress(0);
        ((DiscreteSeekBar) activity.findViewById(R.id.text_alpha_seekbar)).setProgress(255);
        ((EditText) activity.findViewById(R.id.pos_x)).setText("0.1");
        ((EditText) activity.findViewById(R.id.pos_y)).setText("0.1");
        click(activity, R.id.generate);

        Bitmap once = Global.processedImage;
        // Position 0.1, 0.1 on 400 px is (40, 40), inside the top-left quadrant.
        assertTrue(changed(once, 0, 0, 200, 200) > 100);          // text near (40, 40)
        assertEquals(0, changed(once, 200, 200, 400, 400));       // nothing elsewhere

        ((RadioButton) activity.findViewById(R.id.radio_tile)).setChecked(true);
        click(activity, R.id.generate);
        Bitmap tiled = Global.processedImage;
        // The tiled text must also reach quadrants the single mark left untouched.
        assertTrue(changed(tiled, 200, 200, 400, 400) > 100);     // repeated over the whole picture
        assertTrue(changed(tiled, 0, 200, 200, 400) > 100);
    }

    @Test
    public void lowPolyIsMadeOfFlatTrianglesAndOpensInDetail() throws Exception {
        LowpolyActivity activity = Robolectric.buildActivity(LowpolyActivity.class).setup().get();
        select(activity, photo("lowpoly.jpg", 400, 300));
        Bitmap source = Global.originImage;
        // More than 20 000 distinct colours in the source makes the later colour count a
        // meaningful drop.
        assertTrue(colours(source) > 20000);
        Finished finished = new Finished();
        // The subscriber is registered before generate so the finish event cannot be missed.
        EventBus.getDefault().register(finished);
        click(activity, R.id.generate);
        // setUp cleared processedImage, so a non-null value here means this run has finished.
        waitUntil(() -> Global.processedImage != null);
        EventBus.getDefault().unregister(finished);
        // The event is taken to have arrived by now, since the image was set.
        assertEquals(Actions.LOWPOLY_FINISH, finished.action);

        Bitmap result = Global.processedImage;
        assertEquals(400, result.getWidth());
        assertEquals(300, result.getHeight());
        assertSame(result, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap());
        // Flat fills: one colour per triangle (plus the background), far fewer than the source has.
        int triangles = Integer.parseInt(finished.content);
        // The event's content is parsed as the triangle count.
        assertTrue(triangles > 100);
        // With one flat colour per triangle plus the background, the result cannot have more than
        // triangles + 1 colours.
        assertTrue(colours(result) <= triangles + 1);

        // Tapping the result opens the detail screen, which must show the very same bitmap object.
        click(activity, R.id.image);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        ImageDetailActivity shown = Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
        ImageView zoom = shown.findViewById(R.id.image);
        assertNotNull(zoom.getDrawable());
        assertSame(result, ((BitmapDrawable) zoom.getDrawable()).getBitmap());
    }

    @Test
    public void colourPickShowsAndCopiesTheWheelAndPictureColour() throws Exception {
        ColorPickActivity activity = Robolectric.buildActivity(ColorPickActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        View wheelTab = pager.getChildAt(0);
        wheelTab.findViewById(R.id.copy).performClick();
        // The wheel starts on white, and copy puts "#ffffff" on the clipboard.
        assertEquals("#ffffff", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ColorPickerView wheel = wheelTab.findViewById(R.id.colorPickerView);
        // Touching 80% across and halfway down moves the selector off white; the text must be
        // lowercase hex.
        touch(wheel, wheel.getWidth() * 0.8f, wheel.getHeight() * 0.5f);
        String picked = ((TextView) wheelTab.findViewById(R.id.color_text)).getText().toString();
        assertTrue(picked, picked.matches("#[0-9a-f]{6}") && !picked.equals("#ffffff"));
        wheelTab.findViewById(R.id.copy).performClick();
        assertEquals(picked, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pager.setCurrentItem(1);
        // idle lets the page switch run before the picture tab's views are used.
        idle();
        View pictureTab = pager.getChildAt(1);
        pictureTab.findViewById(R.id.select_image).performClick();
        idle();
        // A solid 300 x 300 picture means any touched point must read exactly #336699.
        pick(activity, Uri.fromFile(save(app, solid(300, 300, 0xFF336699), "swatch.png")));
        ColorPickerView palette = pictureTab.findViewById(R.id.colorPickerView);
        touch(palette, palette.getWidth() * 0.3f, palette.getHeight() * 0.6f);
        assertEquals("#336699", ((TextView) pictureTab.findViewById(R.id.color_text)).getText().toString());
    }

    // ---- helpers ----

    private static void touch(View view, float x, float y) {
        // DOWN and UP share one timestamp, so they form a tap at a single point.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
            view.dispatchTouchEvent(event);
            // MotionEvent objects are pooled; recycling returns each one after its dispatch.
            event.recycle();
        }
        // Work the tap posted to the main looper runs before the caller reads any view.
        idle();
    }

    /** Records the LowPoly worker's finish event (action and triangle count). */
    public static class Finished {
        /**
         * -1 means no event has arrived yet. The fields are volatile because EventBus's default
         * mode delivers on the posting thread, which may not be the test thread.
         */
        volatile int action = -1;
        volatile String content;

        @Subscribe
        public void on(LowpolyActivityEvent event) {
            action = event.getAction();
            content = event.getContent();
        }
    }

    /**
     * Opens a batch screen with a loaded parameter set, picks three pictures and deletes the first before any
     * thumbnail has loaded, then picks more (nine are more than the screen shows; one row is laid out) and taps run.
     */
    private Activity runBatch(Class<? extends Activity> screen, int more, Intent params) throws Exception {
        Activity batch = Robolectric.buildActivity(screen).setup().get();
        click(batch, R.id.select_param);
        // The param screen is skipped; its result Intent is supplied directly as params.
        shadowOf(batch).receiveResult(shadowOf(batch).getNextStartedActivityForResult().intent, Activity.RESULT_OK, params);
        RecyclerView grid = batch.findViewById(R.id.recycle);
        File temp = app.getExternalFilesDir("imageCompressTemp");
        // Existing copies in the temp folder are counted so the wait below only counts new ones.
        int copies = temp.list().length;
        pickPictures(batch, 3, 3, screen.getSimpleName() + "1");
        layout(grid, 1080, 120);
        // The first picture is deleted right after picking, before its thumbnail and copy can
        // finish.
        grid.getChildAt(0).findViewById(R.id.delete).performClick();
        waitUntil(() -> temp.list().length >= copies + 2); // the two pictures left get their copies
        settle(2000);
        // The grid must reach 2 + more items: the two left after the delete plus the new ones.
        pickPictures(batch, more, 2 + more, screen.getSimpleName() + "2");
        waitUntil(() -> {
            layout(grid, 1080, 120);
            // Only the three laid-out rows are checked for loaded icons.
            return grid.getChildCount() == 3 && loaded(grid, 0) && loaded(grid, 1) && loaded(grid, 2);
        });
        batch.findViewById(R.id.run).performClick();
        return batch;
    }

    private int saved() {
        // The content resolver's shadow records every insert made during this test, so the count
        // grows across several runBatch calls.
        return shadowOf(app.getContentResolver()).getInsertStatements().size();
    }

    /** Answers the batch screen's gallery with count new pictures and waits until the grid holds total. */
    private void pickPictures(Activity batch, int count, int total, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // PictureSelector's double-tap guard
        click(batch, R.id.select_pic);
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            // Each picture differs in size and colour. For example i = 0 gives 60 x 90 in rgb(0,
            // 255, 99), and i = 10 gives 70 x 80 in rgb(200, 55, 99). The name suffix keeps the
            // two rounds' files apart.
            Uri uri = Uri.fromFile(save(app, solid(60 + i, 90 - i, Color.rgb(20 * i, 255 - 20 * i, 99)), name + i + ".png"));
            if (clip == null) {
                clip = ClipData.newRawUri("pictures", uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // A null ClipData is only possible when count is 0.
        shadowOf(batch).receiveResult(shadowOf(batch).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        RecyclerView grid = batch.findViewById(R.id.recycle);
        // The wait ends when the adapter holds total items, which includes pictures from earlier
        // picks.
        waitUntil(() -> grid.getAdapter().getItemCount() == total);
    }

    /** Taps select and answers the picker with file. */
    private static void select(Activity activity, File file) {
        click(activity, R.id.select);
        // pick answers the picker that the select click just started.
        pick(activity, Uri.fromFile(file));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after each click makes the click's posted work visible to the next line.
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean loaded(RecyclerView grid, int i) {
        // A row counts as loaded once its icon has any drawable.
        return ((ImageView) grid.getChildAt(i).findViewById(R.id.icon)).getDrawable() != null;
    }

    /** A photo-like picture: smooth colour gradients, soft shapes and fine noise, saved as a JPEG. */
    private File photo(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The fixed seed makes every run produce the same pixels, so compression sizes and colour
        // counts repeat.
        Random random = new Random(7);
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double v = Math.sin(x / 37.0) * Math.cos(y / 23.0);
                // Red follows x from 0 to 255, shifted by the ±40 wave, plus noise from 0 to 29.
                // At x = 500 on a 1000-wide picture the base is 127.5; clamp keeps the sum within
                // 0 to 255.
                int r = clamp((int) (255.0 * x / w + 40 * v) + random.nextInt(30));
                int g = clamp((int) (255.0 * y / h - 40 * v) + random.nextInt(30));
                // Blue follows a diagonal wave around 128 ± 100, which gives each picture many
                // distinct colours.
                int bl = clamp((int) (128 + 100 * Math.sin((x + y) / 50.0)) + random.nextInt(30));
                px[y * w + x] = Color.rgb(r, g, bl);
            }
        }
        b.setPixels(px, 0, w, 0, 0, w, h);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < 12; i++) {
            // Alpha 160 makes the twelve circles translucent, so they blend into the gradient as
            // soft shapes.
            paint.setColor(Color.argb(160, random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            // The radius runs from 20 to 20 + w / 5 - 1; w must be at least 5, or nextInt(0)
            // throws.
            canvas.drawCircle(random.nextInt(w), random.nextInt(h), 20 + random.nextInt(w / 5), paint);
        }
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG at quality 95 adds compression noise, like a photo.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static int changed(Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // The pixel comparison is exact, so anti-aliased edges of text count as changed
                // too.
                if (b.getPixel(x, y) != Color.DKGRAY) n++;
            }
        }
        return n;
    }

    private static int colours(Bitmap b) {
        Set<Integer> set = new HashSet<>();
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                set.add(b.getPixel(x, y));
            }
        }
        // The count is exact over every pixel, so fine noise raises it sharply.
        return set.size();
    }
}
