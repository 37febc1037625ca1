/*
 * Talks to a remote OCR HTTP service whose base URL comes from PostUtils.base(). getToken gets an
 * access token and caches it, with its creation time, in AppPreferences. getOCRResult reads a file
 * through readFile2Byte, Base64-encodes it, sends it as form data for table recognition, and
 * returns the raw response body. The caller is expected to call getToken first and pass its result
 * in. Both network methods catch exceptions and return an empty string on failure or on a non-200
 * reply.
 */
package quasanix.deviceinfo.views.tools.aitoolkit.excelocr

import android.content.Context
import android.util.Log

import com.baidu.ocr.sdk.tool.Base64Util

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

import quasanix.deviceinfo.db.preferences.AppPreferences
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.tools.aitoolkit.ocr.PostUtils

object ExcelOcrPostUtils {
    var TAG = "ExcelOcrPostUtils"
    /**
     * Token lifetime in milliseconds: 86400 s per day × 25 × 1000 = 2,160,000,000 ms, which is 25
     * days.
     */
    private const val EXPIRES_TIME = 86400L * 25 * 1000

    /**
     * 获取token
     */
    fun getToken(context: Context?): String {
        var accessToken = ""
        // A cached token is reused only if it is non-empty and younger than EXPIRES_TIME. For
        // example, one stored 24 days ago is returned, while one from 26 days ago leads to a new
        // request. A null context throws at the !!, the exception is caught, and an empty string
        // is returned.
        try {
            //先校验 已存在的token是否可用
            if (!StringUtils.isEmpty(AppPreferences.getOCRAccessToken(context!!)) &&
                AppPreferences.getOCRAccessTokenCreateTime(context) + EXPIRES_TIME > System.currentTimeMillis()
            ) {
                Log.d(TAG, "已经存在可用的token，不需要再请求")
                return AppPreferences.getOCRAccessToken(context)!!
            }
            accessToken = ""
            val tokenUrl =
                PostUtils.base() + "/oauth/2.0/token?grant_type=client_credentials&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET"

            var url = URL(tokenUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.readTimeout = 5000
            connection.connectTimeout = 5000
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            // Reading responseCode sends the request. Any reply other than 200 leaves accessToken
            // empty and stores nothing.
            val responseCode = connection.responseCode

            if (responseCode == 200) {
                val inputStream = connection.inputStream
                val byteArrayOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                var len: Int

                while ((inputStream.read(buffer).also { len = it }) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len)
                }

                inputStream.close()
                byteArrayOutputStream.close()

                val responseData = byteArrayOutputStream.toByteArray()
                accessToken = String(responseData)

                val jsonObject = JSONObject(accessToken)
                accessToken = jsonObject.getString("access_token")

                Log.d(TAG, "access_token : received")
                // The token and the current time are saved together so that the freshness check
                // can measure the token's age on the next call.
                AppPreferences.setOCRAccessToken(context, accessToken)
                AppPreferences.setOCRAccessTokenCreateTime(context, System.currentTimeMillis())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return accessToken
    }


    /**
     * 表格文字识别
     */
    fun getOCRResult(file: File, accessToken: String, type: String, page: Int): String {
        val fileIn: ByteArray? = readFile2Byte(file)
        val image = Base64Util.byte2String(fileIn)
        Log.d(TAG, "image : $image")

        // The token goes in the query string, while the file data goes in the form body.
        val ocrUrl =
            PostUtils.base() + "/rest/2.0/ocr/v1/table?access_token=$accessToken"

        try {
            val url = URL(ocrUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.readTimeout = 5000
            connection.connectTimeout = 5000
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false

            // type picks the form field: "image" sends the data as image, and "pdf" sends it as
            // pdf_file with pdf_file_num set to page. Any other value sends an empty body. The
            // Base64 text is URL-encoded because + and = would otherwise be misread in form data.
            val params = if (type == "image") {
                "image=${URLEncoder.encode(image, "UTF-8")}"
            } else if (type == "pdf") {
                Log.d(TAG, "pdf url encoder")
                "pdf_file=${URLEncoder.encode(image, "UTF-8")}&pdf_file_num=${page}"
            } else {
                ""
            }
            val outputStream = connection.outputStream
            outputStream.write(params.toByteArray())
            outputStream.flush()

            val responseCode = connection.responseCode
            // Only HTTP_OK returns the body, which is the service's reply as text and is left for
            // the caller to parse.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val byteArrayOutputStream = ByteArrayOutputStream()
                var len: Int
                val buffer = ByteArray(1024)
                while ((inputStream.read(buffer).also { len = it }) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len)
                }
                inputStream.close()
                byteArrayOutputStream.close()
                val responseData =
                    byteArrayOutputStream.toByteArray()
                return String(responseData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    // 读取file的byte流
    private fun readFile2Byte(file: File): ByteArray? {
        // Reads the whole file in one read into an array sized by available(). byteArray stays
        // null if opening the file throws IOException.
        var fis: FileInputStream? = null
        var bis: BufferedInputStream? = null
        var len = 0;
        var byteArray: ByteArray? = null
        try {
            fis = FileInputStream(file)
            bis = BufferedInputStream(fis)
            byteArray = ByteArray(fis.available())
            len = bis.read(byteArray)
            Log.d("TAG", "readFile2Byte : " + "byteSize" + len)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Each stream is closed in its own try, so a failure while closing one does not skip
            // the other.
            try {
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                bis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return byteArray
    }
}
