/*
 * Shows source text in a CodeView, taking it either from the "code" and "filename" extras or from
 * the intent's data URI. For a URI, a background thread copies the content into the temp directory
 * with createFileFromStream and reads the copy back line by line. It then hands the text and the
 * name from getFileName to the UI thread. getExtension is a standalone helper that maps a URI to a
 * file extension.
 */
package quasanix.deviceinfo.views.tools.developtools.codeviewer

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import io.github.kbiakov.codeview.CodeView
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.InputStream
import quasanix.deviceinfo.R
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.views.BaseActivity

class CodeViewerDetailActivity : BaseActivity() {
    private val TAG = "CodeViewerDetailActivity"

    /**
     * Content URIs get their extension from the resolver's MIME type, via MimeTypeMap. Any other
     * scheme is turned into a file URL, so spaces and special characters are escaped, and the
     * extension is read from that URL.
     */
    fun getExtension(context: Context, uri: Uri): String {
        val extension: String

        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            //If scheme is a content
            val mime = MimeTypeMap.getSingleton()
            extension = mime.getExtensionFromMimeType(context.contentResolver.getType(uri))!!
        } else {
            //If scheme is a File
            //This will replace white spaces with %20 and also other special characters. This will avoid returning null values on file name with spaces and special characters.
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri.path!!)).toString())
        }

        return extension
    }

    /**
     * Copies ins into destination in 4096-byte chunks until read returns 0 or -1. The caller keeps
     * ownership of ins, because it is not closed here. Errors are logged and swallowed, so
     * destination may be left partial or empty.
     */
    fun createFileFromStream(ins: InputStream, destination: File) {
        try {
            FileOutputStream(destination).use {
                val data = ByteArray(4096)
                var count: Int
                // apply stores the read count in count and still yields it, so the loop test and
                // the write use the same number.
                while (ins.read(data).apply { count = this } > 0) {
                    it.write(data, 0, count)
                }
                it.flush()
            }
        } catch (e: Exception) {
            Log.e("Save File", e.message!!)
            e.printStackTrace()
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME from the first cursor row for content URIs. Otherwise,
     * or when that is null, it falls back to the text after the last '/', e.g. "/docs/src/Main.kt"
     * gives "Main.kt". A path without '/' is returned whole.
     */
    fun getFileName(uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = contentResolver.query(uri, null, null, null, null)
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            } finally {
                cursor!!.close()
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result.substring(cut + 1)
            }
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_codeviewer_detail)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val codeView: CodeView = findViewById(R.id.code_view)

        // Get code to view
        val code = intent.extras?.getString("code")
        val filename = intent.extras?.getString("filename")
        // Both extras must be present; if either is missing, the intent's data URI is used
        // instead.
        if (code != null && filename != null) {
            codeView.setCode(code)
            toolbar.title = filename
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        } else {
            // Handle the file uri
            val uri = intent.data ?: return Toast.makeText(this, "Empty file", Toast.LENGTH_SHORT).show()
            if (uri.path == null) return Toast.makeText(this, "Empty file", Toast.LENGTH_SHORT).show()
            val file = File(uri.path!!)
            Log.i(TAG, file.path)
            // Provider I/O and file reading run off the main thread, and views are touched only
            // inside runOnUiThread.
            Thread {
                try {
                    val fileName = getFileName(uri)
                    // Keep only the last path segment so the copy stays inside the temp directory
                    val newFile = File(FileUtils.getTempPath(this), File(fileName).name)
                    createFileFromStream(contentResolver.openInputStream(uri)!!, newFile)

                    // readLine strips each terminator, and "\n" is added back after every line, so
                    // CRLF files end up with LF only and the text always ends with a newline.
                    var code = ""
                    val br = BufferedReader(FileReader(newFile))
                    var line = br.readLine()
                    while (line != null) {
                        code += line
                        code += "\n"
                        Log.i(TAG, line)
                        line = br.readLine()
                    }
                    br.close()

                    runOnUiThread {
                        codeView.setCode(code)
                        toolbar.title = fileName
                        setSupportActionBar(toolbar)
                        supportActionBar?.setDisplayHomeAsUpEnabled(true)
                        supportActionBar?.setDisplayShowHomeEnabled(true)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnUiThread { Toast.makeText(this, "Cannot read the file", Toast.LENGTH_SHORT).show() }
                }
            }.start()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
