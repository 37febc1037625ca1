/*
 * Lets a logged-in user write a future mail with a title and a rich-text body, then store it.
 * onCreate mirrors the title field and the RichEditor into the title and content fields, and binds
 * each toolbar icon to an editor command. The submit menu item calls submit, which checks the
 * title and login state, opens the progress dialog activity, and hands a FutureMail to
 * ArticleUtils.addFutureMail on a background thread. Picking an image goes through
 * getImageContent: the image is written to a temp JPEG, compressed when large, uploaded to
 * Firebase Storage, and its download URL is inserted into the editor.
 */
package quasanix.deviceinfo.views.tools.funnytoolkit.futuremail

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.afollestad.materialdialogs.utils.MDUtil.textChanged
import com.google.firebase.Timestamp
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.zs.easy.imgcompress.EasyImgCompress
import com.zs.easy.imgcompress.listener.OnCompressSinglePicListener
import com.zs.easy.imgcompress.util.GBMBKBUtil

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Date

import jp.wasabeef.richeditor.RichEditor

import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.helpers.EventHelper
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.account.AccountUtils
import quasanix.deviceinfo.views.community.ArticleUtils
import quasanix.deviceinfo.views.components.ProgressDialog

class WriteFutureMailActivity : BaseActivity() {

    /**
     * Assigned to this activity in onCreate. It is read by toasts, dialog launches and the image
     * callback, all of which run only after onCreate.
     */
    private lateinit var context: Context
    /**
     * Filled in onCreate with the display height in pixels.
     */
    private var height = 0

    lateinit var rootView: ConstraintLayout
    lateinit var toolView: RelativeLayout
    lateinit var toolbar: Toolbar
    lateinit var titleEditText: EditText

    /**
     * Declared nullable but assigned in onCreate. Every use force-unwraps it, so each use relies
     * on onCreate having run first.
     */
    var mEditor: RichEditor? = null

    /**
     * Holds the latest text reported by the editor's change listener. submit sends this value as
     * the mail body.
     */
    private var content = ""
    private var title = ""

    /**
     * Each flag records whether its toolbar button is currently highlighted. Each tap flips the
     * flag, whatever the formatting of the editor's current selection.
     */
    private var isBold = false
    private var isItalic = false
    private var isStrikeThrough = false
    private var isUnderline = false

    /**
     * Root Firebase Storage reference. Both upload branches build their articleImages paths from
     * it.
     */
    val storageRef = Firebase.storage.reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_article)
        context = this
        rootView = findViewById(R.id.root)
        toolView = findViewById(R.id.tool_view)
        toolbar = findViewById(R.id.toolbar)
        mEditor = findViewById(R.id.editor)
        titleEditText = findViewById(R.id.title)

        toolbar.title = "Write future mail"
        setSupportActionBar(toolbar)
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)

        // Reads the screen size once so the pixel height can be kept in height.
        val display = windowManager.defaultDisplay
        val outSize = Point()
        display.getSize(outSize)
        height = outSize.y

        // 文章标题
        titleEditText.textChanged { s ->
            title = s.toString()
        }

        // Sets a fixed editor height of 500, a 17 font size, black text and 10 padding on each
        // side before any listener is attached.
        mEditor!!.setEditorHeight(500)
        mEditor!!.setEditorFontSize(17)
        mEditor!!.setEditorFontColor(Color.BLACK)
        mEditor!!.setPadding(10, 10, 10, 10)
        mEditor!!.setPlaceholder("Insert text here...")

        mEditor!!.setOnTextChangeListener { text -> content = text }

        // The formatting toolbar is shown only while the editor has focus. INVISIBLE rather than
        // GONE keeps its layout space, so the editor does not jump when focus changes.
        mEditor!!.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                toolView.visibility = View.VISIBLE
            } else {
                toolView.visibility = View.INVISIBLE
            }
        }

        findViewById<ImageView>(R.id.action_undo).setOnClickListener { mEditor!!.undo() }
        findViewById<ImageView>(R.id.action_redo).setOnClickListener { mEditor!!.redo() }
        // The command is sent to the editor first, then the button's look is toggled. For example,
        // the first tap applies bold and highlights the button, and a second tap sends bold again
        // and clears the highlight. Italic, strikethrough and underline below follow the same
        // pattern.
        findViewById<ImageView>(R.id.action_bold).setOnClickListener {
            mEditor!!.setBold()
            if (!isBold) {
                it.setBackgroundColor(resources.getColor(R.color.write_article_tool_enable))
                isBold = true
            } else {
                it.setBackgroundColor(resources.getColor(R.color.transparent))
                isBold = false
            }
        }
        findViewById<ImageView>(R.id.action_italic).setOnClickListener {
            mEditor!!.setItalic()
            if (!isItalic) {
                it.setBackgroundColor(resources.getColor(R.color.write_article_tool_enable))
                isItalic = true
            } else {
                it.setBackgroundColor(resources.getColor(R.color.transparent))
                isItalic = false
            }
        }
        findViewById<ImageView>(R.id.action_strikethrough).setOnClickListener {
            mEditor!!.setStrikeThrough()
            if (!isStrikeThrough) {
                it.setBackgroundColor(resources.getColor(R.color.write_article_tool_enable))
                isStrikeThrough = true
            } else {
                it.setBackgroundColor(resources.getColor(R.color.transparent))
                isStrikeThrough = false
            }
        }
        findViewById<ImageView>(R.id.action_underline).setOnClickListener {
            mEditor!!.setUnderline()
            if (!isUnderline) {
                it.setBackgroundColor(resources.getColor(R.color.write_article_tool_enable))
                isUnderline = true
            } else {
                it.setBackgroundColor(resources.getColor(R.color.transparent))
                isUnderline = false
            }
        }
        // Six buttons map directly to heading levels 1 through 6.
        findViewById<ImageView>(R.id.action_heading1).setOnClickListener { mEditor!!.setHeading(1) }
        findViewById<ImageView>(R.id.action_heading2).setOnClickListener { mEditor!!.setHeading(2) }
        findViewById<ImageView>(R.id.action_heading3).setOnClickListener { mEditor!!.setHeading(3) }
        findViewById<ImageView>(R.id.action_heading4).setOnClickListener { mEditor!!.setHeading(4) }
        findViewById<ImageView>(R.id.action_heading5).setOnClickListener { mEditor!!.setHeading(5) }
        findViewById<ImageView>(R.id.action_heading6).setOnClickListener { mEditor!!.setHeading(6) }
        findViewById<ImageView>(R.id.action_indent).setOnClickListener { mEditor!!.setIndent() }
        findViewById<ImageView>(R.id.action_outdent).setOnClickListener { mEditor!!.setOutdent() }
        findViewById<ImageView>(R.id.action_align_left).setOnClickListener { mEditor!!.setAlignLeft() }
        findViewById<ImageView>(R.id.action_align_center).setOnClickListener { mEditor!!.setAlignCenter() }
        findViewById<ImageView>(R.id.action_align_right).setOnClickListener { mEditor!!.setAlignRight() }
        findViewById<ImageView>(R.id.action_blockquote).setOnClickListener { mEditor!!.setBlockquote() }
        findViewById<ImageView>(R.id.action_insert_bullets).setOnClickListener { mEditor!!.setBullets() }
        findViewById<ImageView>(R.id.action_insert_numbers).setOnClickListener { mEditor!!.setNumbers() }
        // Opens the system content picker filtered to image MIME types. The chosen Uri is
        // delivered to the getImageContent callback.
        findViewById<ImageView>(R.id.action_insert_image).setOnClickListener {
            getImageContent.launch("image/*")
        }
        // The video, audio, link and checkbox buttons insert fixed content or a fixed address, not
        // anything the user picks.
        findViewById<ImageView>(R.id.action_insert_youtube).setOnClickListener {
            mEditor!!.insertYoutubeVideo("https://www.youtube.com/embed/pS5peqApgUA")
        }
        findViewById<ImageView>(R.id.action_insert_audio).setOnClickListener {
            mEditor!!.insertAudio("https://file-examples-com.github.io/uploads/2017/11/file_example_MP3_5MG.mp3")
        }
        findViewById<ImageView>(R.id.action_insert_video).setOnClickListener {
            mEditor!!.insertVideo(
                "https://test-videos.co.uk/vids/bigbuckbunny/mp4/h264/1080/Big_Buck_Bunny_1080_10s_10MB.mp4",
                360
            )
        }
        findViewById<ImageView>(R.id.action_insert_link).setOnClickListener {
            mEditor!!.insertLink("https://github.com/wasabeef", "wasabeef")
        }
        findViewById<ImageView>(R.id.action_insert_checkbox).setOnClickListener {
            mEditor!!.insertTodo()
        }
    }

    /**
     * Inflates the menu that holds the submit action.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.write_article_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the submit item is handled here. Every other item falls through to the base class.
        return if (item.itemId == R.id.action_submit) {
            submit()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Validates input and login, shows the progress dialog, builds the mail from the title and
     * content fields, and stores it off the main thread.
     */
    private fun submit() {
        Log.i(TAG, "开始提交文章，content:" + content)
        // Only the title is checked. An empty body still passes.
        if (StringUtils.isEmpty(title)) {
            Toast.makeText(context, "Title can not be empty", Toast.LENGTH_SHORT).show()
            return
        }

        // Stops when the app-level account is not logged in, before any progress dialog is shown.
        if (!AccountUtils.isUserLogin(context)) {
            Log.w(TAG, "APP用户未登录")
            runOnUiThread { Toast.makeText(context, "User dose not login", Toast.LENGTH_SHORT).show() }
            return
        }
        // When the app account is logged in but Firebase is not, a Firebase sign-in is started
        // with the email and password stored for the account.
        if (!AccountUtils.isFirebaseUserLogin()) {
            Log.w(TAG, "APP用户已登录，但是firebase用户未登录，开始登陆firebase")
            val email = AccountUtils.getEmail(context)
            val password = AccountUtils.getPassword(context)
            AccountUtils.firebaseUserLogin(email, password)
        }
        // The progress dialog is its own activity. It is closed later through
        // EventHelper.hideProgressDialog, on both the success path and the failure path.
        runOnUiThread { startActivity(Intent(context, ProgressDialog::class.java)) }

        // 发送信件
        val mail = FutureMail()
        // Author fields come from the stored account. Title and body come from the fields the
        // listeners keep current.
        mail.avatar = AccountUtils.getUserAvatarPath(context)
        mail.content = content
        // The media lists start empty. Images added in the editor exist only as URLs inside the
        // HTML-like content string.
        mail.images = ArrayList<String>()
        mail.audios = ArrayList<String>()
        mail.videos = ArrayList<String>()
        // New mails start with status "0".
        mail.status = "0"
        // The mail is stamped with the submission time, taken from the device clock.
        mail.time = Timestamp(Date(System.currentTimeMillis()))
        val userId = AccountUtils.getUserId(context)
        mail.userId = userId
        mail.username = AccountUtils.getUsername(context)
        mail.title = title

        // addFutureMail returns a result string synchronously, so it runs on a worker thread. A
        // non-empty result counts as success.
        Thread {
            val result = ArticleUtils.addFutureMail(mail)
            if (!StringUtils.isEmpty(result)) {
                runOnUiThread {
                    Toast.makeText(context, "submit success", Toast.LENGTH_SHORT).show()
                    EventHelper.hideProgressDialog()
                    finish()
                }
            } else {
                // On an empty result only the dialog is hidden. The activity stays open with its
                // text, so the user can submit again.
                EventHelper.hideProgressDialog()
            }
        }.start()
    }

    /**
     * Log tag used by every log call in this activity.
     */
    val TAG = "WriteArticleActivity"
    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed and before it starts, as the Activity Result API requires. A null Uri means the
     * user cancelled, and nothing happens.
     */
    private var getImageContent = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            Log.i(TAG, "已选择文章图片 : " + uri.path)
            // The progress dialog opens before decoding and uploading start. It is dismissed on
            // upload failure, on compression error, or after the URL is inserted.
            context.startActivity(Intent(context, ProgressDialog::class.java))
            // Decodes the full picked image into memory so it can be re-encoded as a JPEG file.
            val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)

            // 创建文件
            val dir = FileUtils.getImageCompressTempPath(context)
            // The temp file is named from the current time in milliseconds, inside the compress
            // temp directory.
            val fileName = (System.currentTimeMillis().toString() + ".jpg")
            val file = File(dir, fileName)
            val fos = FileOutputStream(file)
            val bos = BufferedOutputStream(fos)
            // 写入文件
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            // Flushing and closing before the size check ensures the measured size counts every
            // written byte.
            bos.flush()
            bos.close()

            // 压缩、上传
            if (FileUtils.getFileSizeKB(file) > 2 * 1024) {
                // The threshold is 2 * 1024 KB. For example, a 3500 KB file is compressed toward a
                // 2048 KB target before upload, while a 1500 KB file is uploaded as written.
                EasyImgCompress.withSinglePic(context, file.absolutePath)
                    .maxSize(2 * 1024) // 目标文件大小
                    .setOnCompressSinglePicListener(object : OnCompressSinglePicListener {
                        override fun onStart() {
                            Log.i(TAG, "onStart")
                        }

                        // Uploads the compressed file rather than the temp file. The remote name
                        // is again the current time in milliseconds.
                        override fun onSuccess(compressedImgFile: File) {
                            Log.i(TAG, "onSuccess size = " + GBMBKBUtil.getSize(compressedImgFile.length())
                                        + " getAbsolutePath= " + compressedImgFile.absolutePath
                            )

                            //获取Firebase strong引用
                            Log.i(TAG, "开始上传firebase : " + compressedImgFile.path)
                            val imageRef = storageRef.child(
                                "/articleImages/" + System.currentTimeMillis() + ".jpg"
                            )
                            val uploadTask = imageRef.putFile(Uri.fromFile(compressedImgFile))
                            // The editor only receives the image once the upload completes and its
                            // download URL resolves. Only then, or when the upload fails, is the
                            // progress dialog dismissed.
                            uploadTask.addOnCompleteListener { task ->
                                if (!task.isSuccessful) {
                                    EventHelper.hideProgressDialog()
                                    return@addOnCompleteListener
                                }
                                // The download URL is requested only after a successful upload.
                                // The image is then inserted at width 320, and the dialog is
                                // closed.
                                task.result.storage.downloadUrl.addOnSuccessListener { uri ->
                                    val imageUrl = uri.toString()
                                    Log.i(TAG, "获取到上传图片的URL:" + imageUrl)
                                    mEditor!!.insertImage(imageUrl, "dachshund", 320)
                                    EventHelper.hideProgressDialog()
                                }
                            }
                        }

                        // If compression fails, no upload happens and nothing is inserted. Only
                        // the dialog is closed.
                        override fun onError(error: String) {
                            Log.e(TAG, "onError error = $error")
                            EventHelper.hideProgressDialog()
                        }
                    })
                    .start()
            } else {
                // Files at or below the threshold go through the same upload, URL and insert
                // steps, using the uncompressed temp file.
                Log.i(TAG, "不压缩开始上传firebase : " + file.path)
                val imageRef = storageRef.child(
                    "/articleImages/" + System.currentTimeMillis() + ".jpg"
                )
                val uploadTask = imageRef.putFile(Uri.fromFile(file))
                uploadTask.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        EventHelper.hideProgressDialog()
                        return@addOnCompleteListener
                    }
                    task.result.storage.downloadUrl.addOnSuccessListener { uri ->
                        val imageUrl = uri.toString()
                        Log.i(TAG, "获取到上传图片的URL:" + imageUrl)
                        mEditor!!.insertImage(imageUrl, "dachshund", 320)
                        EventHelper.hideProgressDialog()
                    }
                }
            }
        }
    }
}
