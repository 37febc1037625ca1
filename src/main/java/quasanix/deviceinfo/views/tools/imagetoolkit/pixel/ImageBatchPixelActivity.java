/*
 * Pixelates a batch of user-picked images with one shared set of shape and resolution settings.
 * Picked pictures become SelectedPicture entries in a three-column grid. Each entry gets a
 * full-quality JPEG copy in the compress temp folder, written when its thumbnail loads or, if that
 * has not happened, when a run starts, and every copy is tracked in targetFiles. The shape flags
 * and resolution come back from ImagePixelParamActivity and must be set before a run. A run
 * pixelates the copies one after another on a worker thread, posts each result to the main thread
 * to be saved, and onDestroy deletes the copies still listed.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.pixel;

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

import io.uuddlrlrba.closepixelate.Pixelate;
import io.uuddlrlrba.closepixelate.PixelateLayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.FileUtils;
import quasanix.deviceinfo.utils.PermissionUtils;
import quasanix.deviceinfo.views.BaseActivity;

/**
 * 批量马赛克化图片界面
 */
public class ImageBatchPixelActivity extends BaseActivity {

    /**
     * One entry per picked image. tempPath stays null until its JPEG copy has been written (when
     * the thumbnail loads, or at the run). hasCreatedFile ensures that copy is written only once.
     */
    static class SelectedPicture {
        /**
         * Holds the picker's available path, not its plain path. Glide loads it for the cell, and
         * the run parses it as a Uri to read the source again.
         */
        String path;//图片文件路径
        String tempPath;//供后续马赛克化用的临时文件路径
        boolean hasCreatedFile = false;//是否已生成供后续马赛克化用的临时文件

    }

    /**
     * Set to this activity at the start of onCreate. The click listeners, the adapter and the
     * Glide calls all use it.
     */
    private Context context;
    String TAG = "ImageSelectActivity";
    /**
     * Kept in grid order, so adapter position pos is index pos here. The picker appends entries
     * and deletePicture removes them.
     */
    List<SelectedPicture> selectedPictures;
    /**
     * Shows the chosen parameters as plain text after each RESULT_OK from the parameter screen.
     */
    private TextView paramText;
    /**
     * Assigned in onCreate after the click listener that launches it is set. This works because
     * the listener only runs on a click, after onCreate has finished.
     */
    private ActivityResultLauncher<Intent> paramResultLauncher;
    /**
     * Filled from onResourceReady when a grid cell has loaded its picture, and by the run for any
     * picture that has no JPEG copy yet.
     */
    private List<File> targetFiles = new ArrayList<>();//待批量马赛克化的图片文件

    ImageSelectAdapter imageSelectAdapter;
    private RecyclerView recyclerView;

    /**
     * Set only from the parameter screen's result. pixeling turns each enabled flag into one
     * pixelate layer; with all three false, images pass through unchanged.
     */
    private boolean isSquareEnable = false;
    private boolean isCircleEnable = false;
    private boolean isDiamondEnable = false;
    /**
     * Stays 0 until a parameter set comes back. A run with resolution 0 is refused with a toast,
     * so parameters must be picked before running.
     */
    private int resolution = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);

        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t456);
        setSupportActionBar(toolbar);
        // Created before the adapter is attached, because getItemCount reads it as soon as the
        // RecyclerView asks for items.
        selectedPictures = new ArrayList<>();
        imageSelectAdapter = new ImageSelectAdapter();
        recyclerView = findViewById(R.id.recycle);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));//设置3列
        recyclerView.setAdapter(imageSelectAdapter);

        paramText = findViewById(R.id.param_text);

        ImageView selectPic = findViewById(R.id.select_pic);
        // Opens the system gallery limited to images. Each returned item is appended without
        // checking for duplicates, so a picture picked twice becomes two entries with two copies.
        // Cancelling leaves the list as it was.
        selectPic.setOnClickListener(v -> {
            PictureSelector.create((AppCompatActivity) context)
                    .openSystemGallery(SelectMimeType.ofImage())
                    .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(ArrayList<LocalMedia> result) {
                            for(LocalMedia localMedia : result){
                                Log.i(TAG, "path : " + localMedia.getPath());
                                SelectedPicture selectedPicture = new SelectedPicture();
                                selectedPicture.path = localMedia.getAvailablePath();
                                selectedPictures.add(selectedPicture);
                            }
                            // A full rebind, which starts Glide loads, and so JPEG copies, for the
                            // newly added cells that are visible.
                            imageSelectAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        });

        ImageView selectParam = findViewById(R.id.select_param);
        selectParam.setOnClickListener(v -> {
            paramResultLauncher.launch(new Intent(context, ImagePixelParamActivity.class));
        });

        // Registered during onCreate, as the activity result API requires registration before the
        // activity is started.
        paramResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK changes the settings. A missing extra falls back to false or
                    // 0, and a resolution of 0 then blocks the run.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        isSquareEnable = data.getBooleanExtra("isSquareEnable", false);
                        isCircleEnable = data.getBooleanExtra("isCircleEnable", false);
                        isDiamondEnable = data.getBooleanExtra("isDiamondEnable", false);
                        resolution = data.getIntExtra("resolution", 0);
                        // For example, square only at 30 shows "isSquareEnable :
                        // true,isCircleEnable : false,isDiamondEnable:false,resolution : 30".
                        paramText.setText("isSquareEnable : " + isSquareEnable + "," +
                                "isCircleEnable : " + isCircleEnable + "," +
                                "isDiamondEnable:" + isDiamondEnable + "," +
                                "resolution : " + resolution);
                    }
                });

        Button run = findViewById(R.id.run);
        run.setOnClickListener(v -> {
            // A picture whose cell was never shown, or whose thumbnail has not finished loading,
            // gets its JPEG copy here from its own source, so every selected picture joins the
            // batch; only a picture whose copy fails is left out.
            for (int i = 0; i < selectedPictures.size(); i++) {
                SelectedPicture picture = selectedPictures.get(i);
                if (!picture.hasCreatedFile) {
                    // The name is the current milliseconds plus the loop index, for example
                    // <millis>_2.jpg for the third picture. Two copies made in the same
                    // millisecond still get different names.
                    File targetFile = new File(FileUtils.getImageCompressTempPath(context), System.currentTimeMillis() + "_" + i + ".jpg");
                    try (InputStream in = getContentResolver().openInputStream(Uri.parse(picture.path));
                         BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                        // BitmapFactory.decodeStream returns null for data it cannot decode, and
                        // the compress call then throws. The catch leaves that picture out, and
                        // its hasCreatedFile stays false, so a later run tries it again.
                        BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                        // The file is listed and tempPath recorded together, because deletePicture
                        // finds a picture's copy in targetFiles by comparing against tempPath.
                        targetFiles.add(targetFile);
                        picture.tempPath = targetFile.getPath();
                        picture.hasCreatedFile = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Checked after the copying loop, so pictures whose cells never loaded still count.
            // The file check comes first, so an empty list with no parameters reports "No file
            // selected".
            if (targetFiles.size() == 0) {
                Toast.makeText(context, "No file selected", Toast.LENGTH_SHORT).show();
                return;
            } else if (resolution == 0) {
                Toast.makeText(context, "No param selected", Toast.LENGTH_SHORT).show();
                return;
            }
            List<String> resultPics = new ArrayList<>();
            // A snapshot is taken because the main thread keeps changing targetFiles through
            // thumbnail loads and deletions while the worker runs. Iterating the live ArrayList
            // there could throw ConcurrentModificationException.
            List<File> files = new ArrayList<>(targetFiles);
            new Thread(() -> {
                for(File file : files) {
                    // onDestroy deletes the temporary copies, so the batch stops once the screen
                    // is closing.
                    if (isFinishing()) {
                        return;
                    }
                    resultPics.add(file.getAbsolutePath());
                    // This decodes the temporary JPEG copy, not the picked original. Every image
                    // is decoded and pixelated on this worker thread, one after another; each
                    // save (which shows a toast) is posted to the main thread.
                    Bitmap pixelImage = pixeling(BitmapFactory.decodeFile(file.getPath()), resolution);
                    // Each iteration's pixelImage is captured separately by its own posted save.
                    runOnUiThread(() -> FileUtils.saveImageToMediaPath(context, pixelImage));
                }

                // Posted from the same worker thread after every save, so the main thread runs it
                // after all of them. It is skipped when the isFinishing check has ended the loop
                // early.
                runOnUiThread(() -> {
                    Toast.makeText(context, "Batch pixeling images completed", Toast.LENGTH_SHORT).show();
                    ConstraintLayout optResult = findViewById(R.id.opt_result);
                    optResult.setVisibility(View.VISIBLE);
                });
            }).start();
        });

        //获取需要用到的权限，本页面只需要读取存储的权限即可
        PermissionUtils.accessPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                ImageBatchPixelActivity.this);
        DrawerHelper.setupActivityDrawerMenu(ImageBatchPixelActivity.this, toolbar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes each copy still listed in targetFiles and ignores the result of each delete.
        if (targetFiles != null && !targetFiles.isEmpty()) {//删除生成的各临时文件
            for (File file : targetFiles) {
                file.delete();
            }
        }
    }

    /**
     * tempPath is read before the entry is removed. Removing it shifts later entries down, after
     * which pos would name the next picture. A picture with no copy yet has a null tempPath,
     * matches no file, and only its list entry is removed.
     */
    private void deletePicture(int pos){
        targetFiles.removeIf(file -> file.getPath().equals(selectedPictures.get(pos).tempPath));
        selectedPictures.remove(pos);
        // Rebinds every cell, so each delete listener captures its new position.
        imageSelectAdapter.notifyDataSetChanged();
    }

    class ImageSelectAdapter extends RecyclerView.Adapter<ImageSelectAdapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_image_select_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int pos) {
            // Cells are rebound after scrolling and after every notifyDataSetChanged. The
            // hasCreatedFile check keeps these repeated loads from writing duplicate copies.
            // The load ends after cells may have been deleted, so the copy goes to the picture
            // itself, and only while it is still selected.
            SelectedPicture picture = selectedPictures.get(pos);
            // The no-argument CustomTarget asks Glide for the image at its original size. The copy
            // written below is therefore the full decoded picture, not a cell-sized thumbnail.
            Glide.with(context).asBitmap().load(picture.path)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            holder.icon.setImageBitmap(resource);
                            if (!picture.hasCreatedFile && selectedPictures.contains(picture)) {
                                // Each copy goes into the compress temp folder and is named by the
                                // current time in milliseconds and the picture's position, as
                                // loads can end in the same millisecond.
                                File targetFile = new File(FileUtils.getImageCompressTempPath(context), System.currentTimeMillis() + "_" + selectedPictures.indexOf(picture) + ".jpg");
                                BufferedOutputStream bos;
                                try {
                                    bos = new BufferedOutputStream(new FileOutputStream(targetFile));
                                    // Quality 100 keeps JPEG loss as low as it goes. Sources that
                                    // are not JPEG are still re-encoded to JPEG.
                                    resource.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                    bos.flush();
                                    bos.close();
                                    targetFiles.add(targetFile);
                                    picture.tempPath = targetFile.getPath();
                                    picture.hasCreatedFile = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
            // The listener captures the pos of this bind. It stays correct because every change to
            // the list is followed by notifyDataSetChanged.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePicture(pos);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The grid size follows selectedPictures directly.
            return selectedPictures.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            ImageView delete;
            public MyViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                delete = itemView.findViewById(R.id.delete);
            }
        }

    }

    /**
     * Chooses the layers from the three flags. Each enabled shape adds one layer at the same
     * resolution, in the order Square, Circle, Diamond. For example, square and diamond with
     * resolution 30 give two layers, Square then Diamond, each at 30. It runs on the worker thread
     * and reads flags that the main thread sets.
     */
    private Bitmap pixeling(Bitmap bitmap, int resolution) {
        if (isSquareEnable && !isCircleEnable && !isDiamondEnable) {
            Log.i(TAG, "SquareEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                    .Builder(PixelateLayer.Shape.Square)
                    .setResolution(resolution)
                    .build());
        } else if (isSquareEnable && isCircleEnable && !isDiamondEnable) {
            Log.i(TAG, "SquareEnable, CircleEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                            .Builder(PixelateLayer.Shape.Square).setResolution(resolution).build(),
                    new PixelateLayer
                            .Builder(PixelateLayer.Shape.Circle).setResolution(resolution).build());
        } else if (isSquareEnable && !isCircleEnable && isDiamondEnable) {
            Log.i(TAG, "SquareEnable, DiamondEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                            .Builder(PixelateLayer.Shape.Square).setResolution(resolution).build(),
                    new PixelateLayer
                            .Builder(PixelateLayer.Shape.Diamond).setResolution(resolution).build());
        } else if (isSquareEnable && isCircleEnable && isDiamondEnable) {
            Log.i(TAG, "SquareEnable, CircleEnable, DiamondEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                            .Builder(PixelateLayer.Shape.Square).setResolution(resolution).build(),
                    new PixelateLayer
                            .Builder(PixelateLayer.Shape.Circle).setResolution(resolution).build(),
                    new PixelateLayer
                            .Builder(PixelateLayer.Shape.Diamond).setResolution(resolution).build());
        } else if (!isSquareEnable && !isCircleEnable && !isDiamondEnable) {
            // With no shape enabled, the decoded copy comes back unchanged, so the run saves an
            // unpixelated re-encoding.
            Log.i(TAG, "所有选项都没开");
            return bitmap;
        } else if (!isSquareEnable && isCircleEnable && isDiamondEnable) {
            Log.i(TAG, "CircleEnable, DiamondEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                            .Builder(PixelateLayer.Shape.Circle)
                            .setResolution(resolution)
                            .build(),
                    new PixelateLayer
                            .Builder(PixelateLayer.Shape.Diamond)
                            .setResolution(resolution)
                            .build());
        } else if (!isSquareEnable && !isCircleEnable && isDiamondEnable) {
            Log.i(TAG, "DiamondEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                    .Builder(PixelateLayer.Shape.Diamond).setResolution(resolution).build());
        } else if (!isSquareEnable && isCircleEnable && !isDiamondEnable) {
            Log.i(TAG, "CircleEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                    .Builder(PixelateLayer.Shape.Circle).setResolution(resolution).build());
        } else {
            return Global.originImage;
        }
    }
}
