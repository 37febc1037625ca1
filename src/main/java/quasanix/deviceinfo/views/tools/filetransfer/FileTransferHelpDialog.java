/*
 * Activity that shows only the file-transfer help layout; the transfer screen opens it from its
 * help icon.
 */
package quasanix.deviceinfo.views.tools.filetransfer;

import android.app.Activity;
import android.os.Bundle;

import quasanix.deviceinfo.R;

public class FileTransferHelpDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_transfer_help);
    }

}
