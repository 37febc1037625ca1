/*
 * Runs an OCR screen that sends either a picked image, a picked PDF page or a built-in demo image
 * to a remote text-recognition service and shows the recognized text. The picker callback stores
 * the selection in pdfUri or bitmap, getFile turns that selection into a temp file and sets the
 * shared static type, and the start button's worker thread passes the file and a token from
 * PostUtils to the service. Worker threads never touch views: they write content and post
 * OCRActivityEvent actions over EventBus, and onMessageEvent applies them on the main thread.
 * Non-VIP users get a stored quota of runs that resets after a cool-down and can be refilled by
 * watching rewarded ads.
 */
package quasanix.deviceinfo.views.tools.aitoolkit.ocr;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.zs.easy.imgcompress.EasyImgCompress;
import com.zs.easy.imgcompress.listener.OnCompressSinglePicListener;
import com.zs.easy.imgcompress.util.GBMBKBUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.events.OCRActivityEvent;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.helpers.EventHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.utils.FileUtils;
import quasanix.deviceinfo.views.BaseActivity;
import quasanix.deviceinfo.views.components.ProgressDialog;
import quasanix.deviceinfo.views.tools.imagetoolkit.common.ImageDetailActivity;

/**
 * Screen state lives in instance fields, except type and the quota counters, which are shared
 * through a static field and AppPreferences.
 */
public class OCRActivity extends BaseActivity {
    /**
     * Cool-down before a used-up quota resets: 16 * 60 * 60 * 1000 = 57,600,000 ms, which is 16
     * hours.
     */
    public static final long TIME_LIMIT = 16 * 60 * 60 * 1000L;
    /**
     * Runs allowed per cool-down period for non-VIP users; the counter shows OCR_LIMIT minus the
     * stored count.
     */
    public static final int OCR_LIMIT = 2;
    /**
     * Upload kind ("image" or "pdf") set by getFile and read by PostUtils.getOCRResult, so getFile
     * must run before the request is built.
     */
    public static String type = "image";
    /**
     * pdfUri and bitmap are set so that at most one is non-null, and getFile picks its branch from
     * which one is set.
     */
    private Uri pdfUri;
    private Bitmap bitmap;
    private EditText pdfPageEdit;
    String TAG = "OCRActivity";
    private TextView demoTextview;
    private LinearLayout limitLayout;
    private ImageView image;
    /**
     * PDF page sent with a PDF upload, kept in sync with pdfPageEdit by the text watcher.
     */
    int pdfPage = 1;
    private TextView info;
    private TextView resultTextview;
    private TextView countLimitTextview;
    private ActivityResultLauncher<String> mGetContent;
    /**
     * Last decoded OCR text. A worker thread writes it before posting OCR_FINISH, and the main
     * thread reads it in onMessageEvent and in the copy button.
     */
    String content;
    Context context;
    /**
     * Counts rewards earned while this activity instance lives, and starts at 0 again on each new
     * instance.
     */
    int rewardedCount = 0;
    public static final int REWARDED_LIMIT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr);
        context = this;
        image = findViewById(R.id.image);
        info = findViewById(R.id.info);
        resultTextview = findViewById(R.id.result);
        countLimitTextview = findViewById(R.id.ocr_limit_count);
        demoTextview = findViewById(R.id.demo);
        pdfPageEdit = findViewById(R.id.pdf_page);
        limitLayout = findViewById(R.id.limit_layout);

        // The page field starts at 1 and stays disabled until a PDF is picked.
        pdfPageEdit.setText("1");
        pdfPageEdit.setEnabled(false);
        pdfPageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s!=null){
                    try{
                        // Empty or non-numeric text throws NumberFormatException, so clearing the
                        // field or typing "abc" falls back to page 1.
                        pdfPage = Integer.parseInt(s.toString());
                    }catch (Exception e){
                        pdfPage = 1;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // For VIP users the quota panel is collapsed to zero height instead of being hidden, and
        // the quota check on the start button is skipped.
        if (AppPreferences.getIsVipUser(context)) {
            final ViewGroup.LayoutParams params = limitLayout.getLayoutParams();
            params.height = 0;
            limitLayout.setLayoutParams(params);/*已经是VIP用户，不需要显示限额*/

        }
        Log.i(TAG, "OCR count : " + AppPreferences.getOCRCount(context));

        // Reset rule example: with count 2 and a use-up time T, the first launch after T +
        // 57,600,000 ms sets the count back to 0, and an earlier launch leaves it at 2.
        if (AppPreferences.getOCRCount(context) >= OCR_LIMIT) {
            long curTime = System.currentTimeMillis();
            if (curTime > AppPreferences.getOCRUseUpTime(context) + TIME_LIMIT) {
                AppPreferences.setOCRCount(context, 0);/*清零 OCR*/
            }
        }
        // The remaining count is derived, not stored: a stored count of 1 shows "1" and a count of
        // 2 shows "0".
        countLimitTextview.setText(String.valueOf(OCR_LIMIT - AppPreferences.getOCRCount(context)));
        Button startOCR = findViewById(R.id.start_ocr);
        startOCR.setOnClickListener(view -> {
            // Only a non-VIP user with no runs left is stopped, and is offered an ad instead.
            if (AppPreferences.getOCRCount(context) >= OCR_LIMIT && !AppPreferences.getIsVipUser(context)) {
                // With REWARDED_LIMIT 2 the dialog still appears while rewardedCount is 0, 1 or 2,
                // and the toast blocks from 3 on.
                if (rewardedCount > REWARDED_LIMIT) {
                    Toast.makeText(context, "The reward has reached the upper limit. Please try again tomorrow", Toast.LENGTH_LONG).show();
                    return;
                }
                /*出现弹框，提示需要看广告*/
                MaterialDialog md = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                md.title(null, "Tips");
                md.message(null, "You can get one OCR number by watching the incentive advertisement", null);
                md.positiveButton(null, "Watch AD", materialDialog -> {
                    // When no ad is loaded, a new load is requested so that a later tap can show
                    // one.
                    if (AdUtils.getInstance().isRewardedAdLoaded()) {
                        AdUtils.getInstance().showRewardedAd(((Activity) context), new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                Log.i(TAG, "获取奖励：" + rewardItem.getAmount());
                                // The preference count changes here, on the ad callback, and the
                                // posted OCR_AD_REWARDED makes the main thread redraw the
                                // remaining count.
                                AppPreferences.delOCRCount(context);
                                OCRActivityEvent event = new OCRActivityEvent();
                                event.setAction(Actions.OCR_AD_REWARDED);
                                EventBus.getDefault().post(event);
                                rewardedCount++;
                            }
                        });
                    } else {
                        Toast.makeText(context, "There is a problem with the network.Ad not loaded. Please try again later", Toast.LENGTH_SHORT).show();
                        AdUtils.getInstance().loadRewardedAd(context);
                    }
                    return null;
                });
                md.negativeButton(null, "Cancel", null);
                md.show();
                // A blocked tap ends here, so no progress screen opens and no request is sent.
                return;
            }
            // Progress screen shown while the request runs. Each path ends with
            // EventHelper.hideProgressDialog.
            Intent intent = new Intent(context, ProgressDialog.class);
            startActivity(intent);
            // Network calls run on a separate thread because Android forbids network access on the
            // main thread.
            new Thread(() -> {
                try {
                    // A picked PDF is uploaded as-is, while images and the demo go through
                    // compression first.
                    if (pdfUri != null) {
                        /*说明选择了PDF文件*/
                        String token = PostUtils.getToken(context);
                        // Java evaluates arguments left to right, so getFile() runs and sets type
                        // to "pdf" before type is read for the same call.
                        String result = PostUtils.getOCRResult(getFile(), token, type, pdfPage);
                        Log.i(TAG, result);

                        // PostUtils returns "" when the request fails, and new JSONObject("")
                        // throws JSONException. The catch below then reports an error, and the run
                        // is not counted.
                        content = decodeResult(result);
                        OCRActivityEvent event = new OCRActivityEvent();
                        event.setAction(Actions.OCR_FINISH);
                        EventBus.getDefault().post(event);
                        // The use-up time is recorded only when this run brings the count to the
                        // limit, for example from 1 to 2, and that time starts the 16-hour
                        // cool-down.
                        AppPreferences.addOCRCount(context);/*OCR次数＋１*/
                        if (AppPreferences.getOCRCount(context) >= OCR_LIMIT) {
                            AppPreferences.setOCRUseUpTime(context, System.currentTimeMillis());
                            /*用完限额了，记录当前时间*/
                        }
                        EventHelper.hideProgressDialog();
                    } else {
                        // getFile() here writes the picked bitmap or the demo drawable to temp.png
                        // and sets type to "image", and maxSize(1000) is passed to the compressor.
                        EasyImgCompress.withSinglePic(context, getFile().getAbsolutePath()).maxSize(1000).setOnCompressSinglePicListener(new OnCompressSinglePicListener() {
                            @Override
                            public void onStart() {
                                Log.i("EasyImgCompress", "onStart");
                            }

                            @Override
                            public void onSuccess(File file) {
                                Log.i("EasyImgCompress", "onSuccess size = " + GBMBKBUtil.getSize(file.length()) + " getAbsolutePath= " + file.getAbsolutePath());
                                new Thread(() -> {
                                    // type still holds the "image" value set by getFile above,
                                    // because it is a static field shared across calls.
                                    String result = PostUtils.getOCRResult(file, PostUtils.getToken(context), type, pdfPage);
                                    Log.i(TAG, result);

                                    try {
                                        // A parse failure clears content and reports action 14.
                                        // Action 13 still fires, and the run is counted.
                                        content = decodeResult(result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        content = "";
                                        OCRActivityEvent error = new OCRActivityEvent();
                                        error.setAction(Actions.OCR_ERROR);
                                        EventBus.getDefault().post(error);
                                    }

                                    // On a parse failure content is "", so OCR_FINISH clears the
                                    // result view as well as updating the counter.
                                    OCRActivityEvent event = new OCRActivityEvent();
                                    event.setAction(Actions.OCR_FINISH);
                                    EventBus.getDefault().post(event);
                                    AppPreferences.addOCRCount(context);/*OCR次数＋１*/
                                    if (AppPreferences.getOCRCount(context) >= OCR_LIMIT) {
                                        AppPreferences.setOCRUseUpTime(context, System.currentTimeMillis());
                                        /*用完限额了，记录当前时间*/
                                    }
                                    EventHelper.hideProgressDialog();
                                }).start();
                            }

                            @Override
                            public void onError(String error) {
                                Log.e("EasyImgCompress", "onError error = " + error);
                                OCRActivityEvent event = new OCRActivityEvent();
                                event.setAction(Actions.OCR_ERROR);
                                EventBus.getDefault().post(event);
                                EventHelper.hideProgressDialog();
                            }
                        }).start();
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    OCRActivityEvent event = new OCRActivityEvent();
                    event.setAction(Actions.OCR_ERROR);
                    EventBus.getDefault().post(event);
                    EventHelper.hideProgressDialog();
                }
            }).start();
        });
        // The demo drawable is the shared image until an image is picked and replaces it.
        Global.originImage = BitmapFactory.decodeResource(getResources(), R.drawable.ocr_demo);
        // AndroidX requires registerForActivityResult to be called before the activity is started,
        // which is why it runs in onCreate.
        mGetContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) {
                        try {
                            String mimeType = getContentResolver().getType(uri);

                            // A URI whose type the resolver cannot report is ignored, and the
                            // previous selection stays.
                            if (mimeType == null) {
                                return;
                            }
                            Log.i(TAG, "mimeType : " + mimeType);

                            // Type matching is by substring: "application/pdf" takes this branch
                            // and "image/jpeg" the next one.
                            if (mimeType.contains("pdf")) {
                                info.setVisibility(View.VISIBLE);

                                info.setText("PDF Selected");
                                image.setImageResource(0);
                                // Clearing bitmap makes getFile take its PDF branch (pdfUri set,
                                // bitmap null).
                                bitmap = null;
                                pdfUri = uri;
                                pdfPageEdit.setEnabled(true);

                                demoTextview.setVisibility(View.INVISIBLE);
                            } else if (mimeType.contains("image")) {
                                info.setVisibility(View.INVISIBLE);
                                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                                image.setImageBitmap(bitmap);
                                Global.originImage = bitmap;
                                // Clearing pdfUri makes getFile take its picked-image branch.
                                pdfUri = null;
                                pdfPageEdit.setEnabled(false);

                                demoTextview.setVisibility(View.INVISIBLE);
                            } else {
                                // Other types leave pdfUri and bitmap unchanged, so the next OCR
                                // run uses the earlier selection.
                                Toast.makeText(context, "OCR Ocr only supports pictures and PDF files", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        Button select = findViewById(R.id.select);
        // The picker accepts any type, and the callback does the filtering.
        select.setOnClickListener(view -> mGetContent.launch("*/*"));

        image.setOnClickListener(view -> {
            Intent intent = new Intent(context, ImageDetailActivity.class);
            startActivity(intent);
        });
        ImageView copy = findViewById(R.id.copy);
        // Copies whatever the last OCR run left in content.
        copy.setOnClickListener(v -> {
            //获取剪贴版管理器：
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
// 创建普通字符型ClipData
            ClipData mClipData = ClipData.newPlainText("xTool", content);
// 将ClipData内容放到系统剪贴板里。
            cmb.setPrimaryClip(mClipData);
            Toast.makeText(context, "Ocr results have been copied to the clipboard", Toast.LENGTH_SHORT).show();
        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t413);
        setSupportActionBar(toolbar);
        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
        // Registration is paired with the unregister call in onDestroy, so events reach this
        // instance only while it exists.
        EventBus.getDefault().register(this);
        AdUtils.getInstance().showPopupAds(this);
    }


    /**
     * 子线程发送消息，UI线程接收消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OCRActivityEvent event) {
        // ThreadMode.MAIN delivers the events posted from worker and ad threads on the UI thread,
        // where views may be changed.
        switch (event.getAction()) {
            case Actions.OCR_FINISH: {
                resultTextview.setText(content);
                countLimitTextview.setText(String.valueOf(OCR_LIMIT - AppPreferences.getOCRCount(context)));
                break;
            }
            case Actions.OCR_ERROR: {
                Toast.makeText(context, "file format error or network error", Toast.LENGTH_SHORT).show();
                break;
            }
            case Actions.OCR_AD_REWARDED: {
                countLimitTextview.setText(String.valueOf(OCR_LIMIT - AppPreferences.getOCRCount(context)));
                break;
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After unregistering, events posted by a worker that is still running are no longer
        // delivered to this destroyed instance.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Writes the current selection to a fixed temp file and sets type to match. Each call
     * overwrites the same temp.png or temp.pdf, and the last return is reached only if both pdfUri
     * and bitmap are set.
     */
    private File getFile() throws IOException {
        if (pdfUri == null && bitmap == null) {
            Log.i(TAG, "返回DEMO图片");
            // With nothing picked, the demo drawable is encoded and uploaded, so the button works
            // before any selection.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ocr_demo);
            File file = new File(FileUtils.getTempPath(context), "temp.png");
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            type = "image";
            return file;
        } else if (pdfUri == null && bitmap != null) {
            Log.i(TAG, "返回选择的图片");
            File file = new File(FileUtils.getTempPath(context), "temp.png");
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            type = "image";
            return file;
        } else if (pdfUri != null && bitmap == null) {
            /*pdf 文件*/
            InputStream inputStream = getContentResolver().openInputStream(pdfUri);
            File file = new File(FileUtils.getTempPath(context), "temp.pdf");
            FileOutputStream fos = new FileOutputStream(file);

            int b;
            // The PDF is copied one byte at a time from the content URI, because the URI itself
            // cannot be sent as a file.
            while ((b = inputStream.read()) != -1) {
                fos.write(b);
            }
            inputStream.close();
            fos.close();
            type = "pdf";
            Log.i(TAG, "返回PDF文件 : temp.pdf");
            return file;
        }
        return null;
    }

    /**
     * Joins the "words" value of each element of "words_result", ending each with a newline.
     * Example: [{"words":"Hello"},{"words":"World"}] gives "Hello\nWorld\n", an empty array gives
     * "", and a missing key throws JSONException.
     */
    final String decodeResult(String result) throws JSONException {
        JSONObject jsonObject = new JSONObject(result);
        JSONArray array = jsonObject.getJSONArray("words_result");
        String content = "";
        for (int i = 0; i < array.length(); i++) {
            content += array.getJSONObject(i).getString("words");
            content += "\n";
        }
        return content;
    }
}
