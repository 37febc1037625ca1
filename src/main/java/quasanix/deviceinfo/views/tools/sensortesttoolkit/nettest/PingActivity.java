/*
 * Runs the system ping binary against an address typed into four octet fields or a fixed test
 * address, and shows the raw output. Each click sets a placeholder text and starts a new thread
 * for getPingResult, which reads the process output and posts a PING_FINISH event on EventBus.
 * onMessageEvent, registered in onCreate and unregistered in onDestroy, receives that event on the
 * main thread and writes its content to the result view. A SHOW_PING_PROCESS_DIALOG event instead
 * opens the ProgressDialog activity.
 */
package quasanix.deviceinfo.views.tools.sensortesttoolkit.nettest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.events.PingActivityEvent;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.views.BaseActivity;
import quasanix.deviceinfo.views.components.ProgressDialog;

public class PingActivity extends BaseActivity {
    private Button testNet;
    private EditText ip1;
    private EditText ip2;
    private EditText ip3;
    private EditText ip4;
    private Button ping;
    /**
     * Rebuilt at the start of each getPingResult call; the finally block posts whatever it holds
     * when the call ends.
     */
    private StringBuffer output;
    private TextView result;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping);
        context=this;
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(Color.BLACK);
        mToolbar.setTitle(R.string.t467);
        setSupportActionBar(mToolbar);
        ip1 = findViewById(R.id.ip1);
        ip2 = findViewById(R.id.ip2);
        ip3 = findViewById(R.id.ip3);
        ip4 = findViewById(R.id.ip4);
        ping = findViewById(R.id.ping);
        ping.setOnClickListener(v -> {
            String address = ip1.getText().toString() + "." + ip2.getText().toString() + "." + ip3.getText().toString() + "." + ip4.getText().toString();
            result.setText("Processing...");
            new Thread(() -> getPingResult(address)).start();
        });

        testNet = findViewById(R.id.test_net);
        testNet.setOnClickListener(v -> {
            result.setText("Processing...");
            new Thread(() -> getPingResult(System.getProperty("quasanix.ping.test.address", "8.8.8.8"))).start();
        });
        // result is looked up after the listeners are attached but before any click can run them,
        // so their setText calls find it set.
        result = findViewById(R.id.result);

        DrawerHelper.setupActivityDrawerMenu(this, mToolbar);

        EventBus.getDefault().register(this);

        AdUtils.getInstance().showPopupAds(this);
    }

    /**
     * ThreadMode.MAIN delivers events posted from the ping thread on the UI thread, which touching
     * the result view requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PingActivityEvent pingActivityEvent) {
        switch (pingActivityEvent.getAction()) {
            case Actions.SHOW_PING_PROCESS_DIALOG:
                Intent intent = new Intent(context, ProgressDialog.class);
                context.startActivity(intent);
                break;
            case Actions.PING_FINISH:
                result.setText(pingActivityEvent.getContent());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Blocks until ping exits, so it must run off the main thread, as both click handlers do.
     * Output is read in 4 KiB chunks into output. The returned summary joins the statistics text
     * with the rtt figures. Null is returned when the markers are missing or anything throws. In
     * every case the finally block posts the full raw output, so the screen updates even on
     * failure.
     */
    public String getPingResult(String website) {
        Process process = null;
        BufferedReader buf = null;
        char[] data = new char[4 * 1024];
        output = new StringBuffer();
        try {
            // the address is passed as one argument so it cannot add options to ping
            process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "4", website});
            buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int len;
            while ((len = buf.read(data)) > 0) {
                output.append(data, 0, len);
                Log.i("PingActivity", data.toString());
            }
            String outputText = output.toString();
            Log.i("PingActivity", outputText);
            // Ping output split on "---" puts the statistics header in sections[1] and the packet
            // and rtt lines in sections[2]. Splitting that on "rtt" leaves the packet line in
            // stats[0] and the timing figures in stats[1].
            String[] sections = outputText.split("---");
            String[] stats = sections[2].split("rtt");

            if (sections.length == 0 || stats.length == 0)
                return null;
            else {
                if (sections.length == 1 || stats.length == 1)
                    return null;
                else {
                    // substring(1, ...) drops the first character of each piece, which is the
                    // space that follows a marker.
                    String summary = sections[1].substring(1, sections[1].length()) + stats[0] + stats[1].substring(1, stats[1].length());
                    PingActivityEvent summaryEvent = new PingActivityEvent();
                    summaryEvent.setAction(Actions.PING_FINISH);
                    summaryEvent.setContent(output.toString());
                    EventBus.getDefault().post(summaryEvent);
                    return summary;
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                PingActivityEvent pingActivityEvent = new PingActivityEvent();
                pingActivityEvent.setAction(Actions.PING_FINISH);
                pingActivityEvent.setContent(output.toString());
                EventBus.getDefault().post(pingActivityEvent);
                if (buf != null) {
                    buf.close();
                }
            } catch (IOException e) {
            }
        }
    }

}
