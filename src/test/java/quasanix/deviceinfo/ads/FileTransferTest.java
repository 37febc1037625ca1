/*
 * Exercises the Wi-Fi file transfer screens on Robolectric, with the Wi-Fi shadow reporting a
 * connection at 192.168.1.23. Setup resets the global running flag and the file provider and
 * installs that connection. The main test flips the switch, then runs WebService's lifecycle by
 * hand from the intent Robolectric recorded. It uploads over real HTTP to the loopback port and
 * then checks the received-files screen. The service controller is kept in a field so that @After
 * can destroy it and free port 12345 if a test fails midway.
 */
package quasanix.deviceinfo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.TestSupport;
import quasanix.deviceinfo.utils.FileUtils;
import quasanix.deviceinfo.views.tools.filetransfer.FileRecvActivity;
import quasanix.deviceinfo.views.tools.filetransfer.FileTransferActivity;
import quasanix.deviceinfo.views.tools.filetransfer.WebService;

/**
 * Wi-Fi file transfer: the switch starts WebService (Robolectric records startService/stopService; the test runs the
 * service's lifecycle as the system would), a browser-style multipart upload of two files to 127.0.0.1:12345 lands
 * them, and the received-files list opens one and deletes the other.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WebService> service;

    @Before
    public void wifiOn() throws Exception {
        // The flag is a static shared by all tests, so a run that ended with the service up would
        // otherwise leak into this one.
        Global.isFileTransferServiceRunning = false;
        TestSupport.resetFileProvider(); // the received-files list opens a file through it
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        // The shadow connection info supplies the address that the screen shows in its service
        // URL.
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void stopServer() {
        if (service != null) service.destroy();
    }

    @Test
    public void uploadTwoFilesThenOpenOneAndDeleteTheOther() throws Exception {
        FileTransferActivity activity = Robolectric.buildActivity(FileTransferActivity.class).setup().get();
        assertEquals("Service url : http://192.168.1.23:12345",
                ((TextView) activity.findViewById(R.id.service_url)).getText().toString());

        ((Switch) activity.findViewById(R.id.service_switch)).setChecked(true);
        // Turning the switch on shows a dialog that holds the same address as the screen.
        TextView address = ShadowDialog.getLatestDialog().findViewById(R.id.popup_menu_address);
        assertEquals("http://192.168.1.23:12345", address.getText().toString());
        // Robolectric only records startService, so the recorded intent is taken and used to build
        // and start the service below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WebService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, as a first start from the system
        // would.
        service = Robolectric.buildService(WebService.class, started).create().startCommand(0, 1);
        assertTrue(Global.isFileTransferServiceRunning);

        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "a.txt", RequestBody.create("first file", MediaType.get("text/plain")))
                .addFormDataPart("file", "b.txt", RequestBody.create("second file", MediaType.get("text/plain")))
                .build();
        // A real HTTP client posts both parts to the loopback address, where the service's server
        // listens on port 12345.
        try (Response response = new OkHttpClient().newCall(
                new Request.Builder().url("http://127.0.0.1:12345/").post(body).build()).execute()) {
            assertEquals(200, response.code());
        }
        // The toast names b.txt, the second part, so waiting for it means both files have been
        // handled.
        TestSupport.waitForToast("b.txt has been transferred to the phone");
        File dir = FileUtils.getFileTransferStoragePath(app);
        assertEquals("first file", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("second file", new String(Files.readAllBytes(new File(dir, "b.txt").toPath()), StandardCharsets.UTF_8));

        activity.findViewById(R.id.recv_files).performClick();
        Intent recv = shadowOf(activity).getNextStartedActivity();
        FileRecvActivity list = Robolectric.buildActivity(FileRecvActivity.class, recv).setup().get();
        RecyclerView rows = list.findViewById(R.id.booklist);
        // Giving the list a size and running layout is what creates its row views; without it,
        // getChildCount() stays 0.
        TestSupport.layout(rows, 1080, 1920);
        assertEquals(2, rows.getChildCount());
        View aRow = rowNamed(rows, "a.txt");
        View bRow = rowNamed(rows, "b.txt");

        aRow.findViewById(R.id.root).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The open intent's data URI comes through the file provider that setup reset, and ends
        // with the file name.
        assertTrue(open.getData().toString().endsWith("a.txt"));

        bRow.findViewById(R.id.delete).performClick();
        TestSupport.waitForToast("deleted b.txt");
        assertFalse(new File(dir, "b.txt").exists());
        // The adapter drops the deleted row as well as the file.
        assertEquals(1, rows.getAdapter().getItemCount());

        ((Switch) activity.findViewById(R.id.service_switch)).setChecked(false);
        // Switching off records a stopService call, but as with starting, Robolectric does not run
        // the service's teardown itself.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        // Cleared so that @After does not destroy the service a second time.
        service = null;
        assertFalse(Global.isFileTransferServiceRunning);
        // Any IOException within the one-second connect timeout counts as the port being closed.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 12345), 1000);
            fail("port 12345 still accepts connections");
        } catch (IOException expected) {
            // refused: the server is stopped
        }
    }

    @Test
    public void refusesWithWifiOff() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        FileTransferActivity activity = Robolectric.buildActivity(FileTransferActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.service_switch)).setChecked(true);
        assertEquals(activity.getString(R.string.wlan_disabled), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // With Wi-Fi off, the switch shows the wlan_disabled toast and no service start is
        // recorded.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    private static View rowNamed(RecyclerView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.book_name)).getText().toString())) return row;
        }
        fail("no row " + name);
        // Never reached because fail throws, but the method needs a return statement to compile.
        return null;
    }
}
