package quasanix.deviceinfo.sensor;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import quasanix.deviceinfo.R;
import quasanix.deviceinfo.TestSupport;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.nettest.PingActivity;

/**
 * Ping runs the device's /system/bin/ping (on this machine a link to Debian's ping, made by the run), four times.
 */
@RunWith(RobolectricTestRunner.class)
public class PingActivityTest {

    @After
    public void clearAddress() {
        // Runs after each test, failed ones included, so one test's property never leaks into the
        // next.
        System.clearProperty("quasanix.ping.test.address");
    }

    @Test
    public void typedAddressShowsFourReplies() throws Exception {
        PingActivity activity = start();
        int[] fields = {R.id.ip1, R.id.ip2, R.id.ip3, R.id.ip4};
        String[] parts = {"127", "0", "0", "1"};
        for (int i = 0; i < 4; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(parts[i]);
        }
        activity.findViewById(R.id.ping).performClick();
        assertEquals(4, repliesFrom(activity, "127.0.0.1"));
    }

    @Test
    public void testButtonPingsTheConfiguredAddress() throws Exception {
        // Set before the activity starts and the button is clicked.
        System.setProperty("quasanix.ping.test.address", "127.0.0.1");
        PingActivity activity = start();
        activity.findViewById(R.id.test_net).performClick();
        assertEquals(4, repliesFrom(activity, "127.0.0.1"));
    }

    private static PingActivity start() {
        return Robolectric.buildActivity(PingActivity.class).setup().get();
    }

    private static int repliesFrom(PingActivity activity, String address) throws InterruptedException {
        TextView result = activity.findViewById(R.id.result);
        // ping prints "packets transmitted" in its summary after the reply lines, so once it
        // appears all replies are in the text.
        TestSupport.waitUntil(() -> result.getText().toString().contains("packets transmitted"));
        // Limit -1 keeps trailing empty pieces, so the piece count is always occurrences plus one;
        // four replies give five pieces and return 4.
        return result.getText().toString().split("bytes from " + address, -1).length - 1;
    }
}
