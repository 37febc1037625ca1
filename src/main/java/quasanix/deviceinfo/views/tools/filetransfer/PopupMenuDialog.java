/*
 * Builds a plain Dialog showing the upload address, made from the device's Wi-Fi IP and the file
 * server's port, with a button that dismisses it. Call builder() first, because setCancelable,
 * setCanceledOnTouchOutside and show all use the dialog it creates. The setters return this for
 * chaining.
 */
package quasanix.deviceinfo.views.tools.filetransfer;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import quasanix.deviceinfo.R;

/**
 * 文件传输服务开启时的提示弹窗：告诉用户在同一 Wi-Fi 下的浏览器里打开哪个地址上传文件
 */
public class PopupMenuDialog {

    private final Context context;
    private Dialog dialog;

    public PopupMenuDialog(Context context) {
        this.context = context;
    }

    public PopupMenuDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_popup_menu_dialog, null);
        TextView address = view.findViewById(R.id.popup_menu_address);
        address.setText(String.format("http://%1$s:%2$d", WifiUtils.getWifiIp(context), Constants.HTTP_PORT));
        Button close = view.findViewById(R.id.popup_menu_close);
        // The listener runs only on a click, after builder() has assigned the dialog.
        close.setOnClickListener(v -> dialog.dismiss());

        dialog = new Dialog(context);
        dialog.setContentView(view);
        return this;
    }

    public PopupMenuDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public PopupMenuDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
