/*
 * Lets the user Base64-encode or decode the text typed into an input field, or turn a picked image
 * into a Base64 string, and shows the outcome in a result view that can be copied to the
 * clipboard. A text watcher mirrors the input into content. The encode and decode handlers read
 * content and write result, which the copy handler later reads. The image path runs through a
 * content-picker launcher: the picked bitmap is re-saved as a JPEG temp file, checked against a 1
 * MB limit, then encoded on a background thread whose output is posted back to the UI thread.
 */
package quasanix.deviceinfo.views.tools.generaltoolkit

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.utils.AdUtils
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.utils.PermissionUtils
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.BaseActivity

/**
 * Base64 util
 */
// Base64编码/解码
class ActivityBase64 : BaseActivity() {

    /**
     * Latest input text, kept in sync by the text watcher so the button handlers never read the
     * EditText directly.
     */
    private var content = ""
    /**
     * Last encoded or decoded output; the copy handler puts this full string on the clipboard even
     * when the view shows a truncated version.
     */
    private var result = ""
    private lateinit var contentEditText: EditText
    private lateinit var resultTextView: TextView
    private lateinit var encodeButton: Button
    private lateinit var decodeButton: Button
    private lateinit var imageToBase64Button: Button
    private lateinit var copyImage: ImageView
    private lateinit var toolbar: Toolbar //菜单
    /**
     * Image picker launcher; it is registered inside onCreate, before the activity starts, as the
     * result API requires, and is only launched from a button click, by which time it has been
     * assigned.
     */
    private lateinit var mGetContent: ActivityResultLauncher<String>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base64)
        contentEditText = findViewById(R.id.content)
        resultTextView = findViewById(R.id.result)
        encodeButton = findViewById(R.id.encode)
        decodeButton = findViewById(R.id.decode)
        copyImage = findViewById(R.id.copy)
        toolbar = findViewById(R.id.toolbar)
        imageToBase64Button = findViewById(R.id.image_to_base64)

        contentEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Only the final text matters here, so the other two watcher callbacks stay empty.
            override fun afterTextChanged(editable: Editable?) {
                content = editable.toString()
            }
        })

        encodeButton.setOnClickListener {
            if (!StringUtils.isEmpty(content)) {
                // The DEFAULT flag wraps output at 76 characters and appends a line break, so "hi"
                // encodes to "aGk=" followed by a newline.
                val inbytes = content.toByteArray()
                result = android.util.Base64.encodeToString(inbytes, android.util.Base64.DEFAULT)
                resultTextView.text = result
            } else {
                Toast.makeText(this, "Content is empty", Toast.LENGTH_SHORT).show()
            }
        }

        decodeButton.setOnClickListener {
            if (!StringUtils.isEmpty(content)) {
                // Malformed input such as bad padding makes decode throw IllegalArgumentException;
                // the handler then shows a message and returns early, leaving the previous result
                // in place.
                val outbytes = try {
                    android.util.Base64.decode(content, android.util.Base64.DEFAULT)
                } catch (e: IllegalArgumentException) {
                    Toast.makeText(this, "Content is not valid Base64", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Decoded bytes are turned back into text with the platform charset, so a payload
                // that is not text may show replacement characters.
                result = String(outbytes)
                resultTextView.text = result
            } else {
                Toast.makeText(this, "Content is empty", Toast.LENGTH_SHORT).show()
            }
        }

        copyImage.setOnClickListener {
            StringUtils.copyString2Clipboard(this, result)
            Toast.makeText(this, "Result is copy to clipboard", Toast.LENGTH_SHORT).show()
        }
        imageToBase64Button.setOnClickListener { mGetContent.launch("image/*") }

        mGetContent = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                try {
                    // Loads the full bitmap from the chosen content Uri; read failures surface as
                    // the IOException caught below.
                    val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
                    if (bitmap == null) {
                        Toast.makeText(this, "Please select a image", Toast.LENGTH_SHORT).show()
                        return@registerForActivityResult
                    }
                    // Naming the temp file after the current time in milliseconds gives each pick
                    // its own file.
                    val file = File(FileUtils.getImageCompressTempPath(this), System.currentTimeMillis().toString() + ".jpg")
                    val bos = BufferedOutputStream(FileOutputStream(file))
                    // Re-encoding as JPEG at quality 100 means the size check below measures this
                    // output, not the picked source file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                    bos.flush()
                    bos.close()
                    // The limit is 1 * 1024 * 1024 = 1,048,576 bytes; a larger JPEG is rejected
                    // before any encoding.
                    if (file.length() > 1 * 1024 * 1024) {
                        Toast.makeText(this, "Image file can not > 1MB", Toast.LENGTH_SHORT).show()
                        return@registerForActivityResult
                    }
                    // Encoding runs off the UI thread; only the view update is posted back through
                    // runOnUiThread.
                    Thread(Runnable {
                        result = imageToBase64(file.path)!!
                        runOnUiThread {
                            // Only the first 300 characters are displayed, followed by an
                            // ellipsis, while result keeps the full string for copying.
                            if (result.length > 300) {
                                resultTextView.text = result.substring(0, 300) + "..."
                            } else {
                                resultTextView.text = result
                            }
                        }
                    }).start()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        //toolbar设置
        toolbar.title = getString(R.string.t429) //设置标题
        setSupportActionBar(toolbar)
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)

        PermissionUtils.accessPermission(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), this)

        AdUtils.getInstance().showPopupAds(this)
    }

    /**
     * Reads the whole file at path into memory and returns it Base64-encoded, or null if opening
     * or reading throws, in which case the exception is printed.
     */
    fun imageToBase64(path: String?): String? {
        var inputStream: InputStream? = null
        var data: ByteArray? = null
        var result: String? = null
        try {
            inputStream = FileInputStream(path)
            //create a byte array
            data = ByteArray(inputStream.available())
            //read into byte array
            inputStream.read(data)
            //convert byte array into base64 string
            result = android.util.Base64.encodeToString(data, android.util.Base64.NO_CLOSE)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // Closing in finally releases the stream whether or not reading failed.
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }

}
