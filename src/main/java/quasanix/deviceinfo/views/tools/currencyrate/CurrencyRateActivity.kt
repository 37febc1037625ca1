/*
 * Fetches currency exchange rate records over HTTP on a background thread and lists the entries of
 * the newest record. onCreate binds the views and starts the fetch. The worker thread parses the
 * response as a JSON array, takes its last element, turns each item of that element's "data" array
 * into a CurrencyRate and appends it to currencyRateList. It then switches to the UI thread to
 * show the upload time and attach the adapter. I/O and JSON errors raise a network error event
 * through EventHelper, and the list is then never attached.
 */
package quasanix.deviceinfo.views.tools.currencyrate

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.helpers.EventHelper
import quasanix.deviceinfo.views.BaseActivity
import java.io.IOException

class CurrencyRateActivity : BaseActivity() {
    private var context : Context? = null
    /**
     * Base URL comes from the JVM system property "quasanix.currency.base", with a built-in
     * default when the property is unset; the API path is appended to it in
     * getCurrencyExchangeRateRecords.
     */
    private val HOST = System.getProperty("quasanix.currency.base", "http://203.0.113.10/")
    private val TAG = "CurrencyRateActivity"
    /**
     * Filled only on the worker thread, before the adapter is created on the UI thread; the
     * adapter reads this same list instance.
     */
    private val currencyRateList = ArrayList<CurrencyRate>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var updateTimeTextView: TextView
    private var updateTime = ""

    /**
     * Holder for one currency entry; every field is a string copied unchanged from the JSON item.
     */
    class CurrencyRate{
        var price = ""
        var rate3M = ""
        var rate6M = ""
        var vrtCode = ""
        var vrtName = ""
    }

    /**
     * Reads rows directly from the list it is given and makes no notify calls, so it shows
     * whatever the list holds when the adapter is attached.
     */
    private class CurrencyRateAdapter(private var context: Context, private var data: ArrayList<CurrencyRate>) :
        RecyclerView.Adapter<CurrencyRateAdapter.ViewHolder>() {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vrtName: TextView = itemView.findViewById(R.id.vrtName)
            val price: TextView = itemView.findViewById(R.id.price)
            val rate3m: TextView = itemView.findViewById(R.id.rate3m)
            val rate6m: TextView = itemView.findViewById(R.id.rate6m)
        }

        /**
         * Inflating with attachToRoot false lets RecyclerView add the row itself while the
         * parent's layout params still apply.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val itemView: View =
                inflater.inflate(R.layout.activity_currency_rate_item, parent, false)
            return ViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * The two rates get fixed label prefixes, e.g. a rate3M of "7.12" is shown as
         * "price3M:7.12".
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.vrtName.text = data[position].vrtName
            holder.price.text = data[position].price
            holder.rate3m.text = "price3M:" + data[position].rate3M
            holder.rate6m.text = "price6M:" + data[position].rate6M
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_currency_rate)

        context = this

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Currency Tool"

        recyclerView = findViewById(R.id.recycle)
        updateTimeTextView = findViewById(R.id.updateTime)

        // The fetch runs on its own thread, so onCreate returns without waiting for the network.
        getCurrencyExchangeRateRecords()

        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
    }

    private fun getCurrencyExchangeRateRecords(){
        Thread(Runnable {
            val request = Request.Builder()
                .url("$HOST/appBackend/api/CurrencyExchangeRateRecords/")
                .build()

            val okHttpClient = OkHttpClient.Builder()
                .build()
            // execute() blocks until the response arrives, which is why the whole call sits inside
            // a new Thread.
            try { okHttpClient.newCall(request).execute().apply {
                val string = body?.string()
                val array = JSONArray(string)
                // An empty array returns without touching the UI, so the update time text keeps
                // its layout default and no adapter is attached.
                if(array.length() <= 0)
                    return@Runnable
                // The latest record is the last entry
                val latestRecord= array.getJSONObject(array.length()-1)
                // With three records, index 2 is taken and only its "data" array is walked.
                val jsonArray = latestRecord.get("data") as JSONArray
                val len = jsonArray.length()
                for(i in 0 until len){
                    val json = jsonArray.getJSONObject(i)
                    Log.i(TAG, "vrtName:" + json.get("vrtName"))
                    val currencyRate = CurrencyRate()
                    currencyRate.price = json.get("price") as String
                    currencyRate.rate3M = json.get("rate3M") as String
                    currencyRate.rate6M = json.get("rate6M") as String
                    currencyRate.vrtCode = json.get("vrtCode") as String
                    currencyRate.vrtName = json.get("vrtName") as String
                    currencyRateList.add(currencyRate)
                }

                // Views may only be changed on the main thread; by this point the list is
                // complete.
                runOnUiThread{
                    updateTime = latestRecord.get("upload_time") as String
                    updateTimeTextView.text = "Data update time : $updateTime"
                    recyclerView.layoutManager = LinearLayoutManager(this@CurrencyRateActivity)
                    recyclerView.adapter = CurrencyRateAdapter(
                        this@CurrencyRateActivity, currencyRateList
                    )
                }
            } } catch (e: IOException) {
                // A failed request and an unparsable body are both reported as the same network
                // error event.
                EventHelper.sendNetworkErrorEvent()
            } catch (e: JSONException) {
                EventHelper.sendNetworkErrorEvent()
            }
        }).start()
    }
}
