/*
 * Lets the user pick a picture, decodes a QR code from it off the main thread, and shows the
 * decoded text and the picture. A successful scan writes the picture and its text under one shared
 * time-based name in the QR storage folder. loadHistory then lists that folder on a worker thread,
 * builds a JSON array and posts it over EventBus. onMessageEvent receives it on the main thread,
 * rebuilds the history list and refreshes the adapter, so the list is only read and changed on the
 * main thread. Tapping a history row puts its text and picture back into the top views.
 */
package quasanix.deviceinfo.views.tools.qrscan;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.events.QrScanHistoryActivityEvent;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.utils.FileUtils;
import quasanix.deviceinfo.utils.TimesUtils;
import quasanix.deviceinfo.views.BaseActivity;

/**
 * QR tool: decodes the QR code of a picked picture with ZXing, shows and copies its text, and keeps
 * every scan (the picture as qrImages/&lt;time&gt;.png and its text as &lt;time&gt;.txt). The history is
 * read on a worker thread and handed back as JSON by QrScanHistoryActivityEvent action 6.
 */
public class QRActivity extends BaseActivity {
    private static final String TAG = "QRActivity";
    private Context context;
    private ImageView image;
    private TextView result;
    private RecyclerView recyclerView;
    /**
     * Backing list of the adapter, one JSON object per kept scan with keys image (path of the
     * .png), text and time (the millisecond file name); it is refilled whole on each history
     * event.
     */
    private final List<JSONObject> history = new ArrayList<>();
    /**
     * Registered in onCreate, before the activity starts, as the activity result API requires; the
     * callback gets null when the picker is cancelled, and that case is ignored.
     */
    private ActivityResultLauncher<String> mGetContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t406);
        setSupportActionBar(toolbar);
        image = findViewById(R.id.image);
        result = findViewById(R.id.result);
        recyclerView = findViewById(R.id.recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new HistoryAdapter());

        mGetContent = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) {
                // A placeholder text shows at once, while decoding and file writing run in scan on
                // a new thread so the main thread is not held up.
                result.setText(R.string.qr_scanning);
                new Thread(() -> scan(uri)).start();
            }
        });
        Button select = findViewById(R.id.select);
        select.setOnClickListener(v -> mGetContent.launch("image/*"));
        findViewById(R.id.copy).setOnClickListener(v -> {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip holds whatever the result view shows, which is empty after a failed scan.
            cmb.setPrimaryClip(ClipData.newPlainText("xTool", result.getText()));
            Toast.makeText(context, R.string.qr_copied, Toast.LENGTH_SHORT).show();
        });

        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
        // Registering before loadHistory gives the event posted from its worker thread a
        // subscriber; onDestroy unregisters.
        EventBus.getDefault().register(this);
        loadHistory();
        AdUtils.getInstance().showPopupAds(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /** Worker thread: decode, keep the scan, then reload the history. */
    private void scan(Uri uri) {
        // Both stay null when the stream cannot be opened, the picture cannot be decoded or no QR
        // code is found, and each of these leads to the not-found toast. If save fails, text is
        // already set, so the decoded text is still shown and only the kept copy is missing.
        Bitmap bitmap = null;
        String text = null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
            text = bitmap == null ? null : decode(bitmap);
            if (text != null) {
                save(bitmap, text);
            }
        } catch (IOException e) {
            Log.e(TAG, "scan", e);
        }
        final Bitmap shown = bitmap;
        final String found = text;
        runOnUiThread(() -> {
            image.setImageBitmap(shown);
            if (found == null) {
                result.setText("");
                Toast.makeText(context, R.string.qr_not_found, Toast.LENGTH_LONG).show();
            } else {
                result.setText(found);
            }
        });
        // The history is reloaded only when a code was decoded, so that the new entry appears.
        if (found != null) {
            loadHistory();
        }
    }

    /** The text of the QR code in the picture, or null if there is none. */
    static String decode(Bitmap bitmap) {
        // ZXing's RGBLuminanceSource turns the ARGB pixels into luminance and HybridBinarizer
        // turns that into black and white. The reader, limited to QR codes and told to try harder,
        // then searches the result, with UTF-8 as the character set hint. A picture without a
        // readable code ends in NotFoundException and null.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    private void save(Bitmap bitmap, String text) throws IOException {
        File dir = FileUtils.getQrImageStoragePath(this);
        // An unavailable folder, or one that cannot be created, fails the save with an IOException
        // that scan logs.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            throw new IOException("no storage for QR images");
        }
        // The current time in milliseconds names both files, which pairs them and later gives the
        // history its time value and its order.
        String name = String.valueOf(System.currentTimeMillis());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The text is written after the picture; loadHistory shows an empty text for a .png whose
        // .txt is missing.
        Files.write(new File(dir, name + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the kept scans, newest first, on a worker thread; the list comes back as event action 6. */
    private void loadHistory() {
        final File dir = FileUtils.getQrImageStoragePath(this);
        new Thread(() -> {
            JSONArray list = new JSONArray();
            // Only .png files are listed; each is paired with the .txt of the same base name.
            File[] files = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".png"));
            if (files != null) {
                // Names are sorted in descending string order, so "2000" comes before "1000"; this
                // matches numeric order while the names have the same number of digits.
                Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
                for (File png : files) {
                    // Strips the four characters of ".png" to get the base name.
                    String name = png.getName().substring(0, png.getName().length() - 4);
                    File txt = new File(dir, name + ".txt");
                    try {
                        JSONObject item = new JSONObject();
                        item.put("image", png.getPath());
                        item.put("text", txt.exists()
                                ? new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8) : "");
                        // A base name that is not a number throws NumberFormatException, and that
                        // file is logged and skipped, as are files that hit read or JSON errors.
                        item.put("time", Long.parseLong(name));
                        list.put(item);
                    } catch (IOException | JSONException | NumberFormatException e) {
                        Log.e(TAG, "history " + png, e);
                    }
                }
            }
            // The array travels as a JSON string. An empty array is posted when the folder is
            // missing or empty, which clears the shown list.
            QrScanHistoryActivityEvent event = new QrScanHistoryActivityEvent();
            event.setAction(Actions.QUERY_QR_SCAN_HISTORY_FINISH);
            event.setContent(list.toString());
            EventBus.getDefault().post(event);
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(QrScanHistoryActivityEvent event) {
        // Events with any other action are left to other subscribers.
        if (event.getAction() != Actions.QUERY_QR_SCAN_HISTORY_FINISH) {
            return;
        }
        // If parsing fails part way, the entries added before the failure remain in the list.
        history.clear();
        try {
            JSONArray list = new JSONArray(event.getContent());
            for (int i = 0; i < list.length(); i++) {
                history.add(list.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "history", e);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_qr_history_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            JSONObject item = history.get(position);
            // optString gives an empty string and optLong gives 0 for a missing key.
            String text = item.optString("text");
            holder.text.setText(text);
            holder.time.setText(TimesUtils.long2TimeStr(item.optLong("time")));
            // The thumbnail is the stored picture decoded at full size; decodeFile returns null
            // for a missing file, which leaves the image empty.
            holder.image.setImageBitmap(BitmapFactory.decodeFile(item.optString("image")));
            // The row's text and picture are put back into the top views, with the file decoded
            // again on each tap.
            holder.itemView.setOnClickListener(v -> {
                result.setText(text);
                image.setImageBitmap(BitmapFactory.decodeFile(item.optString("image")));
            });
        }

        @Override
        public int getItemCount() {
            return history.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView text;
            final TextView time;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                text = itemView.findViewById(R.id.text);
                time = itemView.findViewById(R.id.time);
            }
        }
    }
}
