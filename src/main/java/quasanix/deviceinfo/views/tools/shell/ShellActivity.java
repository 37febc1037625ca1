/*
 * Runs a typed shell command and shows its output. The click handler trims the text, ignores an
 * empty command, disables the button and starts a thread that calls execute. The result is posted
 * back to the main thread, which shows it and enables the button again, so the button starts only
 * one command at a time.
 */
package quasanix.deviceinfo.views.tools.shell;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.views.BaseActivity;

/**
 * Android shell: runs the typed command with "sh -c" on a worker thread and shows what it wrote to
 * stdout and stderr, followed by its exit code.
 */
public class ShellActivity extends BaseActivity {
    private EditText command;
    private TextView output;
    private Button run;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shell);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t382);
        setSupportActionBar(toolbar);
        command = findViewById(R.id.command);
        output = findViewById(R.id.output);
        run = findViewById(R.id.run);
        run.setOnClickListener(v -> {
            String cmd = command.getText().toString().trim();
            if (cmd.isEmpty()) {
                return;
            }
            run.setEnabled(false);
            output.setText(getString(R.string.shell_running, cmd));
            new Thread(() -> {
                String result = execute(cmd);
                runOnUiThread(() -> {
                    output.setText(result);
                    run.setEnabled(true);
                });
            }).start();
        });
        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
        AdUtils.getInstance().showPopupAds(this);
    }

    /** "$ cmd", then stdout, then stderr, then the exit code; or the reason the shell could not start. */
    static String execute(String cmd) {
        StringBuilder sb = new StringBuilder("$ ").append(cmd).append('\n');
        try {
            // sh -c hands the whole string to the shell, so pipes, redirects and semicolons work
            // as typed.
            Process process = new ProcessBuilder("sh", "-c", cmd).start();
            // Closing stdin at once makes a command that reads input see end of file instead of
            // waiting.
            process.getOutputStream().close();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // stderr is drained on its own thread so neither pipe can fill up and stall the command.
            Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // stdout is read on this thread until end of stream, then waitFor collects the exit
            // code.
            copy(process.getInputStream(), out);
            int code = process.waitFor();
            // Joining makes sure all of stderr is in err before it is appended.
            errReader.join();
            sb.append(out.toString());
            sb.append(err.toString());
            sb.append("[exit ").append(code).append(']');
        } catch (IOException e) {
            // Reached when the process cannot be started; the message replaces the output and exit
            // code.
            sb.append("sh: ").append(e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the calling thread can still see it.
            Thread.currentThread().interrupt();
            sb.append("interrupted");
        }
        return sb.toString();
    }

    /**
     * Copies until end of stream; a read error stops the copy, and the bytes read so far are kept.
     */
    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (IOException ignored) {
        }
    }
}
