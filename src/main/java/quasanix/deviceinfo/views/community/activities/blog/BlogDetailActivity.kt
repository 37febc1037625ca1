/*
 * Shows one microblog post taken from GlobalVar.mBlog, with its images and replies, and lets a
 * logged-in user reply to it or follow its author. onCreate binds the views and listeners, fills
 * the post views, loads the replies on a worker thread, sets up the toolbar and finally registers
 * with EventBus; onDestroy undoes that registration. Sending a reply writes a Firestore document
 * from a worker thread, then on the main thread raises the post's reply count and calls
 * updateBlogDetail, which reloads the post and its replies. An UPDATED_BLOG_REPLY event triggers
 * the same reload. Nearly every path dereferences GlobalVar.mBlog with !!, so it must be set
 * before this activity starts.
 */
package quasanix.deviceinfo.views.community.activities.blog

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.tasks.Tasks
import com.google.common.collect.Lists
import com.google.firebase.Timestamp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.makeramen.roundedimageview.RoundedImageView
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiPopup
import com.vanniktech.emoji.EmojiTextView
import com.vanniktech.emoji.EmojiTheming

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import quasanix.deviceinfo.R
import quasanix.deviceinfo.events.Actions
import quasanix.deviceinfo.events.BlogDetailActivityEvent
import quasanix.deviceinfo.helpers.EventHelper
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.utils.TimesUtils
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.account.AccountUtils
import quasanix.deviceinfo.views.account.GlideApp
import quasanix.deviceinfo.views.account.UserDetailActivity
import quasanix.deviceinfo.views.community.GlobalVar
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.adapters.MReplyAdapter
import quasanix.deviceinfo.views.community.models.Follower
import quasanix.deviceinfo.views.community.models.MBlog
import quasanix.deviceinfo.views.community.models.MReply
import quasanix.deviceinfo.views.community.models.ReplyReply
import quasanix.deviceinfo.views.components.ProgressDialog

class BlogDetailActivity : BaseActivity() {
    val TAG = "BlogDetailActivity"

    /**
     * Root Cloud Storage reference; the post's avatar path is resolved as a child of it.
     */
    private val storageRef = Firebase.storage.reference

    /**
     * Set to this in onCreate; listeners and worker threads use it for toasts, intents and
     * AccountUtils calls.
     */
    lateinit var context: Context

    /**
     * Replaced by a new adapter each time getReplys finishes.
     */
    var mReplyAdapter: MReplyAdapter? = null

    /**
     * replyLayout and writeReplyLayout are toggled together so that only one of them is visible at
     * a time.
     */
    lateinit var replyLayout: ConstraintLayout
    lateinit var writeReplyLayout: ConstraintLayout

    lateinit var writeReply: LinearLayout
    lateinit var replyEdit: EmojiEditText
    lateinit var closeTextView: TextView
    lateinit var emojiButton: ImageView
    /**
     * The popup and its theme are built lazily on the first tap of the emoji button.
     */
    var emojiPopup: EmojiPopup? = null
    private var emojiTheme: EmojiTheming? = null
    lateinit var replyToTextView: TextView
    lateinit var sendButton: ImageView
    lateinit var replyRecyclerView: RecyclerView
    lateinit var followTextView: TextView

    /**
     * Kept in step with replyEdit by the TextWatcher in onCreate; submitReply sends whatever this
     * holds at that moment.
     */
    var replyContent: String = ""
    /**
     * Set to the current post's id when send is tapped and read by the log line there.
     */
    var replyBlogId = ""

    val db = Firebase.firestore

    /**
     * The MBlogUtils calls return their lists directly, so they run on a plain Thread and only the
     * adapter swap goes back to the main thread. subReplyList is built in the same order as
     * replies, so entry i holds the sub-replies of reply i; with 3 replies the adapter gets 3
     * inner lists.
     */
    private fun getReplys(){
        Thread{
            val replies = MBlogUtils.getAllBlogReplies(GlobalVar.mBlog!!.documentId)
            val subReplyList = ArrayList<ArrayList<ReplyReply>>()
            replies.forEach {
                subReplyList.add(MBlogUtils.getAllReplyReplies(it.documentId))
            }

            // Views may only be touched on the main thread, hence the hop back before setting the
            // adapter.
            runOnUiThread {
                mReplyAdapter = MReplyAdapter(context,replies,subReplyList)
                replyRecyclerView.layoutManager = LinearLayoutManager(context)
                replyRecyclerView.adapter = mReplyAdapter
            }
        }.start()
    }

    /**
     * Runs entirely on a worker thread: a login check, then the progress screen, then a blocking
     * Firestore write, and finally a snapshot listener that completes the reply on the main
     * thread.
     */
    private fun submitReply(){
        Thread {
            // Returning here needs no dialog cleanup, because the progress screen is only started
            // after this check.
            if(!AccountUtils.isUserLogin(context)){
                runOnUiThread {
                    Toast.makeText(context,"user dose not login",Toast.LENGTH_SHORT).show()
                }
                return@Thread
            }

            runOnUiThread {
                startActivity(Intent(context,ProgressDialog::class.java))
            }

            // The new reply is addressed to the post's author, carries the post's id in blogId,
            // and starts with every counter at zero and status "0".
            val mReply = MReply()
            mReply.to = GlobalVar.mBlog!!.username
            mReply.content = replyContent
            mReply.images = Lists.newArrayList()
            mReply.status = "0"
            mReply.time = Timestamp(Date(System.currentTimeMillis()))          //发布时间
            mReply.topic = ""
            mReply.userId = AccountUtils.getUserId(context)

            mReply.likes = 0
            mReply.shares = 0
            mReply.views = 0
            mReply.reply = 0
            mReply.from = AccountUtils.getUsername(context)
            mReply.avatar = AccountUtils.getUserAvatarPath(context)
            mReply.blogId = GlobalVar.mBlog!!.documentId

            // Tasks.await blocks until the document is written, so this must stay on the worker
            // thread; the Tasks API throws if awaited on the main thread, and when the write fails.
            // The snapshot listener's callbacks run on the main thread, which is why they can show
            // toasts and touch views directly. The listener is added there too, so it is known
            // before its first callback, which removes it: later changes of the reply do not count
            // it again.
            val replyDocument = try {
                Tasks.await( db.collection("microBlogReply").add(mReply))
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(context, "network error", Toast.LENGTH_SHORT).show()
                }
                // The progress screen opened above is closed on this failure path too, since no
                // listener will be attached to close it.
                EventHelper.hideProgressDialog()
                return@Thread
            }
            runOnUiThread {
                var registration: ListenerRegistration? = null
                registration = replyDocument.addSnapshotListener { value, error ->
                    registration?.remove()
                    if (error != null) {
                        Toast.makeText(context, "network error", Toast.LENGTH_SHORT).show()
                        EventHelper.hideProgressDialog()
                    }
                    // On success the dialog is closed, the editor collapses, and the reply count
                    // is written as the cached count plus one; for example, a cached count of 4
                    // writes 5. updateBlogDetail then reloads the post, so the next reply starts
                    // from the fresh count.
                    if (value != null && value.exists()) {
                        EventHelper.hideProgressDialog()
                        Toast.makeText(context, "reply success", Toast.LENGTH_SHORT).show()
                        disableWriteReplyLayout()
                        MBlogUtils.addMBlogReply(GlobalVar.mBlog!!.documentId, GlobalVar.mBlog!!.replies + 1)   // 增加博客评论数量
                        updateBlogDetail()
                    }
                }
            }

        }.start()
    }

    /**
     * Shows the editor in place of the reply bar and asks the input method to open the keyboard
     * for replyEdit.
     */
    private fun enableWriteReplyLayout(){
        writeReplyLayout.visibility = View.VISIBLE
        replyLayout.visibility = View.GONE
        val im = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        im.showSoftInput(replyEdit, 0);

    }

    /**
     * Inverse of enableWriteReplyLayout; used at startup, by the close button and after a
     * successful reply.
     */
    private fun disableWriteReplyLayout(){
        writeReplyLayout.visibility = View.GONE
        replyLayout.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blog_detail)

        context = this
        replyLayout = findViewById(R.id.reply_layout)
        writeReplyLayout = findViewById(R.id.write_reply_layout)
        writeReply = findViewById(R.id.write_reply)
        replyEdit = findViewById(R.id.reply_edit)
        closeTextView = findViewById(R.id.close)
        emojiButton = findViewById(R.id.emojiView)
        replyToTextView = findViewById(R.id.reply_to)
        sendButton = findViewById(R.id.send)
        replyRecyclerView = findViewById(R.id.reply_recycle)
        followTextView = findViewById(R.id.follow)

        // The first tap builds the theme and a popup bound to the tapped view and replyEdit; later
        // taps reuse them and dismiss the popup if it is showing, otherwise toggle it open.
        emojiButton.setOnClickListener {
            if (emojiTheme == null || emojiPopup == null) {
                emojiTheme = EmojiTheming(null, Color.parseColor("#2196F3"),
                        Color.parseColor("#D81B60"), null, null, null)
                emojiPopup = EmojiPopup(it, replyEdit, emojiTheme!!)
            }
            if (emojiPopup!!.isShowing) {
                emojiPopup!!.dismiss()
            } else {
                emojiPopup!!.toggle()
            }
        }

        // The editor opens only for a signed-in Firebase user with a verified email. An unverified
        // user gets a dialog that can send the verification mail instead, and with no user only a
        // toast appears. This gate uses Firebase.auth, while submitReply checks
        // AccountUtils.isUserLogin.
        writeReply.setOnClickListener {
            if(Firebase.auth.currentUser != null){
                if(Firebase.auth.currentUser!!.isEmailVerified){
                    replyToTextView.text = "Reply : " + GlobalVar.mBlog?.username
                    enableWriteReplyLayout()
                }else{
                    val dialog = MaterialDialog(context,MaterialDialog.DEFAULT_BEHAVIOR)
                    dialog.title(text = "Tips")
                    dialog.message(text = "You need to verify your email before you can post microblog." +
                            " After sending a verification message, if you don't receive it, please check for spam." +
                            "Please log in again after verification.")
                    dialog.positiveButton(text = "Verify email") {
                        //发送验证邮件
                        val task = Firebase.auth.currentUser!!.sendEmailVerification()
                        task.addOnSuccessListener {
                            Toast.makeText(context,"Email sent",Toast.LENGTH_LONG).show()
                        }.addOnFailureListener {
                            Toast.makeText(context,"Email sent failure,please check your network",Toast.LENGTH_LONG).show()
                        }
                    }
                    dialog.negativeButton(text = "Cancel")
                    dialog.show()
                }
            } else {
                Toast.makeText(context,"firebase user is not login,please try to login again",Toast.LENGTH_SHORT).show()
            }
        }

        closeTextView.setOnClickListener {
            disableWriteReplyLayout()
        }

        // Records the post id, logs the send, then hands off to submitReply, which does its own
        // login check.
        sendButton.setOnClickListener {
            replyBlogId = GlobalVar.mBlog!!.documentId
            Log.i(TAG,"发布回复，内容:$replyContent, 博客id : $replyBlogId，发布者:${AccountUtils.getUsername(context)}")
            submitReply()
        }

        replyEdit.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // afterTextChanged fires on every edit, so replyContent always matches the field's
            // full current text.
            override fun afterTextChanged(s: Editable?) {
                replyContent = s.toString()
            }
        })

        // The login check runs on the main thread before any work starts; building the Follower
        // record and calling addFollower happen on a worker thread, and its boolean result selects
        // the toast.
        followTextView.setOnClickListener {
            Log.i(TAG,"关注用户 : " + GlobalVar.mBlog!!.username)
            if(!AccountUtils.isUserLogin(context)){
                Log.i(TAG,"用户未登录")
                Toast.makeText(context,"user is not login",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            Thread{
                val follower = Follower()
                follower.followName = GlobalVar.mBlog!!.username
                follower.followAvatar = GlobalVar.mBlog!!.avatar
                follower.followerName = AccountUtils.getUsername(context)
                follower.followerAvatar = AccountUtils.getUserAvatarPath(context)
                follower.time = Timestamp(Date(System.currentTimeMillis()))

                if(MBlogUtils.addFollower(follower)){
                    runOnUiThread {
                        Toast.makeText(context,"Follow success",Toast.LENGTH_SHORT).show()
                        followTextView.text = "followed"
                    }
                }else{
                    //失败代表已经关注这个用户了，或网络错误
                    runOnUiThread {
                        Toast.makeText(context,"Follow failure,user have followed,or network error",Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }

        // Compares usernames, so the follow button is hidden on the user's own posts.
        if(GlobalVar.mBlog!!.username == AccountUtils.getUsername(context)){
            followTextView.visibility = View.GONE
        }else{
            followTextView.visibility = View.VISIBLE
        }

        // Every entry is checked, and any match marks the author as already followed; the button
        // itself stays clickable.
        GlobalVar.followList.forEach {
            if(GlobalVar.mBlog!!.username == it.followName){
                followTextView.text = "followed"
            }
        }

        // Starts with the editor collapsed. setupBlogDetailViews is wrapped so that a bad post,
        // for example one with a null time, shows a toast instead of crashing the screen.
        disableWriteReplyLayout()
        try{
            setupBlogDetailViews()
        }catch (e: Exception){
            e.printStackTrace()
            Toast.makeText(context,"some error happen",Toast.LENGTH_SHORT).show()
        }

        getReplys()

        // Both the toolbar navigation and the home item handled in onOptionsItemSelected close the
        // activity.
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Trends"
        toolbar.setNavigationOnClickListener {
            Log.i(TAG,"返回")
            finish()
        }
        setSupportActionBar(toolbar)

        //设置返回键可用
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        //注册EventBus事件
        EventBus.getDefault().register(this)
    }

    /**
     * A null GlobalVar.mBlog leaves the views as they are. The avatar loads only when its path is
     * not empty, and both the avatar and the username open UserDetailActivity with a "username"
     * extra. Each call also writes the cached view count plus one, so the calls made from
     * updateBlogDetail count views as well; a post opened at 10 views writes 11.
     */
    private fun setupBlogDetailViews(){
        if(GlobalVar.mBlog == null){
            //无数据传递了，不显示
        }else {
            if (!StringUtils.isEmpty(GlobalVar.mBlog!!.avatar)) {
                val view: RoundedImageView = findViewById(R.id.avatar)
                GlideApp.with(this)
                        .load(storageRef.child(GlobalVar.mBlog!!.avatar))
                        .into(view)
                view.setOnClickListener {
                    val intent: Intent = Intent(context,UserDetailActivity::class.java)
                    intent.putExtra("username",GlobalVar.mBlog!!.username)
                    startActivity(intent)
                }
            }

            val usernameTextView: TextView = findViewById(R.id.username)
            usernameTextView.text = GlobalVar.mBlog!!.username
            usernameTextView.setOnClickListener {
                val intent: Intent = Intent(context,UserDetailActivity::class.java)
                intent.putExtra("username",GlobalVar.mBlog!!.username)
                startActivity(intent)
            }

            val timeTextView: TextView = findViewById(R.id.time)
            // time!! throws when the post has no timestamp; both callers catch this.
            timeTextView.text = TimesUtils.long2TimeStr(GlobalVar.mBlog!!.time!!.toDate().time)

            val contentTextView: EmojiTextView = findViewById(R.id.content)
            contentTextView.text = GlobalVar.mBlog!!.content

            val likeTextView: TextView = findViewById(R.id.like)
            likeTextView.text = "Like ${GlobalVar.mBlog!!.likes}"

            val replyTextView: TextView = findViewById(R.id.reply)
            replyTextView.text = "Reply ${GlobalVar.mBlog!!.replies}"

            MBlogUtils.addMBlogViews(GlobalVar.mBlog!!.documentId,GlobalVar.mBlog!!.views + 1)      // 增加博客的阅读量

            val imagesRecyclerView: RecyclerView = findViewById(R.id.images)
            // Images are laid out three per row.
            imagesRecyclerView.layoutManager = GridLayoutManager(context,3)
            imagesRecyclerView.adapter = ImageAdapter(context,GlobalVar.mBlog!!.images)
        }
    }

    /**
     * The get is asynchronous; its success listener replaces GlobalVar.mBlog and redraws the post
     * views. toObject gives null for a missing document, and setupBlogDetailViews then changes
     * nothing. getReplys starts right away without waiting for the get.
     */
    private fun updateBlogDetail(){
        db.collection("microBlog").document(GlobalVar.mBlog!!.documentId)
                .get()
                .addOnSuccessListener { document ->
                    GlobalVar.mBlog = document.toObject(MBlog::class.java)
                    try{
                        setupBlogDetailViews()
                    }catch (e: Exception){
                        e.printStackTrace()
                        Toast.makeText(context,"some error happen",Toast.LENGTH_SHORT).show()
                    }
                }
        getReplys()
    }
    /**
     * Home closes the activity, and the item is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * MAIN delivery runs this on the UI thread, and only UPDATED_BLOG_REPLY causes a reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BlogDetailActivityEvent) {
        if(event.action == Actions.UPDATED_BLOG_REPLY){
            //收到评论更新通知
            Log.i(TAG,"blog activity 收到评论更新事件，有人新增加了评论")
            updateBlogDetail()
        }
    }

    /**
     * Loads each path as a Cloud Storage image into a grid cell. A tap stores the path in
     * GlobalVar.showBlogPicturePath before starting BlogImageDetailActivity, so the path reaches
     * that screen through the global and not through the intent.
     */
    class ImageAdapter(context: Context,var imagePaths: List<String>?): RecyclerView.Adapter<ImageAdapter.MyViewHolder>(){
        val TAG = "ImageAdapter"
        private val storageRef = Firebase.storage.reference
        var context: Context? = context

        inner class MyViewHolder(view: View): RecyclerView.ViewHolder(view) {
            var image: ImageView = view.findViewById(R.id.image)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.activity_blog_detail_image_item,parent,false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            GlideApp.with(context!!)
                    .load(storageRef.child(imagePaths!![position])) // uri指向Cloud Storage
                    .into(holder.image)
            holder.image.setOnClickListener {
                GlobalVar.showBlogPicturePath = imagePaths!![position]
                context!!.startActivity(Intent(context,BlogImageDetailActivity::class.java))
            }
        }

        override fun getItemCount(): Int {
            // A null imagePaths throws here, so a post's image list must not be null once this
            // adapter is attached.
            return imagePaths?.size!!
        }

    }

    /**
     * Pairs with the register call at the end of onCreate, so that the bus stops holding and
     * delivering events to this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
