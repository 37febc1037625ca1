/*
 * Fetches an access token from a remote HTTP service, sends text to that service for translation
 * into English, and pulls the translated string out of the JSON reply. Callers first obtain a
 * token with getToken, pass it to getTexttransResult, and then feed the returned body to
 * decodeResult. The token and the time it was fetched are kept in AppPreferences, so later calls
 * within the EXPIRES_TIME lifetime skip the network. Both network methods block the calling thread
 * and return an empty string on a non-200 status.
 */
package quasanix.deviceinfo.views.tools.aitoolkit.texttrans;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.utils.StringUtils;
import quasanix.deviceinfo.views.tools.aitoolkit.ocr.PostUtils;

public class TexttransPostUtils {

    /**
     * Lifetime in milliseconds for a cached token: getToken adds it to the stored creation time
     * and compares the sum with the current clock.
     */
    private static final long EXPIRES_TIME = 2160000000L;
    public static String TAG = "TexttransPostUtils";

    /**
     * Returns the stored token while it is still valid, otherwise requests and stores a new one; a
     * non-200 status or an exception thrown before the body is read leaves the result as an empty
     * string.
     */
    public static String getToken(Context context) {
        String result = "";
        try {
            //如果SharePerences有缓存的token，而且没有过期就使用缓存的token，否则再去请求百度接口获取token
            if (!StringUtils.isEmpty(AppPreferences.getTexttransAccessToken(context))
                    && AppPreferences.getTexttransAccessTokenCreateTime(context) + EXPIRES_TIME > System.currentTimeMillis()) {
                Log.d(TAG, "已经存在可用的token，不需要再请求");
                return AppPreferences.getTexttransAccessToken(context);
            }

            //1.百度AI调用AccessToken接口，获取Token
            String tokenUrl = PostUtils.base() + "/oauth/2.0/token?grant_type=client_credentials&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";

            // The credentials travel in the query string, so this POST sends no body even though
            // output is enabled.
            URL url = new URL(tokenUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // getResponseCode sends the request and blocks until a status arrives; exceeding the
            // 5000 ms timeouts throws and ends in the catch block.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];   //每次读1k数据
                int len = 0;
                // read returns -1 only at end of stream, so this loop copies the whole body in
                // 1024-byte chunks whatever its length.
                while ((len = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                inputStream.close();
                baos.close();

                result = new String(baos.toByteArray());
                //2. 获取Token
                JSONObject jsonObject = new JSONObject(result);
                // getString throws JSONException if access_token is absent, so nothing is saved
                // and the earlier cached values stay.
                String access_token = jsonObject.getString("access_token");
                Log.d(TAG, "access_token received");

                AppPreferences.setTexttransAccessToken(context, access_token);//保存access_token
                AppPreferences.setTexttransAccessTokenCreateTime(context, System.currentTimeMillis());//保存获取access_token的时间
                result = access_token;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the raw response body rather than the translation, which must then go through
     * decodeResult; the token goes in the query string.
     */
    public static String getTexttransResult(String text, String access_token) {
        String result = "";
        Log.d(TAG, "TexttransPostUtils : " + text);
        String texttransUrl = PostUtils.base() + "/rpc/2.0/mt/texttrans/v1?access_token=" + access_token;
        try {
            //3. 把文本发送到百度AI服务器

            //post请求路径
            URL url = new URL(texttransUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("content-type", "application/json");
            conn.setRequestMethod("POST");
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            JSONObject data = new JSONObject();//创建保存参数的json对象
            // Source language is left to the server and the target is fixed to English, so for q
            // "bonjour" the posted body is like {"from":"auto","to":"en","q":"bonjour"}.
            data.put("from", "auto");
            data.put("to", "en");
            data.put("q", text);
            String param = data.toString();//转换为字符串

            //发送参数（以流的形式提交到服务器）
            OutputStream outStream = conn.getOutputStream();
            outStream.write(param.getBytes());
            outStream.flush();


            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];   //每次读1k数据
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                inputStream.close();
                baos.close();

                result = new String(baos.toByteArray());
                Log.d(TAG, result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * For {"result":{"trans_result":[{"src":"bonjour","dst":"hello"}]}} this returns "hello".
     * Later array entries are ignored and an empty array gives "". A body without result or
     * trans_result throws JSONException, and so does the empty string returned after a failed
     * request.
     */
    public static String decodeResult(String result) throws JSONException {
        String str = "";
        JSONObject jsonObject = new JSONObject(result);
        JSONObject resultObject = jsonObject.getJSONObject("result");
        JSONArray trans_result = resultObject.getJSONArray("trans_result");
        if (trans_result != null && trans_result.length() > 0) {
            JSONObject trans_result_data = trans_result.getJSONObject(0);
            str = trans_result_data.getString("dst");
        }
        return str;
    }
}
