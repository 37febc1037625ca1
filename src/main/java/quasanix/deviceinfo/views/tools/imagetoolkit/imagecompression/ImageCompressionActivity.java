/*
 * Lets the user pick an image, compress it with EasyImgCompress and save the result to the media
 * store. Picking an image decodes it into bitmap and writes a full-quality JPEG copy to the
 * compression temp folder as file, and the compressor reads that copy. Two seek bars hold the size
 * limit in KB and the width/height limit in px. These limits can also be loaded from
 * ImageCompressionParamActivity or saved under a name typed into SingleLineInputDialog.
 * Compression needs a picked image, saving needs a compressed bitmap, and onDestroy deletes the
 * temp copy.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.imagecompression;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.zs.easy.imgcompress.EasyImgCompress;
import com.zs.easy.imgcompress.listener.OnCompressSinglePicListener;
import com.zs.easy.imgcompress.util.GBMBKBUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.json.JSONException;

import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.utils.FileUtils;
import quasanix.deviceinfo.utils.PermissionUtils;
import quasanix.deviceinfo.views.BaseActivity;
import quasanix.deviceinfo.views.components.SingleLineInputDialog;

/**
 * 图片压缩
 */
public class ImageCompressionActivity extends BaseActivity {

    private static final String TAG = "ImageCompressionActivity";
    ImageView image;//原图
    TextView resolution;//图片分辨率
    TextView size;//图片大小

    private TextView info;//图片信息
    private TextView maxSize;//最大值
    private TextView maxPx;//分辨率
    private DiscreteSeekBar seekBar;
    private DiscreteSeekBar maxPxSeekBar;
    /**
     * Passed to maxSize() on each compression; the KB seek bar and a loaded parameter set both
     * overwrite it.
     */
    private int maxValue = 100;//默认最大图片大小(KB)
    /**
     * Passed to maxPx() on each compression; the pixel seek bar and a loaded parameter set both
     * overwrite it.
     */
    private int maxPxValue = 100;//默认最大宽高(PX)
    /**
     * A non-null value is the generate button's sign that an image has been picked, since the
     * picker sets this and file in the same branch.
     */
    private Bitmap bitmap;//原图bitmap
    /**
     * Set only by a successful compression, and the download button checks it before saving.
     */
    Bitmap compressedBitmap;//压缩图Bitmap
    /**
     * Temp JPEG copy of the latest pick; each pick replaces the reference with a new timestamped
     * file.
     */
    private File file;//原图file
    private Context context;
    /**
     * Receives the maxSize/maxPx extras when a saved parameter set is loaded.
     */
    private ActivityResultLauncher<Intent> paramResultLauncher;
    /**
     * Receives the name typed for a new parameter set.
     */
    private ActivityResultLauncher<Intent> titleResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_compress);
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t452);
        setSupportActionBar(toolbar);

        image = findViewById(R.id.image);
        info = findViewById(R.id.info);
        resolution = findViewById(R.id.resolution);
        size = findViewById(R.id.size);
        maxSize = findViewById(R.id.max_size);
        maxPx = findViewById(R.id.max_px);

        Button select = findViewById(R.id.select);
        Button generate = findViewById(R.id.generate);
        ImageView download = findViewById(R.id.download);//保存图片
        select.setOnClickListener(v -> {
            // GetContent restricted to image MIME types; the chosen Uri arrives in the mGetContent
            // callback.
            mGetContent.launch("image/*");//选择图片
        });

        generate.setOnClickListener(v -> {//压缩
            if (bitmap != null) {
                // The compressor gets the temp file's path rather than the content Uri, which is
                // why the picker writes that copy first.
                EasyImgCompress.withSinglePic(this, file.getAbsolutePath())
                        .maxSize(maxValue)//最大多少kb
                        .maxPx(maxPxValue)//最大宽高
                        .setOnCompressSinglePicListener(new OnCompressSinglePicListener() {//压缩后回调
                            @Override
                            public void onStart() {
                                Log.i("EasyImgCompress", "onStart");
                            }

                            @Override
                            public void onSuccess(File file) {
                                // The parameter file shadows the field, so the field still points
                                // at the uncompressed temp copy.
                                Log.i("EasyImgCompress", "onSuccess size = " + GBMBKBUtil.getSize(file.length()) + " getAbsolutePath= " + file.getAbsolutePath());
                                size.setText(GBMBKBUtil.getSize(file.length()));
                                // Decoding the output file makes the preview, resolution label and
                                // later save all reflect the compressed result.
                                compressedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                image.setImageBitmap(compressedBitmap);
                                resolution.setText(compressedBitmap.getWidth() + " x " + compressedBitmap.getHeight());
                            }

                            @Override
                            public void onError(String errorMsg) {
                                // Failures are only logged; the previous preview and labels stay
                                // as they were.
                                Log.e("EasyImgCompress", "onError error = " + errorMsg);
                            }
                        })
                        .start();

            } else {
                Toast.makeText(context, "Please select a picture", Toast.LENGTH_SHORT).show();
            }
        });

        download.setOnClickListener(v -> {//保存图片到相册
            // Saves the decoded compressed bitmap, not the output file, so FileUtils re-encodes
            // it.
            if (compressedBitmap != null) {
                FileUtils.saveImageToMediaPath(context, compressedBitmap);
            } else {
                Toast.makeText(context, "Please compress the picture first", Toast.LENGTH_SHORT).show();
            }
        });

        // 压缩kb
        seekBar = findViewById(R.id.seekbar);
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // fromUser is ignored, so maxValue tracks the bar whatever moved it.
                Log.i(TAG, "压缩最大值：" + value);
                maxSize.setText("Maximum size : " + value + "KB");
                maxValue = value;
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // 压缩分辨率
        maxPxSeekBar = findViewById(R.id.seekbar2);
        maxPxSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Like the size bar, this keeps maxPxValue equal to the bar's current value.
                Log.i(TAG, "像素最大值：" + value);
                maxPx.setText("Maximum pixels (width and height) : " + value + "PX");
                maxPxValue = value;
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // 参数列表返回的参数
        paramResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // ImageCompressionParamActivity sets RESULT_OK only when a row's load button
                    // is tapped, so backing out leaves the current limits untouched.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // A missing extra defaults to 0.
                        maxValue = data.getIntExtra("maxSize", 0);
                        maxPxValue = data.getIntExtra("maxPx", 0);
                        Log.i(TAG, "获取到返回的参数, maxSize:" + maxValue + ",maxPx:" + maxPxValue);
                        // Moves both bars to the loaded values so the controls match maxValue and
                        // maxPxValue.
                        seekBar.setProgress(maxValue);
                        maxPxSeekBar.setProgress(maxPxValue);
                    }
                });
        // 给参数命名
        titleResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // The typed name is stored with the current maxValue and maxPxValue; a
                        // false result shows no message.
                        String content = data.getStringExtra("content");
                        try {
                            boolean success = AppPreferences.addImageCompressionParam(this, content, maxValue, maxPxValue);
                            if (success) {
                                Toast.makeText(context, "Param save successful", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // 跳转参数列表
        Button paramList = findViewById(R.id.param_list);
        paramList.setOnClickListener(v -> {
            // Launched through paramResultLauncher so the chosen parameter set can come back as a
            // result.
            paramResultLauncher.launch(new Intent(this, ImageCompressionParamActivity.class));
        });

        // 存参数
        Button save_param = findViewById(R.id.save_param);
        save_param.setOnClickListener(v -> {
            Intent intent = new Intent(this, SingleLineInputDialog.class);
            intent.putExtra("title", "Add Param Name");
            // The dialog's text returns through titleResultLauncher under the key "content".
            titleResultLauncher.launch(intent);
        });

        // 批量压缩
        Button button = findViewById(R.id.batch);
        button.setOnClickListener(v -> {
            Intent intent = new Intent(this, ImageBatchCompressionActivity.class);
            // Started without a result; the batch screen does not feed back into this one.
            startActivity(intent);
        });

        // read storage permission
        PermissionUtils.accessPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, this);

        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
        AdUtils.getInstance().showPopupAds(this);
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity is started,
     * which registerForActivityResult requires.
     */
    private ActivityResultLauncher<String> mGetContent = registerForActivityResult(
            new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri result) {//result为图片返回的uri值，null为无选择
                    // A null Uri means the picker was dismissed, and all state is left as it was.
                    if (result != null) {
                        // Glide shows the preview straight from the Uri, apart from the decode
                        // below.
                        Glide.with(context).load(result).into(image);
                        info.setVisibility(View.INVISIBLE);

                        try {
                            // Decodes the full-size original; this bitmap is what the temp copy is
                            // written from.
                            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), result);
                            if (bitmap == null) {
                                Toast.makeText(context, "Please select a image", Toast.LENGTH_SHORT).show();
                            } else {
                                // Also published through the static Global.originImage field.
                                Global.originImage = bitmap;
                                // Named after the current time in milliseconds, e.g.
                                // 1700000000000.jpg, inside the compression temp folder.
                                file = new File(FileUtils.getImageCompressTempPath(context), System.currentTimeMillis() + ".jpg");

                                //复制一份原图到压缩缓存目录，以便压缩读取，文件名为当前时间戳
                                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                                // Re-encoded as JPEG at quality 100 so the compressor starts near
                                // the original's quality, even when the source was another format.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                                bufferedOutputStream.flush();
                                bufferedOutputStream.close();

                                resolution.setText(bitmap.getWidth() + " x " + bitmap.getHeight());
                                // The size shown is that of the written copy, which can differ
                                // from the picked file's own size.
                                size.setText(FileUtils.getPrintSize(file.length()));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // delete tmp bitmap
        Log.i(TAG, "清除图片压缩缓存");
        try {
            if (file != null) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
