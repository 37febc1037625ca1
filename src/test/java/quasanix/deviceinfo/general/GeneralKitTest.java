/*
 * Opens each general-toolkit screen directly under Robolectric and checks what it shows: unit
 * converters, BMI, compass, Base64, ruler, zip, holidays and white noise. Inputs are typed or
 * clicked on the real views. Pickers, dialogs and services are answered through Robolectric
 * shadows. Sensors, media players and the music service's binder are wired up by hand where
 * Robolectric provides nothing. TestSupport.settle and waitUntil stand between an action and the
 * read of its result.
 */
package quasanix.deviceinfo.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.services.MusicService;
import quasanix.deviceinfo.views.components.ProgressDialog2;
import quasanix.deviceinfo.TestSupport;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityBMICalculator;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityBase64;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityCompass;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityLengthUnitConversion;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityRuler;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityTemperatureUnitConversion;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityWeightUnitConversion;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityWhiteNoise;
import quasanix.deviceinfo.views.tools.generaltoolkit.holiday.ActivityAddHoliday;
import quasanix.deviceinfo.views.tools.generaltoolkit.holiday.ActivityHoliday;
import quasanix.deviceinfo.views.tools.generaltoolkit.zip.ActivityZip;

/** The general kit's screens, started as the kit starts them: type, tap, read what shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class GeneralKitTest {

    /** Types value into the converter and returns its result rows as "NAME=value" lines. */
    private static String convert(Class<? extends Activity> screen, String value) throws Exception {
        // Each call builds a fresh activity, so nothing typed in one conversion carries into the
        // next.
        Activity a = Robolectric.buildActivity(screen).setup().get();
        ((EditText) a.findViewById(R.id.value)).setText(value);
        // settle lets the text-change handling and the list's redraw run before the rows are read.
        TestSupport.settle();
        // With (?m), each "name\nvalue" pair of lines becomes "name=value" and keeps its trailing
        // newline. For example "G\n1000.00\nLB\n2.20\n" becomes "G=1000.00\nLB=2.20\n". Matches do
        // not overlap, so the pairing depends on every row contributing exactly two lines.
        return TestSupport.allText(a.findViewById(R.id.recycle)).replaceAll("(?m)^(.*)\n(.*)$", "$1=$2");
    }

    @Test
    public void convertersShowEveryOtherUnit() throws Exception {
        // 1 typed gives G=1000.00, so the input is read as kilograms; 2.2046 pounds shows as 2.20.
        String weight = convert(ActivityWeightUnitConversion.class, "1");
        assertTrue(weight, weight.contains("G=1000.00\n") && weight.contains("LB=2.20\n"));
        // 100 typed gives M=1.00, which places the typed unit at centimetres.
        String length = convert(ActivityLengthUnitConversion.class, "100");
        assertTrue(length, length.contains("M=1.00\n"));
        // 100 typed gives 212.00 ℉ (100 × 9/5 + 32) and 373.15 K (100 + 273.15), i.e. Celsius
        // input.
        String temperature = convert(ActivityTemperatureUnitConversion.class, "100");
        assertTrue(temperature, temperature.contains("℉=212.00\n") && temperature.contains("K=373.15\n"));
        // typed one key at a time: a lone "-" or "." is not a number yet
        for (Class<? extends Activity> screen : List.of(ActivityWeightUnitConversion.class, ActivityTemperatureUnitConversion.class)) {
            // No assertion follows; each screen passes as long as the partial inputs "-", "-40",
            // "." and ".5" raise no exception.
            Activity a = Robolectric.buildActivity(screen).setup().get();
            EditText value = a.findViewById(R.id.value);
            value.setText("-");
            value.append("40");
            value.setText(".");
            value.append("5");
        }
    }

    /**
     * BMI = 70 / 1.75² = 70 / 3.0625 = 22.857, shown to two decimals as 22.86 (Normal). With 100
     * kg it is 32.65, which the screen labels Severely obese.
     */
    @Test
    public void bmiOfOnePointSevenFiveMetresAndSeventyKilos() {
        Activity a = Robolectric.buildActivity(ActivityBMICalculator.class).setup().get();
        ((EditText) a.findViewById(R.id.height)).setText("1.75");
        ((EditText) a.findViewById(R.id.weight)).setText("70");
        a.findViewById(R.id.calculate).performClick();
        assertEquals("22.86", ((TextView) a.findViewById(R.id.bmi_value)).getText().toString());
        assertEquals("Normal", ((TextView) a.findViewById(R.id.bmi_check)).getText().toString());
        ((EditText) a.findViewById(R.id.weight)).setText("100");
        a.findViewById(R.id.calculate).performClick();
        assertEquals("Severely obese", ((TextView) a.findViewById(R.id.bmi_check)).getText().toString());
    }

    @Test
    public void compassNamesTheHeadingFromTheSensors() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors are added before the activity is built, so they already exist when it looks
        // them up during setup.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);
        Activity a = Robolectric.buildActivity(ActivityCompass.class).setup().get();
        // Lying flat, magnetic north on the device's left: the top of the device points east.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        // Gravity along +z means the device is lying flat. A field with negative x points north to
        // the device's left, which puts the heading at 90°.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{-22f, 0f, -40f}).build());
        assertEquals("East", ((TextView) a.findViewById(R.id.info)).getText().toString());
        // The heading is shown with one decimal and a degree sign, so 90 becomes "90.0°".
        assertEquals("90.0°", ((TextView) a.findViewById(R.id.degrees)).getText().toString());
        // North on the device's top edge.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{0f, 22f, -40f}).build());
        // The field moved to +y (the top edge) gives a heading near 0°, named North.
        assertEquals("North", ((TextView) a.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void base64EncodesAndDecodesText() {
        Activity a = Robolectric.buildActivity(ActivityBase64.class).setup().get();
        EditText content = a.findViewById(R.id.content);
        TextView result = a.findViewById(R.id.result);
        content.setText("hello");
        a.findViewById(R.id.encode).performClick();
        // trim allows for a trailing line break in the encoded text; the decoded text is compared
        // untrimmed.
        assertEquals("aGVsbG8=", result.getText().toString().trim());
        content.setText("aGVsbG8=");
        a.findViewById(R.id.decode).performClick();
        assertEquals("hello", result.getText().toString());
        // "hello" is five characters without padding and is not valid Base64, so decoding shows
        // the toast instead of a result.
        content.setText("hello");
        a.findViewById(R.id.decode).performClick();
        assertEquals("Content is not valid Base64", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rulerShowsCentimetresScaledByTheDisplayDensity() {
        ActivityRuler a = Robolectric.buildActivity(ActivityRuler.class).setup().get();
        ActivityRuler.RulerView ruler = a.findViewById(R.id.ruler_view);
        assertTrue(ruler.isShown());
        float xdpi = a.getResources().getDisplayMetrics().xdpi;
        // A centimetre is 1/2.54 inch, so pixels per centimetre = xdpi / 2.54.
        assertEquals(xdpi / 2.54f, ruler.getPxPerCm(), 0.001f);
        long now = SystemClock.uptimeMillis();
        // The touch is xdpi pixels down, exactly one inch, which reads as 2.54 cm and 1.00 in.
        ruler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, xdpi, 0));
        assertEquals("2.54 cm / 1.00 in", ruler.getReading());
    }

    @Test
    public void twoPickedFilesComeOutInOneZip() throws Exception {
        ActivityZip a = Robolectric.buildActivity(ActivityZip.class).setup().get();
        File dir = a.getExternalFilesDir("test");
        // Each file is written, then select is clicked and TestSupport.pick answers that picker,
        // so the list grows in pick order.
        for (String name : new String[]{"a.txt", "b.txt"}) {
            File f = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
            }
            a.findViewById(R.id.select).performClick();
            TestSupport.pick(a, Uri.fromFile(f));
        }
        TestSupport.settle();
        assertEquals("a.txt\nb.txt\n", TestSupport.allText(a.findViewById(R.id.recycle)));
        a.findViewById(R.id.compress).performClick();
        assertEquals("Zip file saved to Downloads", ShadowToast.getTextOfLatestToast());
        // Only files with the zip-name prefix are listed, so other files in Downloads do not
        // count.
        File[] zips = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((d, n) -> n.startsWith("xTool-ZipFile-"));
        assertEquals(1, zips.length);
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry e : Collections.list(zip.entries())) entries.add(e.getName());
        }
        // The entries keep the picked order and the plain file names, with no directory part.
        assertEquals("[a.txt, b.txt]", entries.toString());
    }

    /**
     * Saves two holidays, 20 days and 1 day ahead, then checks that the list shows both with their
     * countdowns next to the built-in holidays. The German locale checks that the list still works
     * when the device language is not English.
     */
    @Test
    @Config(qualifiers = "de-w411dp-h2000dp")
    public void anAddedHolidayShowsInTheList() throws Exception {
        String[] dates = new String[2];
        String[] names = {"Grandma's birthday", "Trip: Rome"};
        int[] daysAhead = {20, 1};
        for (int i = 0; i < 2; i++) {
            ActivityAddHoliday add = Robolectric.buildActivity(ActivityAddHoliday.class).setup().get();
            Calendar day = Calendar.getInstance();
            // Calendar.add carries over month and year ends; for example 20 days after 20 December
            // gives 9 January of the next year.
            day.add(Calendar.DAY_OF_YEAR, daysAhead[i]);
            // yyyy-MM-dd uses digits only, so the German locale leaves the date string unchanged.
            dates[i] = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
            ((EditText) add.findViewById(R.id.name)).setText(names[i]);
            // The date is written straight into the screen's field, skipping the date picker; the
            // list later shows the same string.
            add.dateTextView.setText(dates[i]);
            add.findViewById(R.id.save).performClick();
            assertEquals("Holiday saved", ShadowToast.getTextOfLatestToast());
        }

        // the device speaks German: the weekday rules still find their days
        Activity list = Robolectric.buildActivity(ActivityHoliday.class).setup().get();
        TestSupport.settle();
        String shown = TestSupport.allText(list.findViewById(R.id.recycle));
        assertTrue(shown, shown.contains("Grandma's birthday\n" + dates[0] + "\n20 days left\n"));
        // The countdown keeps the plural for one day, "1 days left".
        assertTrue(shown, shown.contains("Trip: Rome\n" + dates[1] + "\n1 days left\n"));
        assertTrue(shown, shown.contains("Thanksgiving Day\n") && shown.contains("Christmas Day\n"));
    }

    /**
     * Downloads the white-noise track, then starts and binds the music service by hand and plays,
     * pauses and resumes it from two screens. It also sets and cancels a sleep timer. Finally it
     * closes everything and checks that the service stops and both media players are released.
     */
    @Test
    public void whiteNoiseDownloadsPlaysPausesAndCloses() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // the track is the one the Storage stand-in holds from the start (stubs/resources/storage-seed)
        ActivityWhiteNoise a = Robolectric.buildActivity(ActivityWhiteNoise.class).setup().get();
        a.findViewById(R.id.play).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The play button first asks for confirmation; the positive button starts the download and
        // its progress screen.
        DialogActionExtKt.getActionButton(confirm, WhichButton.POSITIVE).performClick();
        Intent progress = shadowOf(a).getNextStartedActivity();
        assertEquals(ProgressDialog2.class.getName(), progress.getComponent().getClassName());
        ProgressDialog2 dialog = Robolectric.buildActivity(ProgressDialog2.class, progress).setup().get();
        File local = new File(a.getExternalFilesDir("whiteNoise"), "Nature's White Noise.mp3");
        // The download is complete once the file reaches the expected byte length and the progress
        // screen has closed itself.
        TestSupport.waitUntil(() -> local.length() == 32044 && dialog.isFinishing());

        // The system's part: it creates the service the app starts and hands its binder to the bind.
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so their final states can be checked
        // at the end.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // 60 000 ms is registered for the local file so the service's player can prepare; the
        // screen shows that length as 01:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        Intent start = new Intent(app, MusicService.class).putExtra("mediaFilePath", local.getPath());
        // startCommand(0, 1) delivers the start Intent with flags 0 and start id 1, as the system
        // would after create.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, start).create().startCommand(0, 1);
        // The binder registered here is what Robolectric passes to any bindService for this
        // component; without it the activity would get no connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.get().onBind(start));

        a.findViewById(R.id.play).performClick();
        // The second play click starts the service with the downloaded file's path;
        // getNextStartedService consumes that record.
        assertEquals(local.getPath(), shadowOf(app).getNextStartedService().getStringExtra("mediaFilePath"));
        TestSupport.settle();
        assertTrue(a.getMusicService().isPlaying());
        // 60 000 ms in mm:ss is 01:00.
        assertEquals("01:00", ((TextView) a.findViewById(R.id.time)).getText().toString());

        // a timer set and then cancelled no longer stops the playback
        a.findViewById(R.id.timer).performClick();
        MaterialDialog timer = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's view tree is flattened and searched for its TimePicker; get() throws if the
        // dialog has none.
        TimePicker picker = (TimePicker) TestSupport.views(timer.getWindow().getDecorView(), false).stream()
                .filter(v -> v instanceof TimePicker).findFirst().get();
        picker.setHour(23);
        picker.setMinute(59);
        DialogActionExtKt.getActionButton(timer, WhichButton.POSITIVE).performClick();
        // 23:59 yields a stop time above zero.
        assertTrue(service.get().getStopTime() > 0);
        a.findViewById(R.id.timer).performClick();
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.NEGATIVE).performClick();
        // The negative button cancels the timer, which resets the stop time to exactly 0.
        assertEquals(0, service.get().getStopTime());

        a.findViewById(R.id.play).performClick();
        // A third click on play pauses the playback.
        assertTrue(!service.get().isPlaying());
        // opened again while paused, the screen counts the time down once playback resumes there
        ActivityController<ActivityWhiteNoise> again = Robolectric.buildActivity(ActivityWhiteNoise.class).setup();
        TestSupport.settle();
        again.get().findViewById(R.id.play).performClick();
        assertTrue(service.get().isPlaying());
        // Five seconds of virtual main-looper time pass, followed by a real settle for work on
        // other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestSupport.settle(1500);
        // left is the remaining time in milliseconds. For example 54 321 gives 54321 / 60000 = 0
        // minutes and 54321 / 1000 % 60 = 54 seconds, so "00:54" must be shown on the second
        // screen.
        int left = service.get().getLastDuration();
        assertTrue(String.valueOf(left), left <= 55_000);
        assertEquals(String.format("%02d:%02d", left / 60_000, left / 1000 % 60),
                ((TextView) again.get().findViewById(R.id.time)).getText().toString());
        // A click on the second screen pauses, and a click on the first resumes, so both screens
        // control the same service.
        again.get().findViewById(R.id.play).performClick();
        a.findViewById(R.id.play).performClick();
        assertTrue(service.get().isPlaying());
        // a second start replaces the player, and a restart after a kill gets the path again
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(start, 0, 2));

        // close while progress updates wait on the main thread, then leave the other screen with back
        Thread.sleep(1500);
        // close must finish the first screen and stop the service; idle first runs the posted
        // progress updates that the sleep above let pile up.
        a.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        again.destroy();
        // Destroying the second screen must leave no bound connection, since the first screen
        // already let go of its own when it closed.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        service.destroy();
        // isServiceRunning reads a flag that destroy must clear.
        assertFalse(MusicService.Companion.isServiceRunning());
        // both players are released: the first by the second start, the second at destroy
        assertEquals(Arrays.asList(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END),
                players.stream().map(p -> shadowOf(p).getState()).collect(Collectors.toList()));
    }
}
