/*
 * Lets a signed-in user write an article with a title and a rich-text HTML body, then save it. A
 * strip of image buttons sends formatting and insert commands to the editor. Picking an image
 * decodes it, writes it to a temporary JPEG, shrinks it if it is over 2048 KB, uploads it to
 * Firebase Storage and inserts the download URL into the editor. Listeners copy the title and the
 * editor HTML into fields, and the submit menu action reads those fields. Each long task opens a
 * ProgressDialog activity that EventHelper.hideProgressDialog closes once the task succeeds or
 * fails.
 */
package quasanix.deviceinfo.views.community.activities.article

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

import org.jsoup.Jsoup

import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.helpers.EventHelper
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.account.AccountUtils
import quasanix.deviceinfo.views.community.ArticleUtils
import quasanix.deviceinfo.views.community.models.Article
import quasanix.deviceinfo.views.components.ProgressDialog

// 文章排版使用RichEditor
class WriteArticleActivity : BaseActivity() {

    /**
     * Set to this at the start of onCreate; every listener, the image callback and submit read it,
     * so nothing may use it before onCreate runs.
     */
    private lateinit var context: Context

    lateinit var rootView: ConstraintLayout

    /**
     * Nullable but assigned in onCreate, and every use goes through !!, so a call that comes
     * before onCreate would throw.
     */
    var mEditor: RichEditor? = null
    lateinit var toolbar: Toolbar
    lateinit var titleEditText : EditText
    lateinit var toolView: RelativeLayout

    private var height = 0
    /**
     * Each of these four flags changes only when its own button is clicked, so after an odd number
     * of clicks it is true and the button is highlighted.
     */
    private var isBold = false
    private var isItalic = false
    private var isStrikeThrough = false
    private var isUnderline = false

    // firebase云存储服务
    val storageRef = Firebase.storage.reference
    /**
     * Start empty and are overwritten by the text listeners, so submit sees an empty title until
     * the user types one; content stays empty if the editor never reports a change.
     */
    private var content = ""
    private var title = ""

    private val TAG = "WriteArticleActivity"

    /**
     * setContentView must come first, because every findViewById below searches the inflated
     * layout and would return null before it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_article)
        context = this

        rootView = findViewById<ConstraintLayout>(R.id.root)
        toolView = findViewById<RelativeLayout>(R.id.tool_view)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        mEditor = findViewById<RichEditor>(R.id.editor)
        titleEditText = findViewById<EditText>(R.id.title)

        toolbar.title = "Write article"
        // The toolbar becomes the action bar before DrawerHelper gets it, and the submit menu is
        // inflated into that bar.
        setSupportActionBar(toolbar)
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)

        // The display size is read into a Point and only its height is kept.
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        height = size.y

        // Each edit replaces the stored title with the whole current text, so submit always sees
        // the latest title.
        titleEditText.textChanged {
            title = it.toString()
        }
        // Editor height 500, font size 17, black text and 10 pixels of padding on each side, with
        // a placeholder shown while the body is empty.
        mEditor!!.setEditorHeight(500)
        mEditor!!.setEditorFontSize(17)
        mEditor!!.setEditorFontColor(Color.BLACK)
        mEditor!!.setPadding(10, 10, 10, 10)
        mEditor!!.setPlaceholder("Insert text here...")

        // The listener passes the editor's full HTML, not the plain text, so content holds markup.
        mEditor!!.setOnTextChangeListener {
            content = it
        }

        // INVISIBLE keeps the toolbar's space in the layout, so the editor does not jump when
        // focus moves away.
        mEditor!!.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                toolView.visibility = View.VISIBLE
            } else {
                toolView.visibility = View.INVISIBLE
            }
        }
        val action_undo = findViewById<ImageView>(R.id.action_undo)
        action_undo.setOnClickListener { mEditor!!.undo() }
        val action_redo = findViewById<ImageView>(R.id.action_redo)
        action_redo.setOnClickListener { mEditor!!.redo() }

        val action_bold = findViewById<ImageView>(R.id.action_bold)
        // setBold toggles bold in the editor, and the flag only switches the highlight: the first
        // click paints the enable color and sets isBold, the second paints transparent and clears
        // it.
        action_bold.setOnClickListener {
            mEditor!!.setBold()
            if (!isBold) {
                it.setBackgroundColor(resources.getColor(R.color.write_article_tool_enable))
                isBold = true
            } else {
                it.setBackgroundColor(resources.getColor(R.color.transparent))
                isBold = false
            }
        }

        val action_italic = findViewById<ImageView>(R.id.action_italic)
        action_italic.setOnClickListener {
            mEditor!!.setItalic()
            if (!isItalic) {
                it.setBackgroundColor(resources.getColor(R.color.write_article_tool_enable))
                isItalic = true
            } else {
                it.setBackgroundColor(resources.getColor(R.color.transparent))
                isItalic = false
            }
        }

        val action_strikethrough =
            findViewById<ImageView>(R.id.action_strikethrough)
        action_strikethrough.setOnClickListener {
            mEditor!!.setStrikeThrough()
            if (!isStrikeThrough) {
                it.setBackgroundColor(resources.getColor(R.color.write_article_tool_enable))
                isStrikeThrough = true
            } else {
                it.setBackgroundColor(resources.getColor(R.color.transparent))
                isStrikeThrough = false
            }
        }

        val action_underline = findViewById<ImageView>(R.id.action_underline)
        action_underline.setOnClickListener {
            mEditor!!.setUnderline()
            if (!isUnderline) {
                it.setBackgroundColor(resources.getColor(R.color.write_article_tool_enable))
                isUnderline = true
            } else {
                it.setBackgroundColor(resources.getColor(R.color.transparent))
                isUnderline = false
            }
        }

        // The button number is passed as the heading level, from 1 for the largest heading to 6
        // for the smallest.
        val action_heading1 = findViewById<ImageView>(R.id.action_heading1)
        action_heading1.setOnClickListener { mEditor!!.setHeading(1) }

        val action_heading2 = findViewById<ImageView>(R.id.action_heading2)
        action_heading2.setOnClickListener { mEditor!!.setHeading(2) }

        val action_heading3 = findViewById<ImageView>(R.id.action_heading3)
        action_heading3.setOnClickListener { mEditor!!.setHeading(3) }

        val action_heading4 = findViewById<ImageView>(R.id.action_heading4)
        action_heading4.setOnClickListener { mEditor!!.setHeading(4) }

        val action_heading5 = findViewById<ImageView>(R.id.action_heading5)
        action_heading5.setOnClickListener { mEditor!!.setHeading(5) }

        val action_heading6 = findViewById<ImageView>(R.id.action_heading6)
        action_heading6.setOnClickListener { mEditor!!.setHeading(6) }

        val action_indent = findViewById<ImageView>(R.id.action_indent)
        action_indent.setOnClickListener { mEditor!!.setIndent() }

        val action_outdent = findViewById<ImageView>(R.id.action_outdent)
        action_outdent.setOnClickListener { mEditor!!.setOutdent() }

        val action_align_left = findViewById<ImageView>(R.id.action_align_left)
        action_align_left.setOnClickListener { mEditor!!.setAlignLeft() }

        val action_align_center =
            findViewById<ImageView>(R.id.action_align_center)
        action_align_center.setOnClickListener { mEditor!!.setAlignCenter() }

        val action_align_right = findViewById<ImageView>(R.id.action_align_right)
        action_align_right.setOnClickListener { mEditor!!.setAlignRight() }

        val action_blockquote = findViewById<ImageView>(R.id.action_blockquote)
        action_blockquote.setOnClickListener { mEditor!!.setBlockquote() }

        val action_insert_bullets =
            findViewById<ImageView>(R.id.action_insert_bullets)
        action_insert_bullets.setOnClickListener { mEditor!!.setBullets() }

        val action_insert_numbers =
            findViewById<ImageView>(R.id.action_insert_numbers)
        action_insert_numbers.setOnClickListener { mEditor!!.setNumbers() }

        val action_insert_image = findViewById<ImageView>(R.id.action_insert_image)
        // Opens the system picker for any image MIME type; the chosen Uri arrives in
        // getImageContent below.
        action_insert_image.setOnClickListener {
            getImageContent.launch("image/*")
        }

        val action_insert_youtube =
            findViewById<ImageView>(R.id.action_insert_youtube)
        // Inserts a fixed embed address, so no input is asked from the user; the audio, video and
        // link buttons below do the same.
        action_insert_youtube.setOnClickListener {
            mEditor!!.insertYoutubeVideo("https://www.youtube.com/embed/pS5peqApgUA")
        }

        val action_insert_audio = findViewById<ImageView>(R.id.action_insert_audio)
        action_insert_audio.setOnClickListener {
            mEditor!!.insertAudio("https://file-examples-com.github.io/uploads/2017/11/file_example_MP3_5MG.mp3")
        }

        val action_insert_video = findViewById<ImageView>(R.id.action_insert_video)
        action_insert_video.setOnClickListener {
            // The second argument, 360, is the width given to the inserted video element.
            mEditor!!.insertVideo(
                "https://test-videos.co.uk/vids/bigbuckbunny/mp4/h264/1080/Big_Buck_Bunny_1080_10s_10MB.mp4",
                360
            )
        }

        val action_insert_link = findViewById<ImageView>(R.id.action_insert_link)
        action_insert_link.setOnClickListener {
            mEditor!!.insertLink(
                "https://github.com/wasabeef",
                "wasabeef"
            )
        }

        val action_insert_checkbox = findViewById<ImageView>(R.id.action_insert_checkbox)
        action_insert_checkbox.setOnClickListener { mEditor!!.insertTodo() }
    }

    /**
     * Returning true makes the inflated menu, which holds the submit item, visible.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.write_article_menu, menu)
        return true
    }

    /**
     * Only the submit item is handled here; every other item, such as the drawer toggle, falls
     * through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_submit) {
            submit()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // 提交文章方法
    private fun submit() {
        // The checks run in this order: title, then app login, then Firebase login. A failed check
        // returns before the progress dialog opens, so nothing is left to close.
        Log.i(TAG, "开始提交文章，content:$content")
        if (StringUtils.isEmpty(title)) {
            Toast.makeText(context, "Title can not be empty", Toast.LENGTH_SHORT).show()
            return
        }
        if (!AccountUtils.isUserLogin(context)) {
            Log.w(TAG, "APP用户未登录")
            runOnUiThread {
                Toast.makeText(context, "User dose not login", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // When the app account is signed in but Firebase is not, the stored email and password are
        // used to sign in, and submission carries on as soon as that call returns.
        if (!AccountUtils.isFirebaseUserLogin()) {
            Log.w(TAG, "APP用户已登录，但是firebase用户未登录，开始登陆firebase")
            val email = AccountUtils.getEmail(context)
            val password = AccountUtils.getPassword(context)
            AccountUtils.firebaseUserLogin(email, password)
        }

        // ProgressDialog is an activity started on top of this one; only
        // EventHelper.hideProgressDialog closes it.
        runOnUiThread {
            startActivity(Intent(context, ProgressDialog::class.java))
        }

        // The image, audio and video lists start empty; pictures reach the article only as img
        // tags inside the content HTML.
        val article = Article()
        article.avatar = AccountUtils.getUserAvatarPath(context)
        article.content = content
        article.images = arrayListOf()
        article.audios = arrayListOf()
        article.videos = arrayListOf()
        article.status = "0"
        // The time is read from the device clock when submit runs, not from a server.
        article.time = Timestamp(Date(System.currentTimeMillis()))
        article.userId = AccountUtils.getUserId(context)
        article.username = AccountUtils.getUsername(context)
        article.title = title

        // 解析Editor的HTML
        val document = Jsoup.parse(mEditor!!.html)
        var summary = document.body().text()
        Log.i(TAG, "summary : $summary")
        // Because the test is >=, a 250-character text becomes its first 200 characters plus
        // "...", 203 in all. Exactly 200 characters also gain the "...", while 150 characters are
        // kept as they are.
        if (summary.length >= 200) {
            summary = "${summary.substring(0 until 200)}..."
            article.summary = summary
        } else {
            article.summary = summary
        }

        // 新起线程提交
        Thread {
            val id = ArticleUtils.addArticle(article)
            if (!StringUtils.isEmpty(id)) {
                runOnUiThread {
                    Toast.makeText(context, "submit success", Toast.LENGTH_SHORT).show()
                    EventHelper.hideProgressDialog()
                    finish()
                }
            } else {
                EventHelper.hideProgressDialog()
            }
        }.start()
    }

    // 调用相册的ActivityResult，并处理返回的图片结果
    private val getImageContent = registerForActivityResult(ActivityResultContracts.GetContent()) {
        // GetContent returns null when the picker is cancelled, and the let then skips everything,
        // so no dialog opens.
        it?.let { uri ->
            Log.i(TAG, "已选择文章图片 : ${uri.path}")
            // The dialog opens before decoding, and every branch below ends by hiding it: after
            // insertion, on upload failure or on a compression error.
            context.startActivity(Intent(context, ProgressDialog::class.java))
            // 先对选择的图片进行压缩，压缩到最大2MB
            val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            var filePath = FileUtils.getImageCompressTempPath(context)
            val fileName = "${System.currentTimeMillis()}.jpg"
            val file = File(filePath, fileName);
            val fos = FileOutputStream(file)
            val bos = BufferedOutputStream(fos)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)

            // Flush and close must come before the size check, or the file length would miss
            // buffered bytes and the 2048 KB test could take the wrong branch.
            bos.flush()
            bos.close()
            val size = FileUtils.getFileSizeKB(file)
            // The size is in KB: a 3500 KB file goes to EasyImgCompress with a 2048 KB limit,
            // while a 900 KB file is uploaded unchanged in the else branch.
            if (size > 2048) {
                // 文件大于2M，进行压缩
                EasyImgCompress.withSinglePic(context, file.absolutePath)
                    .maxSize(2048)
                    .setOnCompressSinglePicListener(object : OnCompressSinglePicListener {
                        override fun onStart() {
                            Log.i(TAG, "onStart")
                        }

                        // This callback's file is the compressed output, which shadows the outer
                        // file, so the smaller image is the one uploaded.
                        override fun onSuccess(file: File) {
                            Log.i(
                                TAG,
                                "onSuccess size = " + GBMBKBUtil.getSize(file.length()) + " getAbsolutePath= " + file.absolutePath
                            )
                            // 将压缩的图片上传到firebase
                            Log.i(TAG, "开始上传firebase : ${file.path}")
                            // The storage name is articleImages/ plus the current milliseconds, so
                            // two uploads in the same millisecond would share one name.
                            val ref = storageRef.child("/articleImages/${System.currentTimeMillis()}.jpg")
                            val uploadTask = ref.putFile(Uri.fromFile(file))
                            uploadTask.addOnCompleteListener { task ->
                                // A failed upload has no result; the dialog is closed with a toast.
                                if (!task.isSuccessful) {
                                    Toast.makeText(context, "Upload picture failed", Toast.LENGTH_SHORT).show()
                                    EventHelper.hideProgressDialog()
                                    return@addOnCompleteListener
                                }
                                // A successful upload gives a storage reference, and a second
                                // request fetches its public download URL, which is inserted into
                                // the editor at width 320.
                                task.result.storage.downloadUrl.addOnSuccessListener {
                                    Log.i(TAG, "获取到上传图片的URL:$it")
                                    mEditor!!.insertImage(it.toString(), "dachshund", 320)
                                    // The progress dialog opened when the image was picked is
                                    // closed here, after the image URL has been inserted, or
                                    // when the upload or the compression fails.
                                    EventHelper.hideProgressDialog()
                                }
                            }
                        }

                        // A compression error closes the dialog without a toast, and no image is
                        // inserted.
                        override fun onError(error: String) {
                            Log.e(TAG, "onError error = $error")
                            EventHelper.hideProgressDialog()
                        }
                    }
                    ).start()
            } else {
                // 文件小于2M，不进行压缩
                // 将图片上传到firebase
                Log.i(TAG, "不压缩开始上传firebase : ${file.path}")
                // Same upload path, failure handling and insertion as the compressed branch, but
                // with the original JPEG.
                val ref = storageRef.child("/articleImages/${System.currentTimeMillis()}.jpg")
                val uploadTask = ref.putFile(Uri.fromFile(file))
                uploadTask.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Toast.makeText(context, "Upload picture failed", Toast.LENGTH_SHORT).show()
                        EventHelper.hideProgressDialog()
                        return@addOnCompleteListener
                    }
                    task.result.storage.downloadUrl.addOnSuccessListener {
                        Log.i(TAG, "获取到上传图片的URL:$it")
                        mEditor!!.insertImage(it.toString(), "dachshund", 320)
                        EventHelper.hideProgressDialog()
                    }
                }
            }
        }
    }
}
