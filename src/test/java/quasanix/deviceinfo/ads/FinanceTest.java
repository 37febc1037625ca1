/*
 * Tests the currency-rate screen against a local HTTP server script, plus the voice-search button.
 * The app gets the server's address through the quasanix.currency.base system property. Each test
 * sets the property, and @After clears it so that a later test does not reach a server that has
 * stopped.
 */
package quasanix.deviceinfo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.TestSupport;
import quasanix.deviceinfo.views.HomeActivity;
import quasanix.deviceinfo.views.tools.currencyrate.CurrencyRateActivity;
import quasanix.deviceinfo.views.tools.voice.VoiceRecognizerActivity;

/** Currency rates from the local stand-in backend (stubs/servers/currency_server.py), and the voice button. */
@RunWith(RobolectricTestRunner.class)
public class FinanceTest {

    @After
    public void clearBase() {
        System.clearProperty("quasanix.currency.base");
    }

    @Test
    public void listsTheNewestRecord() throws Exception {
        // startServer launches the script and returns the port it listens on.
        int port = TestSupport.startServer("currency_server.py");
        System.setProperty("quasanix.currency.base", "http://127.0.0.1:" + port + "/");
        CurrencyRateActivity activity = Robolectric.buildActivity(CurrencyRateActivity.class).setup().get();
        TextView updateTime = activity.findViewById(R.id.updateTime);
        // The update time comes from the newest record, and the screen fills asynchronously, so
        // the text is polled.
        TestSupport.waitUntil(() -> updateTime.getText().toString().contains("2026-12-17 09:30:00"));

        RecyclerView list = activity.findViewById(R.id.recycle);
        assertEquals(4, list.getAdapter().getItemCount());
        TestSupport.layout(list, 1080, 1920);
        String shown = TestSupport.allText(list);
        // Each row's texts are joined by newlines: name, price, then the three-month and six-month
        // prices.
        assertTrue(shown, shown.contains("British Pound\n9.1377\nprice3M:9.1020\nprice6M:9.0655"));
        assertTrue(shown, shown.contains("US Dollar\n7.1893"));
        assertFalse(shown, shown.contains("7.2105")); // the older record's price
    }

    @Test
    public void reportsAFailedFetch() throws Exception {
        int closedPort;
        // Binding to port 0 takes a free port, which is released when the try block closes,
        // leaving an address where nothing answers.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("quasanix.currency.base", "http://127.0.0.1:" + closedPort + "/");
        Robolectric.buildActivity(HomeActivity.class).setup();
        Robolectric.buildActivity(CurrencyRateActivity.class).setup();
        TestSupport.waitForToast("Please check your network");

        // A backend that answers with something other than the records is reported the same way.
        java.io.File notRecords = java.io.File.createTempFile("records", ".json");
        notRecords.deleteOnExit();
        java.nio.file.Files.write(notRecords.toPath(), "<html>Service busy</html>".getBytes());
        // The server is started with the path of a file that holds HTML instead of records.
        int port = TestSupport.startServer("currency_server.py", notRecords.getAbsolutePath());
        System.setProperty("quasanix.currency.base", "http://127.0.0.1:" + port + "/");
        // Clears the earlier toast so that the wait below can only be satisfied by the second
        // screen's toast.
        ShadowToast.reset();
        Robolectric.buildActivity(CurrencyRateActivity.class).setup();
        TestSupport.waitForToast("Please check your network");
    }

    @Test
    public void voiceButtonFiresTheVoiceSearch() {
        VoiceRecognizerActivity activity = Robolectric.buildActivity(VoiceRecognizerActivity.class).setup().get();
        activity.findViewById(R.id.start_recognize).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The tap starts the platform's web-search voice intent with the free-form language model.
        assertEquals("android.speech.action.WEB_SEARCH", intent.getAction());
        assertEquals("free_form", intent.getStringExtra("android.speech.extra.LANGUAGE_MODEL"));

        // A device with no app for voice search: the tap says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.start_recognize).performClick();
        // After checkActivities(true), starting an activity that no installed app handles throws,
        // and the screen reports that with this toast.
        assertEquals("No voice recognition app found", ShadowToast.getTextOfLatestToast());
    }
}
