package quasanix.deviceinfo.utils

import android.util.Log

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONArray

/**
 * Http 访问工具
 */
object HttpUtils {
    private const val TAG = "HttpUtils"
    private const val HOST = "http://203.0.113.10/"

    /**
     * 获取汇率记录并输出其中的 vrtName
     */
    fun getCurrencyExchangeRateRecords() {
        // Runs off the main thread because Android rejects network calls there. Any exception is
        // logged and ends this fetch only.
        Thread {
            try {
                val url = HOST + "/appBackend/api/CurrencyExchangeRateRecords/"
                val okHttpClient: OkHttpClient = OkHttpClient.Builder().build()
                val request: Request = Request.Builder().url(url).build()
                val call: Call = okHttpClient.newCall(request)
                val response: Response = call.execute()
                val body: ResponseBody? = response.body
                val result = body?.string()
                // Expects a top-level array of objects, each holding a "data" array of objects with
                // "vrtName". Other shapes throw, and the catch below logs them.
                val jsonArray = JSONArray(result)
                for (i in 0 until jsonArray.length()) {
                    val data = jsonArray.getJSONObject(i).get("data") as JSONArray
                    for (j in 0 until data.length()){
                        val vrtName = data.getJSONObject(j)["vrtName"]
                        Log.i(TAG, "vrtName:${vrtName}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "currency rate fetch failed", e)
            }
        }.start()
    }
}
