/*
 * Copies one asset file into the device's shared media storage as an image, audio or video item,
 * chosen by the MIME type given to the constructor. Below Android 10, saveMediaToSdCard writes
 * directly to a folder under external storage and broadcasts a media-scan intent. From Android 10
 * on, it deletes any MediaStore row with the same display name, inserts a new row and streams the
 * asset into it through a file descriptor. The inserted row's URI is kept in mediaUri.
 * getMediaUriFromSdCard returns that URI on Android 10+, and below 10 rebuilds a file URI from the
 * save path.
 */
package quasanix.deviceinfo.views.tools.filetransfer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SdCardManager {

    public static final String TAG = "SdCardManager";

    // 缓冲大小
    public static final int BUFFER_SIZE = 4096;

    // 下面是mime type，区分文件类型
    public static final String TYPE_IMAGE = "image/jpeg";
    public static final String TYPE_AUDIO = "audio/mpeg";
    public static final String TYPE_VIDEO = "video/mp4";

    // 不同类型文件的存储位置
    public static final String SAVE_PATH_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Image";
    /**
     * These paths are computed once, when the class loads, and are used only below Android 10.
     */
    public static final String SAVE_PATH_AUDIO = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Music";
    public static final String SAVE_PATH_VIDEO = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Video";

    // 存储的Uri
    private Uri mediaUri = null;
    private Context context = null;

    /**
     * Used both as the asset name to read and as the saved file's name or display name.
     */
    private String fileName = null;
    /**
     * Compared with equals against the three TYPE_ constants. Any other value makes the helpers
     * return null or an empty string, and a null value throws NullPointerException at the first
     * comparison.
     */
    private String miniType = null;


    public SdCardManager(Context context, String fileName, String miniType) {
        this.context = context;
        this.fileName = fileName;
        this.miniType = miniType;
    }

    /**
     * 通过assets返回输入流
     */
    private InputStream getInputStreamFromAssets() throws IOException {
        AssetManager am = context.getResources().getAssets();
        // fileName is relative to the assets root; a missing asset throws IOException, which
        // saveMediaToSdCard catches.
        return am.open(fileName);
    }

    /**
     * 根据不同的miniType，返回不同的ContentValues
     */
    private ContentValues getContentValuesByMiniType() {
        if (miniType.equals(TYPE_IMAGE)) {
            ContentValues mediaContentValues = new ContentValues();
            mediaContentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            mediaContentValues.put(MediaStore.Images.Media.MIME_TYPE, miniType);
            mediaContentValues.put(MediaStore.Images.Media.DESCRIPTION, "This is a picture");
            // On Android 10+ items go to DCIM, Music or Movies, not to the Image, Music or Video
            // folders used below 10.
            mediaContentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            return mediaContentValues;
        } else if (miniType.equals(TYPE_AUDIO)) {
            ContentValues mediaContentValues = new ContentValues();
            mediaContentValues.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
            mediaContentValues.put(MediaStore.Audio.Media.MIME_TYPE, miniType);
            mediaContentValues.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
            return mediaContentValues;
        } else if (miniType.equals(TYPE_VIDEO)) {
            ContentValues mediaContentValues = new ContentValues();
            mediaContentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            mediaContentValues.put(MediaStore.Video.Media.MIME_TYPE, miniType);
            mediaContentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
            return mediaContentValues;
        }
        // Unknown types get no values.
        return null;
    }

    /**
     * 根据不同的miniType，返回不同的Uri导航地址
     */
    private Uri getUriByMiniType() {
        if (miniType.equals(TYPE_IMAGE)) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (miniType.equals(TYPE_AUDIO)) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (miniType.equals(TYPE_VIDEO)) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        // Unknown types get no collection URI.
        return null;
    }

    /**
     * 删除特定的文件
     */
    private void deleteFileByMiniType() {
        if (miniType.equals(TYPE_IMAGE)) {
            // Deletes every item of this type whose display name equals fileName, so a repeated
            // save replaces the earlier item instead of adding another.
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{fileName});
        } else if (miniType.equals(TYPE_AUDIO)) {
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DISPLAY_NAME + "=?", new String[]{fileName});
        } else if (miniType.equals(TYPE_VIDEO)) {
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DISPLAY_NAME + "=?", new String[]{fileName});
        }
    }

    public void saveMediaToSdCard() {
        try {
            //安卓10以下的手机需要手动拼接要输出的文件位置
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String saveDirectory = getSavePathByMiniType();
                File appDir = new File(saveDirectory);
                if (!appDir.exists()) {
                    // mkdir creates only the last folder level and its result is ignored.
                    appDir.mkdir();
                }
                File file = new File(appDir, fileName);

                // An existing file with the same name is truncated and overwritten.
                FileOutputStream fosCollector = new FileOutputStream(file);
                InputStream is = getInputStreamFromAssets();
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                // read returns -1 at end of stream; each pass copies up to BUFFER_SIZE bytes, e.g.
                // a 10000-byte asset takes passes of 4096, 4096 and 1808.
                while ((len = is.read(buf)) != -1) {
                    fosCollector.write(buf, 0, len);
                }
                fosCollector.flush();

                // 扫描文件 --- 更新媒体库
                Uri contentUri = Uri.fromFile(file);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                // The broadcast makes the media scanner index the new file so gallery and music
                // apps can find it.
                context.sendBroadcast(mediaScanIntent);

                fosCollector.close();
                // Ends the pre-Android-10 path here, leaving mediaUri null.
                return;
            }

            ContentValues values = getContentValuesByMiniType();

            // The same-name item is deleted before the insert.
            ContentResolver cr = context.getContentResolver();
            // 先删除之前存在的同名文件，再插入
            deleteFileByMiniType();
            //先根据用户需要保存的文件信息，在系统公有目录下New出来该文件，返回该文件对应的Uri
            mediaUri = cr.insert(getUriByMiniType(), values);

            //下面对该文件进行写入操作
            if (mediaUri != null) {

                // Reached only when insert returned a row; if insert returns null, nothing is
                // written and mediaUri stays null.
                ParcelFileDescriptor pfd = cr.openFileDescriptor(mediaUri, "w");
                FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());

                InputStream is = getInputStreamFromAssets();
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                fos.close();
                pfd.close();

            }

        } catch (Exception e) {
            // Every failure, including a missing asset, is only logged; the caller gets no return
            // value or exception.
            e.printStackTrace();
            Log.e(TAG, "------ save Exception : " + e.getMessage());
        }
    }

    /**
     * 根据miniType 返回不同的存储路径
     */
    private String getSavePathByMiniType() {
        if (miniType.equals(TYPE_IMAGE)) {
            return SAVE_PATH_IMAGE;
        } else if (miniType.equals(TYPE_AUDIO)) {
            return SAVE_PATH_AUDIO;
        } else if (miniType.equals(TYPE_VIDEO)) {
            return SAVE_PATH_VIDEO;
        } else {
            // Unknown types fall back to an empty path.
            return "";
        }
    }

    public Uri getMediaUriFromSdCard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Null until a save on Android 10+ has inserted a row.
            return mediaUri;
        } else {
            File appDir = new File(getSavePathByMiniType());
            // Built from the expected path without checking that the file exists.
            return Uri.fromFile(new File(appDir, fileName));
        }
    }
}
