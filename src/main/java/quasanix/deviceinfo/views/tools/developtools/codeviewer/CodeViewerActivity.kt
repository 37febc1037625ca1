/*
 * Lets the user pick a text file, copies it into a temporary directory, reads it into one string
 * and opens CodeViewerDetailActivity with the text and file name. It also fills a tag cloud with
 * fixed language labels. onCreate registers the GetContent launcher that the Select button starts.
 * The result callback checks the MIME type on the main thread, then copies and reads the file on a
 * worker thread. It returns to the UI thread either to start the detail screen or to show a toast.
 * getFileName supplies the name used both for the temporary copy and for the extra passed on.
 */
package quasanix.deviceinfo.views.tools.developtools.codeviewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.utils.AdUtils
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.tools.developtools.codeviewer.tagcloud.TagCloudView
import quasanix.deviceinfo.views.tools.developtools.codeviewer.tagcloud.TagsAdapter

class CodeViewerActivity : BaseActivity() {
    private val TAG = "CodeViewerActivity"

    private var mGetContent: ActivityResultLauncher<String>? = null
    private lateinit var context : Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_codeviewer)

        context = this

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.t414)
        setSupportActionBar(toolbar)

        findViewById<Button>(R.id.select).apply {
            setOnClickListener {
                mGetContent!!.launch("*/*")
            }
        }

        val tagCloudView = findViewById<TagCloudView>(R.id.tag_cloud)
        // There are 21 labels; the adapter derives each one's popularity from its position.
        val tagsList = ArrayList<String>()
        tagsList.add("c++")
        tagsList.add("python")
        tagsList.add("txt")
        tagsList.add("java")
        tagsList.add("html")
        tagsList.add("css")
        tagsList.add("bash")
        tagsList.add("perl")
        tagsList.add("ruby")
        tagsList.add("basic")
        tagsList.add("dart")
        tagsList.add("erlang")
        tagsList.add("go")
        tagsList.add("lisp")
        tagsList.add("matlab")
        tagsList.add("mumps")
        tagsList.add("pascal")
        tagsList.add("sql")
        tagsList.add("markdown")
        tagsList.add("json")
        tagsList.add("xml")

        tagCloudView.adapter = MyAdapter(tagsList)

        // Registration happens during onCreate, before the activity is started, as the Activity
        // Result API requires.
        mGetContent = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            // Handle the returned Uri

            try{
                if(uri != null){
                    val mimeType = context.contentResolver.getType(uri)
                    Log.i(TAG, mimeType!!)
                    // Any type containing "text" is accepted, e.g. "text/plain"; a type without
                    // it, such as "application/json", gets the toast. A null type throws at the !!
                    // and ends in the outer catch, which only prints the stack trace.
                    if(!mimeType.contains("text")){
                        Toast.makeText(context, "Only support text file", Toast.LENGTH_SHORT).show()
                        return@registerForActivityResult
                    }

                    // Copying and reading the file happen off the main thread. A failure inside
                    // is reported, and no screen opens.
                    Thread(Runnable{
                        try {
                            var code: String
                            // getFileName queries the content resolver, so it also runs off the
                            // main thread.
                            val filename = getFileName(uri)
                            val path = FileUtils.getTempPath(this)
                            val file = File(path, filename!!)
                            val baseDir = File(path, ".").canonicalFile
                            // The copy must resolve inside the temporary directory. A name such as
                            // "../x" resolves outside it, and the thread then returns with no
                            // toast and no new screen.
                            if (!file.canonicalPath.startsWith(baseDir.path + File.separator)) {
                                return@Runnable
                            }
                            val inputStream = contentResolver.openInputStream(uri)
                            val outputStream = FileOutputStream(file)
                            var c: Int
                            // Copy the picked content into a temporary file
                            while (inputStream!!.read().also { c = it } != -1) {
                                outputStream.write(c)
                            }
                            inputStream.close()
                            outputStream.close()

                            // readLine strips line terminators, so each line gets "\n" appended;
                            // "\r\n" endings become "\n", and a non-empty file yields text ending
                            // in a newline.
                            code = ""
                            val bufferedReader = BufferedReader(FileReader(file))
                            var line = bufferedReader.readLine()
                            while (line != null) {
                                code += line
                                code += "\n"
                                Log.i(TAG, line)
                                line = bufferedReader.readLine()
                            }
                            bufferedReader.close()

                            // The text and the name travel as the extras "code" and "filename".
                            runOnUiThread {
                                val intent = Intent(
                                    context,
                                    CodeViewerDetailActivity::class.java
                                )
                                intent.putExtra("code", code)
                                intent.putExtra("filename", filename)

                                startActivity(intent)
                            }

                        }catch (e: Exception){
                            // Any failure while copying or reading ends here, so the user sees a
                            // toast instead of a new screen.
                            e.printStackTrace()
                            runOnUiThread { Toast.makeText(context, "Cannot read the file", Toast.LENGTH_SHORT).show() }
                        }
                    }).start()
                }
            }catch (e: Exception){
                e.printStackTrace()
            }


        }

        DrawerHelper.setupActivityDrawerMenu(this, toolbar)

        AdUtils.getInstance().showPopupAds(this)
    }

    /**
     * Casts the receiver to ComponentActivity and forwards to its registerForActivityResult; the
     * cast throws if the receiver is not a ComponentActivity.
     */
    fun <I, O> Activity.registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>): ActivityResultLauncher<I> {
        // Registers a callback for an Activity result and return an ActivityResultLauncher
        return (this as ComponentActivity).registerForActivityResult(contract, callback)
    }

    /**
     * For content URIs it takes DISPLAY_NAME from the first row of the query. Otherwise, or when
     * that gives null, it falls back to the URI path after its last '/', e.g. "/docs/a.kt" gives
     * "a.kt"; a path with no '/' is returned whole.
     */
    fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    result = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result!!.substring(cut + 1)
            }
        }
        return result
    }


    /**
     * Supplies TagCloudView with one inflated view per label, with the label's text set into its
     * title.
     */
    class MyAdapter(private var data: ArrayList<String>) : TagsAdapter() {
        override fun getCount(): Int {
            return data.size
        }

        override fun getView(context: Context, position: Int, parent: ViewGroup?): View {
            val tv = LayoutInflater.from(context)
                .inflate(R.layout.activity_codeviewer_tag, parent, false)
            tv.findViewById<TextView>(R.id.title).text = data[position]
            return tv
        }

        /**
         * Popularity cycles through 0 to 4 by position, e.g. position 7 gives 2.
         */
        override fun getPopularity(position: Int): Int {
            return position % 5
        }

        /**
         * Theme color changes are ignored, so tags keep the style of their inflated layout.
         */
        override fun onThemeColorChanged(view: View, themeColor: Int, alpha: Float) {}
        override fun getItem(position: Int): Any {
            return data[position]
        }
    }

}
