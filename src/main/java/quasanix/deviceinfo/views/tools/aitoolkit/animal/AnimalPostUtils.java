/*
 * Static helpers call a remote image-classification service over HttpURLConnection. getToken
 * obtains an OAuth client-credentials access token and caches it with its creation time in
 * AppPreferences. getAnimalResult sends a Base64-encoded image together with that token and
 * returns the raw response body. Both network methods block, catch their exceptions and return a
 * string instead of throwing, so callers must run them off the main thread.
 */
package quasanix.deviceinfo.views.tools.aitoolkit.animal;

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
import quasanix.deviceinfo.views.tools.aitoolkit.ocr.PostUtils;

public class AnimalPostUtils {

    //token 的缓存有效期
    private static final long EXPIRES_TIME = 24L * 60 * 60 * 1000 * 25;
    public static String TAG = "AnimalPostUtils";

    public static String getToken(Context context){
        String result = "";
        try {
            // The cached token is reused only if it is non-empty and was created less than
            // EXPIRES_TIME ago; otherwise a new one is requested.
            if(!StringUtils.isEmpty(AppPreferences.getAnimalRecogniseAccessToken(context)) &&
                    AppPreferences.getAnimalRecogniseAccessTokenCreateTime(context) + EXPIRES_TIME > System.currentTimeMillis()){
                Log.d(TAG,"已经存在可用的token，不需要再请求");
                return AppPreferences.getAnimalRecogniseAccessToken(context);
            }

            URL reqUrl = new URL(PostUtils.base() + "/oauth/2.0/token?grant_type=client_credentials&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
            HttpURLConnection connection = (HttpURLConnection) reqUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(5*1000);
            connection.setConnectTimeout(5*1000);
            connection.setDoOutput(true);//允许向接口传递数据
            connection.setDoInput(true);//允许向接口读取数据
            connection.setUseCaches(false);

            // Any non-200 status returns the empty result without reading the body.
            if(connection.getResponseCode() != 200){
                return result;
            }
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] byteArray = new byte[1024];
            int len = -1;
            while ((len = inputStream.read(byteArray)) != -1){
                outStream.write(byteArray,0,len);
            }
            inputStream.close();
            outStream.close();
            result = new String(outStream.toByteArray());
            JSONObject object = new JSONObject(result);
            String access_token = object.getString("access_token");
            Log.d(TAG,"access_token received");

            // Token and creation time are stored together so the cache check above can judge
            // expiry on later calls.
            AppPreferences.setAnimalRecogniseAccessToken(context, access_token);
            AppPreferences.setAnimalRecogniseAccessTokenCreateTime(context, System.currentTimeMillis());

            return access_token;
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public static String getAnimalResult(File file,String token){
        try {
            byte[] filecontent = readFile2Byte(file);
            String resource = Base64Util.byte2String(filecontent);
            Log.d(TAG,"image : "+resource);
            // The address is built from PostUtils.base(), so both helpers share one host setting.
            String url = PostUtils.base() + "/rest/2.0/image-classify/v1/animal";
            String urlNameString = url + "?access_token=" + token;
            URL reqUrl = new URL(urlNameString);
            HttpURLConnection connection = (HttpURLConnection) reqUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(5*1000);
            connection.setConnectTimeout(5*1000);
            //允许输出输入
            connection.setDoOutput(true);
            connection.setDoInput(true);
            //不能使用缓存
            connection.setUseCaches(false);

            String keyAsString = "image";
            // Base64 text can contain '+', '/' and '=', which carry meaning in a form body, so the
            // value is URL-encoded first.
            String valueAsString = URLEncoder.encode(resource, "UTF-8");
            String encodingString = keyAsString + "=" + valueAsString;
            encodingString  += "&baike_num=" + 6;
            OutputStream os = connection.getOutputStream();
            os.write(encodingString.getBytes());
            os.flush();
            //当响应码为200的时候，开始读取数据
            if(connection.getResponseCode() == 200){
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] byteArray = new byte[1024];
                int len = -1;
                while ((len = inputStream.read(byteArray)) != -1){
                    outStream.write(byteArray,0,len);
                }
                inputStream.close();
                outStream.close();

                return new  String(outStream.toByteArray());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sizes the buffer with available(), which for a local file gives its remaining length, and
     * fills it with a single read; if the file cannot be opened it returns null.
     */
    private static byte[] readFile2Byte(File file) {
        FileInputStream fileInputStream = null;
        BufferedInputStream stream = null;
        byte[] temp = null;
        try {
            fileInputStream = new FileInputStream(file);
            stream = new BufferedInputStream(fileInputStream);
            temp = new byte[fileInputStream.available()];
            Log.d("TAG", "readFile2Byte : byteSize" + stream.read(temp));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (stream != null) {
                    stream.close();
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }
}
