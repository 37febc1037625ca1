/*
 * Lets a signed-in user compose a short post of text and picked pictures and publish it. onCreate
 * wires the views: a three-column picture grid backed by ImageSelectAdapter, whose placeholder
 * cell opens the system picker and whose picks come back through getImageContent, while a
 * TextWatcher mirrors the editor into content. submit runs on a worker thread. It checks login,
 * shows a progress screen and turns each picked picture into a JPEG file, compressed unless the
 * original-image switch is on. It then waits for all of them, uploads the files to Firebase
 * Storage and adds an MBlog document holding their paths to the microBlog collection. The adapter
 * keeps the very list the activity creates, so picks and deletions made in the grid are what
 * submit reads.
 */
package quasanix.deviceinfo.views.community.activities.blog

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.Tasks
import com.google.common.collect.Lists
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiPopup
import com.vanniktech.emoji.EmojiTheming
import com.zs.easy.imgcompress.EasyImgCompress
import com.zs.easy.imgcompress.listener.OnCompressSinglePicListener
import com.zs.easy.imgcompress.util.GBMBKBUtil

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.helpers.EventHelper
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.account.AccountUtils
import quasanix.deviceinfo.views.community.models.MBlog
import quasanix.deviceinfo.views.components.ProgressDialog

class WriteMblogActivity : BaseActivity() {
    lateinit var context: Context
    lateinit var contentEditText: EmojiEditText
    lateinit var toolView: RelativeLayout
    lateinit var emojiButton: ImageView
    lateinit var topicButton: ImageView
    lateinit var blogPictureRecyclerView: RecyclerView
    private lateinit var originalImageSwitch: Switch
    lateinit var submitButton: Button
    lateinit var imageSelectAdapter: ImageSelectAdapter
    /**
     * Created in onCreate and handed to the adapter, which keeps and changes this same list;
     * submit reads it back through imageSelectAdapter.selectedPictures.
     */
    private lateinit var selectedPictures: ArrayList<SelectedPicture>
    var tag = "WriteMblogActivity"
    var emojiPopup: EmojiPopup? = null
    private var emojiTheme: EmojiTheming? = null
    /**
     * Kept equal to the editor's text by the TextWatcher, so the worker thread in submit can read
     * the post body without touching the view.
     */
    var content = ""
    /**
     * Set from originalImageSwitch; when true, submit uploads the full-quality re-encoded JPEG
     * instead of passing it through EasyImgCompress.
     */
    var isOriginalImageUpload = false

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * activity result API requires. A null uri means the user left the picker without choosing;
     * otherwise the pick is appended after the placeholder.
     */
    var getImageContent: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val selectedPicture = SelectedPicture()
            selectedPicture.uri = uri
            imageSelectAdapter.addPicture(selectedPicture)
        }
    }
    /**
     * Root storage reference and Firestore instance that submit uses for the picture uploads and
     * the post document.
     */
    val storageRef: StorageReference = Firebase.storage.reference
    val db: FirebaseFirestore = Firebase.firestore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_write_mblog)
        context = this
        contentEditText = findViewById(R.id.content)
        toolView = findViewById(R.id.tool_view)
        emojiButton = findViewById(R.id.emojiView)
        blogPictureRecyclerView = findViewById(R.id.blog_pictures)
        submitButton = findViewById(R.id.submit)
        topicButton = findViewById(R.id.topicView)
        originalImageSwitch = findViewById(R.id.original_image)
        originalImageSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            isOriginalImageUpload = isChecked
        }

        // The popup is built on the first click, anchored to the clicked view, and reused after
        // that; later clicks close it if it is showing and otherwise open it.
        emojiButton.setOnClickListener { view: View ->
            if (emojiTheme == null || emojiPopup == null) {
                emojiTheme = EmojiTheming(
                    primaryColor = Color.parseColor("#2196F3"),
                    secondaryColor = Color.parseColor("#D81B60"),
                )
                emojiPopup = EmojiPopup(
                    rootView = view,
                    editText = contentEditText,
                    theming = emojiTheme!!
                )

            }

            if (emojiPopup!!.isShowing) {
                emojiPopup!!.dismiss()
            } else {
                emojiPopup!!.toggle()
            }
        }

        // Starting the list with one placeholder keeps it at position 0, since addPicture only
        // appends and the placeholder cell hides its delete button.
        selectedPictures = ArrayList()
        // Placeholder item that opens the image picker
        val selectedPicture = SelectedPicture()
        selectedPicture.resId = R.drawable.add_blog_picture
        selectedPictures.add(selectedPicture)
        // The adapter receives the launcher so the placeholder cell can open the picker by itself.
        imageSelectAdapter = ImageSelectAdapter(context, selectedPictures, getImageContent)
        blogPictureRecyclerView.layoutManager = GridLayoutManager(context, 3)
        blogPictureRecyclerView.adapter = imageSelectAdapter

        // Only afterTextChanged does work; it copies the whole text into content after each edit.
        contentEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                content = s.toString()
            }

        })

        // Shows the dialog_topic layout in a scrollable dialog titled Topic; confirming only
        // writes a log line.
        topicButton.setOnClickListener {
            val view = layoutInflater.inflate(R.layout.dialog_topic, null)
            val dialog = MaterialDialog(this)
            dialog.customView(view = view, scrollable = true)
            dialog.positiveButton {
                Log.i(tag, "added topic")
            }
            dialog.show()
            dialog.title(text = "Topic")
        }

        submitButton.setOnClickListener {
            Log.i(tag, "content: $content")
            submit()
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Write micro-blog"
        setSupportActionBar(toolbar)
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
    }

    /**
     * The whole publish runs off the main thread because it blocks on bitmap decoding, file writes
     * and Tasks.await; every toast goes through runOnUiThread.
     */
    fun submit() {
        thread {
            // Compression may report from another thread, so the counter and list are safe to share.
            val fileCount = AtomicInteger()
            val filePathList: MutableList<File> = Collections.synchronizedList(ArrayList())
            // A user not signed in to the app gets a toast and nothing more; no progress screen
            // has been started yet, so there is none to hide.
            if (!AccountUtils.isUserLogin(context)) {
                Log.w(tag, "APP用户未登录")
                runOnUiThread {
                    Toast.makeText(context, "User dose not login", Toast.LENGTH_SHORT).show()
                }
                return@thread
            }
            // An app user without a Firebase session is signed in to Firebase with the stored
            // email and password before any upload.
            if (!AccountUtils.isFirebaseUserLogin()) {
                Log.w(tag, "APP用户已登录，但是firebase用户未登录，开始登陆firebase")
                AccountUtils.firebaseUserLogin(
                    AccountUtils.getEmail(context),
                    AccountUtils.getPassword(context)
                )
            }
            // The progress screen is a separate activity; each exit after this point closes it
            // through EventHelper.hideProgressDialog.
            runOnUiThread {
                startActivity(Intent(context, ProgressDialog::class.java))
            }

            // This is the same list object as selectedPictures, so the grid's current contents are
            // read directly.
            val pictures = imageSelectAdapter.selectedPictures
            // Only entries with a uri produce a file. The placeholder has none, which is why the
            // wait below expects pictures.size - 1 files. A picture that cannot be read ends the
            // submit with a toast.
            for (selectedPicture in pictures) {
                val bitmap: Bitmap
                if (selectedPicture.uri != null) {
                    // The bitmap is decoded from the content uri on this worker thread; if that
                    // fails, the thread returns before anything is uploaded.
                    bitmap = try {
                        MediaStore.Images.Media.getBitmap(context.contentResolver, selectedPicture.uri)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        runOnUiThread {
                            Toast.makeText(context, "Picture can not be read", Toast.LENGTH_SHORT).show()
                        }
                        EventHelper.hideProgressDialog()
                        return@thread
                    }
                    val currentTimeMillis = System.currentTimeMillis()
                    // The temp file is named by the current milliseconds and the picture's position
                    // in the post, inside the compression temp directory.
                    val file = File(
                        FileUtils.getImageCompressTempPath(context),
                        "${currentTimeMillis}_${pictures.indexOf(selectedPicture)}.jpg"
                    )
                    // The decoded bitmap is re-encoded as JPEG at quality 100, so both upload
                    // modes start from this file rather than the picked bytes.
                    val bufferedOutputStream = BufferedOutputStream(FileOutputStream(file))
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream)
                    bufferedOutputStream.flush()
                    bufferedOutputStream.close()
                    // Original mode counts the file at once; compressed mode passes 1024 as the
                    // library's maxSize and leaves the counting to the listener.
                    if (isOriginalImageUpload) {
                        Log.i(tag, "原图上传")
                        filePathList.add(file)
                        fileCount.incrementAndGet()
                    } else {
                        Log.i(tag, "压缩上传")
                        // Compression reports its result through the listener, so the picture is
                        // counted in onSuccess or onError rather than here.
                        EasyImgCompress.withSinglePic(
                            context,
                            file.absolutePath
                        ).maxSize(1024)
                            .setOnCompressSinglePicListener(object : OnCompressSinglePicListener {
                                override fun onStart() {
                                    Log.i(tag, "onStart")
                                }

                                override fun onSuccess(file: File) {
                                    Log.i(
                                        tag, "onSuccess" +
                                                " size = ${GBMBKBUtil.getSize(file.length())}" +
                                                " getAbsolutePath= ${file.absolutePath}"
                                    )
                                    filePathList.add(file)
                                    fileCount.incrementAndGet()
                                    Log.i(tag, "count: $fileCount,size:${pictures.size}")
                                }

                                // Counting here without adding a file lets the wait finish while
                                // leaving filePathList one short.
                                override fun onError(error: String) {
                                    Log.e(tag, "onError error = $error")
                                    fileCount.incrementAndGet()
                                }
                            }).start()
                    }

                }
            }

            // Wait until every picture except the placeholder has been handled; a picture whose
            // compression failed is counted but has no file, which ends the submit.
            while (fileCount.get() < pictures.size - 1) {
                continue
            }
            // For example, with the placeholder and three picks the size is 4: the wait ends at a
            // fileCount of 3, and if one compression failed filePathList holds 2, which is below
            // 3, so the post is not sent.
            if (filePathList.size < pictures.size - 1) {
                runOnUiThread {
                    Toast.makeText(context, "Picture compress failed", Toast.LENGTH_SHORT).show()
                }
                EventHelper.hideProgressDialog()
                return@thread
            }
            Log.i(tag, "图片已全部处理完成")

            // Collects the storage path of each uploaded file, in upload order.
            val imageUrls = Lists.newArrayList<String>()
            runOnUiThread {
                Toast.makeText(context, "Start upload pictures", Toast.LENGTH_SHORT).show()
            }

            // Files go up one at a time in filePathList order, which in compressed mode is the
            // order in which the compressions reported success and can differ from the grid order.
            for (filePath in filePathList) {
                try {
                    Log.i(tag, "path : ${filePath.path}")
                    // Each storage object is named by the current milliseconds and the file's
                    // position in the post under mBlogImages.
                    val uploadTask = storageRef
                        .child("/mBlogImages/${System.currentTimeMillis()}_${filePathList.indexOf(filePath)}.jpg")
                        .putFile(Uri.fromFile(filePath))
                    // Blocks for up to 180 seconds per file; a timeout or upload error shows the
                    // network toast and abandons the post.
                    val taskSnapshot =
                        Tasks.await(uploadTask, 180, TimeUnit.SECONDS)
                    val storageMetadata = taskSnapshot.metadata
                    // The value kept is the object's path inside the bucket, taken from the upload
                    // metadata, not a download URL.
                    imageUrls.add(storageMetadata?.path.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(context, "Submit timeout, please check network", Toast.LENGTH_SHORT)
                            .show()
                    }
                    EventHelper.hideProgressDialog()
                    return@thread
                }
            }

            // The counters start at zero, and the author fields come from AccountUtils for the
            // current user.
            val mBlog = MBlog()
            mBlog.to = ""
            mBlog.content = content
            mBlog.images = imageUrls
            mBlog.status = "0"
            mBlog.time = Timestamp(Date(System.currentTimeMillis()))
            mBlog.topic = ""
            mBlog.userId = AccountUtils.getUserId(context)
            mBlog.likes = 0L
            mBlog.shares = 0L
            mBlog.views = 0L
            mBlog.replies = 0L
            mBlog.username = AccountUtils.getUsername(context)
            mBlog.avatar = AccountUtils.getUserAvatarPath(context)
            // The summary keeps the first 200 characters plus an ellipsis: a 250-character post
            // gives a 203-character summary, a post of exactly 200 also gets the ellipsis, and 199
            // characters are stored unchanged.
            if (content.length >= 200) {
                mBlog.summary = content.substring(0, 200) + "..."
            } else {
                mBlog.summary = content
            }

            // add lets Firestore generate the document id, which is read back below to decide
            // success.
            val submitTask = db.collection("microBlog").add(mBlog)
            // Unlike the uploads, this write is awaited with no time limit. A failed write gives
            // no id.
            val blogDocument = try {
                Tasks.await(
                    submitTask,
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // A null document or an empty id counts as failure: the user sees a network error, the
            // progress screen closes and the activity stays open with its text and pictures.
            val blogId = blogDocument?.id
            if (!StringUtils.isEmpty(blogId)) {
                EventHelper.hideProgressDialog()
                runOnUiThread {
                    Toast.makeText(context, "submit success", Toast.LENGTH_SHORT).show()
                }
                // After finishing, the blog list is asked to refresh so the new post can appear.
                finish()
                EventHelper.refreshBlog()
            } else {
                runOnUiThread {
                    Toast.makeText(context, "network error", Toast.LENGTH_SHORT).show()
                }
                EventHelper.hideProgressDialog()
            }
        }
    }

    /**
     * One grid cell. The adapter chooses what to show in this order: a non-empty path, then uri,
     * then a non-zero resId; in this activity picks set uri and the placeholder sets resId.
     */
    class SelectedPicture {
        var uri: Uri? = null
        var resId = 0
        var path: String? = null
        var tempPath: String? = null
        var hasCreatedFile = false
    }

    /**
     * Grid adapter over the activity's picture list; it changes that list in place and redraws the
     * whole grid after each change.
     */
    class ImageSelectAdapter(
        context: Context,
        var selectedPictures: ArrayList<SelectedPicture>,
        getImageContent: ActivityResultLauncher<String>
    ) : RecyclerView.Adapter<ImageSelectAdapter.MyViewHolder>() {
        var context: Context? = context
        var getImageContent: ActivityResultLauncher<String>? = getImageContent

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.activity_blog_image_select_item, parent, false)
            return MyViewHolder(view)
        }

        /**
         * Picture cells get a visible delete button and no click action, while the resource cell
         * hides delete and opens the picker for any image type when clicked.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            if (!StringUtils.isEmpty(selectedPictures[position].path)) {
                Glide.with(context!!)
                    .asBitmap()
                    .load(selectedPictures[position].path)
                    .into(holder.icon)
                holder.delete.visibility = View.VISIBLE
                holder.icon.setOnClickListener(null)
            } else if (selectedPictures[position].uri != null) {
                Glide.with(context!!)
                    .asBitmap()
                    .load(selectedPictures[position].uri)
                    .into(holder.icon)
                holder.delete.visibility = View.VISIBLE
                holder.icon.setOnClickListener(null)
            } else if (selectedPictures[position].resId != 0) {
                Glide.with(context!!)
                    .asBitmap()
                    .load(selectedPictures[position].resId)
                    .into(holder.icon)
                holder.delete.visibility = View.GONE
                holder.icon.setOnClickListener {
                    getImageContent?.launch("image/*")
                }
            }

            // The listener captures the position from this bind; every list change calls
            // notifyDataSetChanged, so all cells are rebound and their captured positions
            // refreshed.
            holder.delete.setOnClickListener { v: View? ->
                deletePicture(position)
            }
        }

        override fun getItemCount(): Int {
            return selectedPictures.size
        }

        /**
         * Removing by index shifts later entries down by one; deleting position 1 of four moves
         * entries 2 and 3 to positions 1 and 2.
         */
        private fun deletePicture(position: Int) {
            selectedPictures.removeAt(position)
            notifyDataSetChanged()
        }

        /**
         * Appending keeps the placeholder first and new picks in the order they were chosen.
         */
        fun addPicture(selectedPicture: SelectedPicture) {
            selectedPictures.add(selectedPicture)
            notifyDataSetChanged()
        }

        /**
         * icon shows the picture or placeholder, and delete is the remove button that
         * onBindViewHolder shows or hides per entry.
         */
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var icon: ImageView = view.findViewById(R.id.icon)
            var delete: ImageView = view.findViewById(R.id.delete)
        }
    }
}
