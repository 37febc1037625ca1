/*
 * Lets the user choose several pictures, set a maximum file size and pixel size, and compress them
 * all into the photo album. Picked items go into selectedPictures and show in a three-column grid;
 * each bound row loads its image with Glide and writes a full-quality JPEG copy, recorded in
 * targetFiles and on the SelectedPicture itself. The run button makes any missing copies, checks
 * the count, the free-user limit and the parameters, then hands the copy paths to EasyImgCompress
 * and saves each result through FileUtils.saveImageToMediaPath.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.imagecompression;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.zs.easy.imgcompress.EasyImgCompress;
import com.zs.easy.imgcompress.bean.ErrorBean;
import com.zs.easy.imgcompress.listener.OnCompressMultiplePicsListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.FileUtils;
import quasanix.deviceinfo.utils.PermissionUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class ImageBatchCompressionActivity extends BaseActivity {

    String TAG = "ImageSelectActivity";
    Context context;
    ImageSelectAdapter imageSelectAdapter;
    /**
     * Positions in this list are the adapter positions, so deletePicture and onBindViewHolder
     * index it directly.
     */
    List<SelectedPicture> selectedPictures;
    private RecyclerView recyclerView;
    /**
     * Both limits stay 0 until the parameter screen returns RESULT_OK, and the run button refuses
     * to start while either is 0.
     */
    private int maxValue;
    private int maxPxValue;
    private TextView paramText;
    private ActivityResultLauncher<Intent> paramResultLauncher;
    /**
     * Holds temporary JPEG copies of the selected pictures, written when each one is first bound,
     * or at the run for one that has no copy yet. Compression reads these copies, not the picked
     * originals. They are deleted in onDestroy.
     */
    private List<File> targetFiles = new ArrayList<>();
    /**
     * Most pictures a user without VIP status may compress in one run; the check counts temporary
     * copies, not selected items.
     */
    private static int FILE_LIMIT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t451);
        setSupportActionBar(toolbar);
        selectedPictures = new ArrayList<>();
        imageSelectAdapter = new ImageSelectAdapter();
        recyclerView = findViewById(R.id.recycle);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setAdapter(imageSelectAdapter);
        paramText = findViewById(R.id.param_text);
        ImageView pictureSelect = findViewById(R.id.select_pic);
        pictureSelect.setOnClickListener(v -> {
            PictureSelector.create((AppCompatActivity) context)
                    .openSystemGallery(SelectMimeType.ofImage())
                    .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(ArrayList<LocalMedia> result) {
                            // Each returned item is appended, so picking the same picture twice
                            // gives two entries and two copies.
                            for (LocalMedia media : result) {
                                Log.i(TAG, "path : " + media.getPath());
                                SelectedPicture selectedPicture = new SelectedPicture();
                                // The path is kept as a string and later given both to Glide and
                                // to Uri.parse.
                                selectedPicture.path = media.getAvailablePath();
                                selectedPictures.add(selectedPicture);
                            }
                            // Rebinding every row starts a new image load for each one, but
                            // hasCreatedFile stops a picture that already has a copy from getting
                            // another.
                            imageSelectAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        });
        ImageView paramSelect = findViewById(R.id.select_param);
        paramSelect.setOnClickListener(view -> {
            paramResultLauncher.launch(new Intent(context, ImageCompressionParamActivity.class));
        });
        // Registered in onCreate, before the activity is started, as the result API requires; the
        // click listener above only uses it later.
        paramResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            // A cancelled parameter screen keeps the earlier values.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                // A missing extra reads as 0, which the run button treats as no parameters chosen.
                maxValue = data.getIntExtra("maxSize", 0);
                maxPxValue = data.getIntExtra("maxPx", 0);
                Log.i(TAG, "获取到返回的参数, maxSize:" + maxValue + ",maxPx:" + maxPxValue);
                paramText.setText("MaxSize : " + maxValue + ",maxPxValue : " + maxPxValue);
            }
        });
        Button runButton = findViewById(R.id.run);
        runButton.setOnClickListener(v -> {
            // The count comes from targetFiles. A picture whose row was never shown, or whose
            // image has not finished loading, gets its copy here from its own source, so every
            // selected picture is counted; only a picture whose copy fails is left out.
            for (int i = 0; i < selectedPictures.size(); i++) {
                SelectedPicture picture = selectedPictures.get(i);
                if (!picture.hasCreatedFile) {
                    // The index in the name keeps two copies made within the same millisecond
                    // apart.
                    File compressFile = new File(FileUtils.getImageCompressTempPath(context),
                            System.currentTimeMillis() + "_" + i + ".jpg");
                    // Both streams are closed by try-with-resources whether or not the write
                    // succeeds.
                    try (InputStream in = getContentResolver().openInputStream(Uri.parse(picture.path));
                         BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(compressFile))) {
                        // The original is re-encoded as a JPEG at quality 100; the size and pixel
                        // limits are applied later by the compression library.
                        BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                        targetFiles.add(compressFile);
                        picture.tempPath = compressFile.getPath();
                        // The flag is set only after the file is written, so a failed copy is
                        // tried again on the next run.
                        picture.hasCreatedFile = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (targetFiles.size() == 0) {
                Toast.makeText(context, "No file selected", Toast.LENGTH_SHORT).show();
                return;
            }
            // Six pictures with copies and no VIP status exceed the limit of 5, so nothing is
            // compressed.
            if (!AppPreferences.getIsVipUser(this) && targetFiles.size() > FILE_LIMIT) {
                Toast.makeText(context, getText(R.string.t46), Toast.LENGTH_SHORT).show();
                return;
            }
            if (maxPxValue == 0 || maxValue == 0) {
                Toast.makeText(context, "No param selected", Toast.LENGTH_SHORT).show();
                return;
            }
            List<String> files = new ArrayList<>();
            for (File file : targetFiles) {
                files.add(file.getAbsolutePath());
            }
            // Compression works on the temporary copies, with the chosen size and pixel limits
            // applied to each.
            EasyImgCompress.withMultiPics(context, files)
                    .maxSize(maxValue)
                    .maxPx(maxPxValue)
                    .setOnCompressMultiplePicsListener(new OnCompressMultiplePicsListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(List<File> imageFiles) {
                            // Each compressed file is decoded and written again into the album
                            // through FileUtils; the temporary copies are left in place.
                            for (File file : imageFiles) {
                                Log.i(TAG, "压缩完成：" + file.getPath());
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                                FileUtils.saveImageToMediaPath(context, bitmap);
                            }
                            Toast.makeText(context, "The compressed picture has been saved to the album", Toast.LENGTH_SHORT).show();
                            ConstraintLayout optResult = findViewById(R.id.opt_result);
                            // The result panel is shown only after a fully successful run, not
                            // after onHasError.
                            optResult.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onHasError(List<File> imageFiles, List<ErrorBean> errorBeans) {
                            // imageFiles holds the pictures that did compress: they are saved, and
                            // the user is told how many failed.
                            for (File file : imageFiles) {
                                FileUtils.saveImageToMediaPath(context, BitmapFactory.decodeFile(file.getPath()));
                            }
                            Toast.makeText(context, errorBeans.size() + " picture(s) could not be compressed", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .start();
        });
        PermissionUtils.accessPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, this);
        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (targetFiles == null || targetFiles.isEmpty()) {
            return;
        }
        for (File file : targetFiles) {
            // Only the temporary copies are deleted, and the result of each delete is ignored; the
            // picked originals and the saved album images are not touched.
            file.delete();
        }
    }

    /**
     * Removes one picture and its copy entry from targetFiles, so that copy is no longer counted
     * or compressed. The copy is looked up through the picture's tempPath before the picture is
     * removed, since afterwards pos would point at the next one; a picture without a copy has a
     * null tempPath and matches no entry.
     */
    private void deletePicture(int pos) {
        targetFiles.removeIf(item -> item.getPath().equals(selectedPictures.get(pos).tempPath));
        selectedPictures.remove(pos);
        imageSelectAdapter.notifyDataSetChanged();
    }

    /**
     * Shows one grid cell per selected picture and, on binding, makes that picture's temporary
     * copy from the loaded bitmap.
     */
    class ImageSelectAdapter extends RecyclerView.Adapter<ImageSelectAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(context).inflate(
                    R.layout.activity_image_select_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int pos) {
            // The load ends after rows may have been deleted, so the copy goes to the picture
            // itself, and only while it is still selected.
            SelectedPicture picture = selectedPictures.get(pos);
            // Glide loads the source path as a Bitmap and hands it to the target below, which both
            // shows it and writes the copy.
            Glide.with(context)
                    .asBitmap()
                    .load(picture.path)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            holder.icon.setImageBitmap(resource);
                            if (!picture.hasCreatedFile && selectedPictures.contains(picture)) {
                                File compressFile = new File(FileUtils.getImageCompressTempPath(context),
                                        System.currentTimeMillis() + "_" + selectedPictures.indexOf(picture) + ".jpg");
                                try {
                                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(compressFile));
                                    resource.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                    bos.flush();
                                    bos.close();
                                    // These three updates match the run button's, so whichever
                                    // path writes a copy first, the other sees hasCreatedFile and
                                    // skips that picture.
                                    targetFiles.add(compressFile);
                                    picture.tempPath = compressFile.getPath();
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
            // pos is fixed when the row is bound; deletePicture calls notifyDataSetChanged, so the
            // remaining rows are rebound and their listeners get their new positions.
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
            ImageView icon;
            ImageView delete;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                delete = itemView.findViewById(R.id.delete);
            }

        }
    }

    /**
     * Per-picture state shared by the picker callback, the adapter and the run button: path is the
     * picked source, tempPath the JPEG copy, and hasCreatedFile whether that copy exists.
     */
    static class SelectedPicture {

        /**
         * Turns true only after a copy is written, and is never set back to false.
         */
        boolean hasCreatedFile = false;
        String tempPath;

        String path;

    }
}
