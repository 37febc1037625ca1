/*
 * Talks to the remote OCR service over HttpURLConnection. getToken returns an access token,
 * reusing one cached in AppPreferences for up to 25 days and otherwise requesting a new one.
 * getOCRResult reads a file, Base64-encodes it and posts it as a form body, with the field chosen
 * by type. Both methods catch their own exceptions and return an empty string on failure, which
 * leaves error handling to the caller.
 */
package quasanix.deviceinfo.views.tools.aitoolkit.ocr;

import android.content.Context;
import android.util.Log;

import com.baidu.ocr.sdk.tool.Base64Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.utils.StringUtils;

public class PostUtils {

    /**
     * The L suffix keeps this arithmetic in long: 25 * 24 * 60 * 60 * 1000 = 2,160,000,000, which
     * is above the int maximum of 2,147,483,647.
     */
    private static final long EXPIRES_TIME = 25L * 24 * 60 * 60 * 1000;/*25天有效*/
    public static String TAG = "PostUtils";
    /** Base URL of the AI service; -Dquasanix.ai.base=http://127.0.0.1:PORT points it at a local server. */
    public static String base() { return System.getProperty("quasanix.ai.base", "https://aip.baidubce.com"); }

    /**
     * Returns the cached token while it is non-empty and younger than 25 days, and otherwise
     * requests a new one and stores it with the current time. A non-200 reply returns an empty
     * string.
     */
    public static String getToken(Context context) {
        String result = "";
        try {
            if (!StringUtils.isEmpty(AppPreferences.getOCRAccessToken(context)) && AppPreferences.getOCRAccessTokenCreateTime(context) + EXPIRES_TIME > System.currentTimeMillis()) {
                /*已经存在可用token， 不需要再请求*/
                Log.d(TAG, "已经存在可用的token，不需要再请求");

                return AppPreferences.getOCRAccessToken(context);
            }
            // The request uses a client-credentials grant with all parameters in the query string,
            // so no body is written.
            URL url = new URL(base() + "/oauth/2.0/token?grant_type=client_credentials&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // getResponseCode sends the request and blocks for at most the 5000 ms connect and
            // read timeouts.
            int code = connection.getResponseCode();
            if (code == 200) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int length = 0;
                byte[] by = new byte[1024];
                while ((length = in.read(by)) != -1) {
                    byteArrayOutputStream.write(by, 0, length);
                }
                in.close();
                byteArrayOutputStream.close();
                result = new String(byteArrayOutputStream.toByteArray());
                // The token and its creation time are saved together, because the cache check at
                // the top needs both.
                String access_token = new JSONObject(result).getString("access_token");
                Log.d(TAG, "access_token received");
                AppPreferences.setOCRAccessToken(context, access_token);
                AppPreferences.setOCRAccessTokenCreateTime(context, System.currentTimeMillis());
                return access_token;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Posts the Base64 file as a URL-encoded form body and returns the raw JSON reply. It returns
     * "" on a non-200 code or any exception, which decodeResult then rejects.
     */
    public static String getOCRResult(File file, String token, String type, int pagenum) {
        try {
            String image = Base64Util.byte2String(readFile2Byte(file));
            Log.d(TAG, "image : " + image);
            String urlStr = base() + "/rest/2.0/ocr/v1/general_basic/?access_token=" + token;
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            String body = "";
            // For any type other than "image" or "pdf" the body stays empty.
            if (type == "image") {
                body = "image=" + URLEncoder.encode(image, "UTF-8");

            } else if (type == "pdf") {
                Log.d(TAG, "pdf url encoder");

                body = "pdf_file=" + URLEncoder.encode(image, "UTF-8");
                // Example: page 3 gives a body of "pdf_file=<encoded data>&pdf_file_num=3".
                body += "&pdf_file_num=" + pagenum;
            }

            OutputStream os = connection.getOutputStream();
            // After URL encoding the body is plain ASCII, so the default charset of getBytes gives
            // the same bytes.
            os.write(body.getBytes());
            os.flush();

            int code = connection.getResponseCode();
            if (code == 200) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int length = 0;
                byte[] by = new byte[1024];
                while ((length = in.read(by)) != -1) {
                    byteArrayOutputStream.write(by, 0, length);
                }
                in.close();
                byteArrayOutputStream.close();
                return new String(byteArrayOutputStream.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Sizes the buffer from available() and fills it with a single read. It returns null if
     * opening or reading the file throws IOException.
     */
    private static byte[] readFile2Byte(File file) {
        byte[] bytes = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            bytes = new byte[fis.available()];
            int byteSize = bis.read(bytes);
            Log.d("TAG", "readFile2Byte : " + "byteSize" + byteSize);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

}
