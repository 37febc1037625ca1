/*
 * Adds a text watermark to a batch of images picked from the system gallery. Each picked image
 * becomes a SelectedPicture that is shown in a three-column grid. A temporary JPEG copy is made
 * for each picture, either when its thumbnail loads or when the run starts, and the copy's file is
 * recorded in targetFiles. The watermark settings arrive as extras from ImageWaterParamActivity
 * through paramResultLauncher. The run button draws the watermark on every file in targetFiles and
 * saves each result through FileUtils. onDestroy deletes the files still listed in targetFiles.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.watermark;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.watermark.androidwm_light.WatermarkBuilder;
import com.watermark.androidwm_light.bean.WatermarkText;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.FileUtils;
import quasanix.deviceinfo.utils.PermissionUtils;
import quasanix.deviceinfo.utils.StringUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class ImageBatchWatermarkActivity extends BaseActivity {


    /**
     * This is the log tag for the picker results.
     */
    String TAG = "ImageSelectActivity";

    private Context context;
    private TextView paramText;
    private RecyclerView recyclerView;
    /**
     * This holds only the latest output, because each image in a run overwrites it.
     */
    private Bitmap watermarkBitmap;
    /**
     * There is one entry per picked image, in picking order, and list positions are the grid's
     * adapter positions.
     */
    List<SelectedPicture> selectedPictures;
    ImageSelectAdapter imageSelectAdapter;
    /**
     * This is registered in onCreate, as the androidx result API requires registration before the
     * activity starts. The click listener set above reads the field only when it is tapped, by
     * which time it is assigned.
     */
    private ActivityResultLauncher<Intent> paramResultLauncher;
    //选择的多个图片
    private List<File> targetFiles = new ArrayList<>();

    //水印文字
    private String watermarkStr;
    //文字大小
    private int textSize = 10;
    //文字Alpha
    private int textAlpha = 200;
    //文字旋转
    private int textRotation = 30;

    /**
     * Only MODEL_NORMAL gives a single placed watermark. Any other model value, not just
     * MODEL_TILE, makes the run use tile mode.
     */
    private final static int MODEL_NORMAL = 0;
    private final static int MODEL_TILE = 1;
    private int model = MODEL_NORMAL;
    //水印文字所在图片的坐标
    private double x = 0.5;
    private double y = 0.5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t458);
        setSupportActionBar(toolbar);

        selectedPictures = new ArrayList<>();
        imageSelectAdapter = new ImageSelectAdapter();
        recyclerView = findViewById(R.id.recycle);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setAdapter(imageSelectAdapter);
        paramText = findViewById(R.id.param_text);

        ImageView selectButton = findViewById(R.id.select_pic);
        // Each pick appends to selectedPictures and does not replace it. Choosing the same image
        // twice therefore gives two entries and two temporary copies. The stored path is
        // getAvailablePath, which is both loaded by Glide and parsed as a Uri by the run.
        selectButton.setOnClickListener(view -> PictureSelector.create((AppCompatActivity) context)
                .openSystemGallery(SelectMimeType.ofImage())
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        for (LocalMedia media : result) {
                            Log.i(TAG, "path : " + media.getPath());
                            SelectedPicture selectedPicture = new SelectedPicture();
                            selectedPicture.path = media.getAvailablePath();
                            selectedPictures.add(selectedPicture);
                        }
                        // Rebinding every row also starts the thumbnail load, and with it the
                        // copy, for the new rows.
                        imageSelectAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancel() {

                    }
                }));

        ImageView selectParam = findViewById(R.id.select_param);
        selectParam.setOnClickListener(view -> paramResultLauncher.launch(new Intent(context, ImageWaterParamActivity.class)));

        paramResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // Any result other than RESULT_OK keeps the previous settings. A missing int
                    // extra becomes 0, and a missing x or y becomes 0.0, which is not the 0.5
                    // default.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        watermarkStr = data.getStringExtra("watermark");
                        model = data.getIntExtra("model", 0);
                        textSize = data.getIntExtra("textSize", 0);
                        textAlpha = data.getIntExtra("textAlpha", 0);
                        textRotation = data.getIntExtra("textRotation", 0);
                        x = data.getDoubleExtra("x", 0);
                        y = data.getDoubleExtra("y", 0);
                        paramText.setText("WatermarkStr : " + watermarkStr + ",model : " + model + ",textSize:" + textSize + ",textAlpha : " + textAlpha + ",textRotation : " + textRotation + ",x : " + x + ",y : " + y);
                    }
                });

        Button run = findViewById(R.id.run);
        run.setOnClickListener(view -> {
            // The run reads targetFiles. A picture whose row was never shown, or whose thumbnail
            // has not finished loading, gets its temporary copy here from its own source; only a
            // picture whose copy fails is not watermarked.
            for (int i = 0; i < selectedPictures.size(); i++) {
                SelectedPicture picture = selectedPictures.get(i);
                // A picture whose copy already exists is skipped, so pressing run again makes no
                // new copies.
                if (!picture.hasCreatedFile) {
                    File targetFile = new File(FileUtils.getImageCompressTempPath(context),
                            System.currentTimeMillis() + "_" + i + ".jpg");
                    try (InputStream in = getContentResolver().openInputStream(Uri.parse(picture.path));
                         BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                        // decodeStream returns null for data it cannot decode. The compress call
                        // then throws, the exception is caught below, and that picture simply gets
                        // no copy.
                        BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                        targetFiles.add(targetFile);
                        // tempPath is what deletePicture uses to find this file in targetFiles.
                        picture.tempPath = targetFile.getPath();
                        picture.hasCreatedFile = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // This check runs after the copies are made, so an empty list means either that
            // nothing was picked or that no copy could be made.
            if (targetFiles.size() == 0) {
                Toast.makeText(context, "No file selected", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtils.isEmpty(watermarkStr)) {
                Toast.makeText(context, "No param selected", Toast.LENGTH_SHORT).show();
                return;
            }
            List<String> filePaths = new ArrayList<>();
            // The loop walks targetFiles, not selectedPictures. Output order is therefore the
            // order in which copies were made, which for thumbnail copies is the order their loads
            // finished. targetFiles is never cleared, so a second run watermarks and saves every
            // file again.
            for (File targetFile : targetFiles) {
                filePaths.add(targetFile.getAbsolutePath());
                Bitmap bitmap = BitmapFactory.decodeFile(targetFile.getPath());
                // The text is always white with a blue shadow. Only the string, position, alpha,
                // rotation and size come from the chosen settings.
                WatermarkText watermarkText = new WatermarkText(watermarkStr)
                        .setPositionX(x)
                        .setPositionY(y)
                        .setTextColor(Color.WHITE)
                        .setTextShadow(0.1f, 5, 5, Color.BLUE)
                        .setTextAlpha(textAlpha)
                        .setRotation(textRotation)
                        .setTextSize(textSize);
                if (model == MODEL_NORMAL) {
                    watermarkBitmap = WatermarkBuilder.create(context, bitmap)
                            .loadWatermarkText(watermarkText)
                            .setTileMode(false)
                            .getWatermark().getOutputImage();
                } else {
                    watermarkBitmap = WatermarkBuilder.create(context, bitmap)
                            .loadWatermarkText(watermarkText)
                            .setTileMode(true)
                            .getWatermark().getOutputImage();
                }
                // Each watermarked image is saved as it is made. The temporary copy itself is left
                // in place.
                FileUtils.saveImageToMediaPath(context,watermarkBitmap);
            }

            Toast.makeText(context, "Batch generation of watermark images completed", Toast.LENGTH_SHORT).show();
            // The opt_result view is revealed only after a run that reached the end of the loop.
            findViewById(R.id.opt_result).setVisibility(View.VISIBLE);
        });

        PermissionUtils.accessPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, this);
        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes every temporary copy still listed in targetFiles when the screen goes away.
        if (targetFiles != null && !targetFiles.isEmpty()) {
            for (File file : targetFiles) {
                file.delete();
            }
        }
    }

    private void deletePicture(int index) {
        // The file entry is removed before the picture, because the lookup reads selectedPictures
        // at the given index, and removing the picture first would shift that index. A picture
        // with no copy yet has a null tempPath, so no file entry matches.
        targetFiles.removeIf(targetFile -> targetFile.getPath().equals(selectedPictures.get(index).tempPath));
        selectedPictures.remove(index);
        // Rebinding every row gives each delete listener its new position after the shift.
        imageSelectAdapter.notifyDataSetChanged();
    }

    /**
     * path is the picked source. tempPath and hasCreatedFile are set together once a temporary
     * copy exists.
     */
    static class SelectedPicture {
        String path;
        String tempPath;
        boolean hasCreatedFile = false;
    }

    class ImageSelectAdapter extends RecyclerView.Adapter<ImageSelectAdapter.MyViewHolder> {

        @NonNull
        @Override
        public ImageSelectAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ImageSelectAdapter.MyViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_image_select_item, parent,
                    false));
        }

        @Override
        public void onBindViewHolder(@NonNull ImageSelectAdapter.MyViewHolder holder, int pos) {
            // Besides showing the thumbnail, the first successful load writes the decoded bitmap
            // to a temporary JPEG at quality 100, named by the current time in milliseconds and the
            // picture's position, as loads can end in the same millisecond.
            // hasCreatedFile stops a rebind from making a second copy. The load ends after rows
            // may have been deleted, so the copy goes to the picture itself, and only while it is
            // still selected.
            SelectedPicture picture = selectedPictures.get(pos);
            Glide.with(context).asBitmap()
                    .load(picture.path)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            holder.icon.setImageBitmap(bitmap);
                            // SelectedPicture does not override equals, so contains checks for
                            // this very object and fails once the picture has been deleted.
                            if (!picture.hasCreatedFile && selectedPictures.contains(picture)) {
                                File targetFile = new File(FileUtils.getImageCompressTempPath(context),
                                        System.currentTimeMillis() + "_" + selectedPictures.indexOf(picture) + ".jpg");
                                try {
                                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile));
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                    bos.flush();
                                    bos.close();
                                    // Once the copy is listed here, the run skips this picture.
                                    targetFiles.add(targetFile);
                                    picture.tempPath = targetFile.getPath();
                                    picture.hasCreatedFile = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
            // The listener keeps the pos from this bind. Every change to the list calls
            // notifyDataSetChanged, which rebinds the rows and keeps pos current.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deletePicture(pos);
                }
            });
        }

        @Override
        public int getItemCount() {
            return selectedPictures.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView icon, delete;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                delete = itemView.findViewById(R.id.delete);
            }
        }
    }
}
