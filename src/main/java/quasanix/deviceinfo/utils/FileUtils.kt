package quasanix.deviceinfo.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat

import kotlin.jvm.JvmStatic

/**
 * Shared file helpers. Path getters return app-specific external folders, or null when external
 * storage is unavailable.
 */
object FileUtils {
    val TAG = "FileUtils"
    /**
     * 根据文件路径打开指定文件
     * @param context The [Context] applied here
     * @param path File path
     */
    @JvmStatic
    fun openFileByPath(context: Context?, path: String?) {
        if (context != null && path != null) {
            try {
                val intent = Intent()
                // Needed because the context may not be an Activity; starting an activity from
                // another context without a new task throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.action = Intent.ACTION_VIEW
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority must match a FileProvider declared for this app; a path outside
                // its configured roots throws here and ends in the toast.
                val uri = FileProvider.getUriForFile(
                    context,
                    "quasanix.deviceinfo.fileprovider",
                    File(path)
                )
                intent.setDataAndType(uri, "*/*")
                // With no app able to handle the intent this throws, which the catch below also
                // handles.
                context.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    "Can not open this file by xTool,please try system file explore",
                    Toast.LENGTH_LONG
                ).show()
                e.printStackTrace()
            }
        }
    }

    /**
     * 根据文件路径删除文件
     * @param   filePath
     * @return  true,删除成功；false,文件不存在或删除失败
     */
    @JvmStatic
    fun deleteFile(filePath: String?): Boolean {
        // Callers must not pass null; the File constructor throws on a null path.
        val file = File(filePath)
        // isFile excludes directories, so a directory path returns false and is left in place.
        return if (file.isFile && file.exists()) {
            file.delete()
        } else false
    }

    /**
     * 格式化文件大小
     * @param fileSize
     * @return formatted size
     */
    @JvmStatic
    fun getPrintSize(fileSize: Float): String {
        // Always two decimals and no leading zero below 1: 0.5 formats as ".50".
        val df = DecimalFormat(".00")
        // Binary steps of 1024: 1536 gives "1.50KB". Anything of 1024^3 or more stays in GB.
        return when {
            fileSize < 1024 -> {
                df.format(fileSize.toDouble()) + "B"
            }
            fileSize < 1024 * 1024 -> {
                df.format(fileSize.toDouble() / 1024) + "KB"
            }
            fileSize < 1024 * 1024 * 1024 -> {
                df.format(fileSize.toDouble() / (1024 * 1024)) + "MB"
            }
            else -> {
                df.format(fileSize.toDouble() / (1024 * 1024 * 1024)) + "GB"
            }
        }
    }

    /**
     * 获取文件拓展名
     * @param filePath 文件绝对路径
     * @return 文件拓展名，如无拓展名就返回空字符串
     */
    fun getSuffix(filePath: String): String {
        // Only the text after the last dot is kept: "a.tar.gz" gives "gz". A name with no dot
        // gives "".
        val result = filePath.split("\\.".toRegex()).toTypedArray()
        return if (result.size > 1) result[result.size - 1] else ""
    }

    /**
     * 文件传输存储路径
     * @param context Context from caller
     * @return 文件传输暂存路径
     */
    @JvmStatic
    fun getFileTransferStoragePath(context: Context): File? {
        return context.getExternalFilesDir("fileTransfer")
    }

    /**
     * 二维码图片存储路径
     * @param context Context from caller
     * @return 二维码图片存放路径
     */
    @JvmStatic
    fun getQrImageStoragePath(context: Context): File? {
        return context.getExternalFilesDir("qrImages")
    }

    /**
     * 图片压缩过程中的 temp 文件存放路径
     * @param context Context from caller
     * @return 应用 temp 存放路径
     */
    @JvmStatic
    fun getImageCompressTempPath(context: Context): File? {
        return context.getExternalFilesDir("imageCompressTemp")
    }

    /**
     * temp 文件存放路径
     * @param context Context from caller
     * @return 应用 temp 存放路径
     */
    @JvmStatic
    fun getTempPath(context: Context): File? {
        return context.getExternalFilesDir("temp")
    }

    /**
     * 用户数据临时存放路径
     * @param context Context from caller
     * @return 应用获取临时数据存放路径
     */
    @JvmStatic
    fun getUserTempPath(context: Context): File? {
        return context.getExternalFilesDir("userDataTemp")
    }

    /**
     * 获取 zip 文件存放路径
     * @param context Context from caller
     * @return zip 文件存放路径
     */
    fun getZipPath(context: Context): File? {
        return context.getExternalFilesDir("zip")
    }

    /**
     * 存储数据到相册
     * @param context
     * @param toBitmap 需要存入的 Bitmap
     */
    @JvmStatic
    fun saveImageToMediaPath(context: Context, toBitmap: Bitmap) {
        // Empty values leave the name and other fields to MediaStore. A null result makes the
        // uri!! below throw inside the try.
        val uri = context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues()
        )
        try {
            val outputStream = context.contentResolver.openOutputStream(uri!!, "rw")
            // JPEG at quality 90. A false return means nothing usable was written.
            val isSuccessful = outputStream.use { toBitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            if (isSuccessful) {
                Log.i("保存成功", "success")
                Toast.makeText(
                    context,
                    "The picture has been saved to the system album",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Log.e("保存失败", "fail")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取 Bitmap 大小
     * @param bitmap 需要计算大小的 Bitmap
     * @return bitmap 的大小
     */
    fun getBitmapSize(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // Measures the re-encoded JPEG at quality 100, not the in-memory pixel buffer.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val byteSize = baos.toByteArray().size.toLong()
        return Utils.byteToMb(byteSize) + " MB"
    }

    /**
     * Pick 文件时根据 uri 获取 File
     * @param uri Uri of picked file
     * @param context Context from caller
     * @return 根据 uri 获取到的 file
     */
    fun uriToFileApiQ(uri: Uri?, context: Context): File? {
        var file: File? = null
        if (uri == null) {
            return null
        }
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            uri.path?.let { file = File(it) }
        } else if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            //把文件复制到沙盒目录
            val contentResolver = context.contentResolver
            // Current millis keeps names distinct. An unknown MIME type gives a null extension,
            // which concatenation writes as "null".
            val displayName =
                "" + System.currentTimeMillis()+ "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
            try {
                // A null stream throws NullPointerException, which the IOException catch does not
                // handle.
                val `is` = contentResolver.openInputStream(uri)!!
                // Copied into cacheDir so callers get a real File. The system may clear that
                // folder.
                val cache = File(context.cacheDir.absolutePath, displayName)
                val fos = FileOutputStream(cache)
                val buffer = ByteArray(1024)
                var read: Int
                while (`is`.read(buffer).also { read = it } != -1) {
                    fos.write(buffer, 0, read)
                }
                // On an IOException during the copy, or for any other scheme, file stays null.
                file = cache
                fos.close()
                `is`.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return file
    }

    /**
     * 返回文件大小，单位是 kb
     * @param file File to get size
     * @return File size per KB
     */
    @Throws(IOException::class)
    fun getFileSizeKB(file: File): Long {
        // A missing file returns 0 instead of throwing.
        return if (file.exists()) {
            // On a freshly opened stream, available() reports the file's byte count. Integer
            // division truncates: 1500 bytes gives 1.
            val size = FileInputStream(file).use { it.available().toLong() }
            Log.i(TAG, "文件大小:$size")
            size / 1024
        } else {
            0
        }
    }
}
