/*
 * Lets the user pick files one at a time through the system content picker, shows them in a list
 * and packs them into a single zip in the public Downloads directory. Each picked URI is turned
 * into a File by FileUtils, wrapped as a ZipFiles record and appended to the adapter's list. That
 * list is the one shared state: rows display it, the delete icon removes from it, and the compress
 * button reads it. Compress opens a ZipOutputStream on a new timestamp-named file, hands each
 * stored path to ZipUtils.zipFiles in list order, then closes the stream. The picker callback
 * depends on context and myAdapter, which onCreate sets.
 */
package quasanix.deviceinfo.views.tools.generaltoolkit.zip

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipOutputStream
import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.views.BaseActivity

class ActivityZip : BaseActivity() {

    private val FILE_LIMIT = 5
    private lateinit var recyclerView: RecyclerView
    private lateinit var myAdapter: MyAdapter
    private lateinit var context: Context
    /**
     * Registered while the activity is being constructed, because the result API requires
     * registration before the activity starts.
     */
    private var getImageContent: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri: Uri? ->
            if (null != uri) {
                val file = FileUtils.uriToFileApiQ(uri, context)
                val files = ZipFiles()
                // The path stored here is what compress later reads back from the disk.
                files.name = file!!.name
                files.path = file.path
                myAdapter.addZipFile(files)
            }
        }

    /**
     * Holds a display name and a file path; both start empty until the picker callback fills them.
     */
    class ZipFiles {
        var name: String = ""
        var path: String = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zip)
        context = this

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.t428)
        setSupportActionBar(toolbar)
        findViewById<Button>(R.id.select).setOnClickListener { getImageContent.launch("*/*") }
        val downloadFile =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        findViewById<Button>(R.id.compress).setOnClickListener {
            // With nothing picked, a message is shown and no zip file is created.
            if (myAdapter.getZipFiles().isEmpty()) {
                Toast.makeText(this, getString(R.string.t54), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The current time in milliseconds makes each archive name distinct between presses,
            // and createNewFile creates the empty file before the stream opens it.
            val file = File(downloadFile, "xTool-ZipFile-${System.currentTimeMillis()}.zip").apply {
                createNewFile()
            }
            val zipOutputStream = ZipOutputStream(BufferedOutputStream(FileOutputStream(file)))
            for (zipFiles in myAdapter.getZipFiles()) {
                ZipUtils.zipFiles(zipFiles.path, zipOutputStream)
            }
            // Closing finishes the archive and flushes the buffered bytes to the file.
            zipOutputStream.close()
            Toast.makeText(context, getString(R.string.t55), Toast.LENGTH_SHORT).show()
        }
        // The adapter starts with an empty list, and both the picker callback and compress reach
        // it through myAdapter.
        findViewById<RecyclerView>(R.id.recycle).apply {
            recyclerView = this
            myAdapter = MyAdapter(this@ActivityZip.context, arrayListOf())
            adapter = myAdapter
            layoutManager = LinearLayoutManager(this@ActivityZip.context)
        }

        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
    }

    /**
     * Casts the receiver to ComponentActivity and forwards to its registration, so a receiver of
     * any other type throws ClassCastException.
     */
    fun <I, O> Activity.registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        return (this as ComponentActivity).registerForActivityResult(contract, callback)
    }

    /**
     * Stores the given list itself rather than a copy, so additions and deletions show up in what
     * compress reads.
     */
    class MyAdapter(context: Context, files: ArrayList<ZipFiles>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        val TAG: String = "MyAdapter"
        var context: Context? = context
        var zipFiles: ArrayList<ZipFiles> = files

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view =
                LayoutInflater.from(context).inflate(R.layout.activity_zip_item, parent, false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val zipFilesDataBean = zipFiles[position]
            holder.filename.text = zipFilesDataBean.name
            holder.delete.setOnClickListener {
                // Removes the item at the position captured when this row was bound, then rebinds
                // every row so that each delete listener captures its current position.
                zipFiles.removeAt(position)
                notifyDataSetChanged()
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        fun addZipFile(zipFile: ZipFiles) {
            zipFiles.add(zipFile)
            notifyDataSetChanged()
        }

        /**
         * Returns the live list typed as read-only, so callers see later changes.
         */
        fun getZipFiles(): List<ZipFiles> {
            return zipFiles
        }

        override fun getItemCount(): Int {
            return zipFiles.size
        }

        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var filename: TextView = view.findViewById(R.id.filename)
            var delete: ImageView = view.findViewById(R.id.del)
        }
    }
}
