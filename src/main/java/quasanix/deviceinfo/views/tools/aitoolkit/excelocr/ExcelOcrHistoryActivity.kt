/*
 * Lists the files in the app-specific external "excelOcr" directory and opens one when its row is
 * tapped. onCreate sets up the toolbar and drawer, builds one ExcelOcrResult per directory entry
 * with its path and name, and hands the list to MyAdapter. MyAdapter inflates a row per entry,
 * shows the name, and on a click passes the stored path to FileUtils.openFileByPath. The directory
 * is read only once, in onCreate, so files added later show up only when the activity is created
 * again.
 */
package quasanix.deviceinfo.views.tools.aitoolkit.excelocr

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.views.BaseActivity

class ExcelOcrHistoryActivity : BaseActivity() {
    private val TAG = "ExcelOcrHistoryActivity"
    private lateinit var recyclerView: RecyclerView
    private var context: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_excel_ocr_history)
        context = this
        recyclerView = findViewById<RecyclerView>(R.id.recycle)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.t412) // 标题
        setSupportActionBar(toolbar)
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)

        val data = ArrayList<ExcelOcrResult>()
        var path = ""
        var filename = ""
        // getExternalFilesDir and listFiles can each return null; in either case the loop is
        // skipped and an empty list is shown. Entries keep whatever order listFiles returns, since
        // nothing sorts them.
        val opDir = getExternalFilesDir("excelOcr")
        opDir?.listFiles()?.forEach {
            path = it.path
            filename = it.name

            val result = ExcelOcrResult()
            result.path = path
            result.filename = filename
            data.add(result)
        }
        // context was set to this earlier in onCreate, so the non-null assertion holds here.
        recyclerView.adapter = MyAdapter(context!!, data)
        recyclerView.layoutManager = LinearLayoutManager(context)

    }

    class MyAdapter(private val context: Context, private val data: ArrayList<ExcelOcrResult>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView =
                LayoutInflater.from(context)
                    .inflate(R.layout.activity_excel_ocr_history_item, parent, false);
            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.filename.text = data.get(position).filename
            // The click handler reads data at the position captured when this row was bound.
            holder.root.setOnClickListener {
                Log.i("ExcelOcrHistoryActivity", "打开文件 : " + data.get(position).path)
                FileUtils.openFileByPath(context, data.get(position).path)
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var filename: TextView = itemView.findViewById(R.id.filename)
            var root: ConstraintLayout = itemView.findViewById(R.id.root)
        }
    }

    /**
     * A plain holder for one listed file; both fields stay empty strings until onCreate fills
     * them.
     */
    class ExcelOcrResult {
        var path: String = ""
        var filename: String = ""
    }
}
