/*
 * Shows one community article taken from GlobalVar.article, lists its replies, and lets a
 * signed-in user with a verified email post a reply to the article's author. onCreate binds the
 * views and listeners, fills the header through setupArticleDetailViews and starts getReplys.
 * getReplys loads the replies and their nested replies on a worker thread, then hands them to
 * MReplyAdapter on the UI thread. submitReply writes an MReply to the microBlogReply collection,
 * passes the new reply count on and calls updateArticleDetail, which reloads both the article and
 * the reply list. The activity is registered with EventBus from onCreate until onDestroy, so
 * reply-update events trigger the same reload.
 */
package quasanix.deviceinfo.views.community.activities.article

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.makeramen.roundedimageview.RoundedImageView
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiPopup
import com.vanniktech.emoji.EmojiTheming
import com.zzhoujay.richtext.RichText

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
import quasanix.deviceinfo.views.community.ArticleUtils
import quasanix.deviceinfo.views.community.GlobalVar
import quasanix.deviceinfo.views.community.adapters.MReplyAdapter
import quasanix.deviceinfo.views.community.models.Article
import quasanix.deviceinfo.views.community.models.MReply
import quasanix.deviceinfo.views.community.models.ReplyReply
import quasanix.deviceinfo.views.components.ProgressDialog

/**
 * The shown article is read from GlobalVar.article instead of from intent extras, so that value
 * has to be set before this activity starts.
 */
class ArticleDetailActivity : BaseActivity() {

    val TAG = "ArticleDetailActivity"
    lateinit var context: Context
    lateinit var replyLayout: ConstraintLayout
    lateinit var writeReplyLayout: ConstraintLayout
    lateinit var writeReply: LinearLayout
    lateinit var replyEdit: EmojiEditText
    /**
     * This is the storage root reference, and the article's avatar path is resolved as a child of
     * it for Glide.
     */
    private val storageRef: StorageReference = Firebase.storage.reference
    /**
     * The theme and popup stay null until the emoji button is first tapped; they are then built
     * once and reused.
     */
    private var emojiTheme: EmojiTheming? = null
    lateinit var closeTextView: TextView
    lateinit var emojiButton: ImageView
    var emojiPopup: EmojiPopup? = null
    lateinit var replyToTextView: TextView
    /**
     * Holds the current text of replyEdit, kept up to date by the TextWatcher below; submitReply
     * reads it from its worker thread.
     */
    var replyContent = ""
    /**
     * Set only when send is tapped, and used only in the log line there.
     */
    var replyBlogId = ""
    lateinit var sendButton: ImageView
    var mReplyAdapter: MReplyAdapter? = null
    lateinit var replyRecyclerView: RecyclerView

    /**
     * This Firestore instance is used both to insert replies and to reload the article.
     */
    val db = Firebase.firestore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_detail)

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

        emojiButton.setOnClickListener {
            // The popup is anchored on the tapped view (it) and types into replyEdit.
            if (emojiTheme == null || emojiPopup == null) {
                emojiTheme = EmojiTheming(
                    null, Color.parseColor("#2196F3"),
                    Color.parseColor("#D81B60")
                )
                emojiPopup = EmojiPopup(it, replyEdit, emojiTheme!!)
            }
            // A second tap on the button closes an open popup; otherwise toggle opens it.
            if (emojiPopup!!.isShowing) {
                emojiPopup!!.dismiss()
            } else {
                emojiPopup!!.toggle()
            }
        }


        writeReply.setOnClickListener {

            // There are three outcomes: a signed-in user with a verified email gets the editor, an
            // unverified user gets the verification dialog, and no user gets a toast.
            if (Firebase.auth.currentUser != null) {
                if (Firebase.auth.currentUser!!.isEmailVerified) {
                    // The label always names the article's author, matching reply.to in
                    // submitReply, so replies here are never addressed to another reply.
                    replyToTextView.text = "Reply : " + GlobalVar.article?.username
                    enableWriteReplyLayout()
                } else {

                    val dialog = MaterialDialog(context)
                    dialog.title(text = "Tips")
                    dialog.message(text = "You need to verify your email before you can post microblog. After sending a verification message, if you don't receive it, please check for spam.Please log in again after verification.")
                    // The positive button only sends the verification email, with one toast for
                    // success and one for failure; the editor is not opened.
                    dialog.positiveButton(text = "Verify email", click = {
                        val task =
                            Firebase.auth.currentUser!!.sendEmailVerification().addOnSuccessListener {
                                Toast.makeText(context, "Email sent", Toast.LENGTH_LONG)
                                    .show()
                            }
                        task.addOnFailureListener {
                            Toast.makeText(
                                context,
                                "Email sent failure,please check your network",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    })
                    dialog.negativeButton(text = "Cancel")
                    dialog.show()
                }

            } else {
                Toast.makeText(
                    context,
                    "firebase user is not login,please try to login again",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        closeTextView.setOnClickListener {
            //close write reply layout
            disableWriteReplyLayout()
        }

        sendButton.setOnClickListener {
            // The document id is captured when the button is tapped, from the article shown at
            // that moment.
            replyBlogId = GlobalVar.article!!.documentId
            Log.i(
                TAG,
                "发布回复，内容:" + replyContent + ", 博客id : " + replyBlogId + "，发布者:" + AccountUtils.getUsername(
                    context
                )
            )
            submitReply()
        }

        replyEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                replyContent = s.toString()
            }
        })

        // RichText needs its cache directory before setupArticleDetailViews renders the content
        // with RichText.from.
        RichText.initCacheDir(context)
        // The screen starts with the reply bar showing and the editor hidden.
        disableWriteReplyLayout()
        // If a field read with !! is null, for example the article time, it throws here; the catch
        // turns that into a toast instead of a crash.
        try {
            setupArticleDetailViews()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "some error happen", Toast.LENGTH_SHORT).show()
        }

        // Starts loading replies in the background; the list stays empty until the worker thread
        // posts the adapter.
        getReplys()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Articles"
        toolbar.setNavigationOnClickListener(View.OnClickListener {
            Log.i(TAG, "返回")
            finish()
        })

        setSupportActionBar(toolbar)

        if (getSupportActionBar() != null) {
            getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar()?.setHomeButtonEnabled(true)
        }

        // Registration happens last, and onDestroy undoes it, so onMessageEvent only receives
        // events while the activity exists.
        EventBus.getDefault().register(this)
    }

    /**
     * show write reply layout
     */
    private fun enableWriteReplyLayout() {
        // The editor and the reply bar swap places; the soft keyboard is then requested for
        // replyEdit with no flags.
        writeReplyLayout.visibility = View.VISIBLE
        replyLayout.visibility = View.GONE

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(replyEdit, 0)
    }

    /**
     * close write reply layout
     */
    private fun disableWriteReplyLayout() {
        writeReplyLayout.visibility = View.GONE
        replyLayout.visibility = View.VISIBLE
    }

    /**
     * get replys of this blog
     * then show in mReplyAdapter
     */
    private fun getReplys() {
        // Both ArticleUtils calls return their lists directly, so they run on a worker thread. The
        // load costs one call for the article plus one per reply: 3 replies mean 4 calls.
        val thread = Thread {
            val replies = ArticleUtils.getArticleReplies(GlobalVar.article!!.documentId)
            // Entries are added in the same order as replies, so index i in both lists belongs to
            // the same reply.
            val replyRepliesList = ArrayList<ArrayList<ReplyReply>>()
            for (reply in replies) {
                replyRepliesList.add(ArticleUtils.getAllReplyReplies(reply.documentId))
            }

            // Each load builds a new adapter and layout manager. The RecyclerView is only touched
            // on the UI thread.
            runOnUiThread {
                mReplyAdapter = MReplyAdapter(
                    context,
                    replies,
                    replyRepliesList
                )
                replyRecyclerView.layoutManager = LinearLayoutManager(context)
                replyRecyclerView.adapter = mReplyAdapter
            }
        }
        thread.start()
    }

    private fun submitReply() {
        val thread = Thread() {

            // The login check comes before the progress screen opens, so a user who is not logged
            // in sees only a toast.
            if (!AccountUtils.isUserLogin(context)) {
                runOnUiThread {
                    Toast.makeText(context, "user dose not login", Toast.LENGTH_SHORT).show()
                }
                return@Thread
            }

            runOnUiThread {
                // ProgressDialog is an activity started by Intent; it is closed through
                // EventHelper.hideProgressDialog, on both failure and success.
                startActivity(Intent(context, ProgressDialog::class.java))
            }

            // A new reply starts with status "0", zero counters, no images or topic, and the
            // device clock as its time. Author name, id and avatar path come from AccountUtils.
            var reply = MReply()
            reply.to = GlobalVar.article!!.username
            reply.content = replyContent
            reply.images = ArrayList()
            reply.status = "0"
            reply.time = Timestamp(Date())
            reply.topic = ""
            reply.userId = AccountUtils.getUserId(context)
            reply.likes = 0
            reply.shares = 0
            reply.views = 0
            reply.reply = 0
            reply.from = AccountUtils.getUsername(context)
            reply.avatar = AccountUtils.getUserAvatarPath(context)
            reply.blogId = GlobalVar.article!!.documentId

            // Tasks.await blocks until Firestore confirms the add, which is why submitReply runs
            // on its own thread; Tasks.await throws if called on the main thread, and when the
            // add fails.
            val documentReference = try {
                Tasks.await(db.collection("microBlogReply").add(reply))
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(context, "network error", Toast.LENGTH_SHORT).show()
                }
                EventHelper.hideProgressDialog()
                return@Thread
            }
            // Firestore delivers snapshot callbacks on the main thread by default, so the toasts
            // and view changes below run there without runOnUiThread. The listener is added on the
            // main thread too, so it is known before its first callback, which removes it: later
            // changes of the reply do not count it again.
            runOnUiThread {
                // Stays null until addSnapshotListener returns; the existing comment above
                // explains why it is set by then.
                var registration: ListenerRegistration? = null
                registration = documentReference.addSnapshotListener { snapshot, e ->
                    registration?.remove()
                    // The error and success branches are checked separately; both close the
                    // progress screen.
                    if (e != null) {
                        Toast.makeText(context, "network error", Toast.LENGTH_SHORT).show()
                        EventHelper.hideProgressDialog()
                    }

                    if (snapshot != null && snapshot.exists()) {
                        EventHelper.hideProgressDialog()

                        Toast.makeText(context, "reply success", Toast.LENGTH_SHORT).show()

                        // After the editor closes, the new count is the cached
                        // GlobalVar.article.replies plus one, so a cached 4 is sent as 5 without
                        // reading the stored value again. updateArticleDetail then reloads the
                        // article and its replies.
                        disableWriteReplyLayout()

                        //更改article的回复数
                        ArticleUtils.addArticleReply(
                            GlobalVar.article!!.documentId,
                            GlobalVar.article!!.replies + 1
                        )
                        //update article detail
                        updateArticleDetail()
                    }
                }
            }

        }
        // Returns at once; the result only shows through toasts, the progress screen and the
        // reload.
        thread.start()
    }

    private fun setupArticleDetailViews() {
        // With no article, every view keeps its layout default.
        if (GlobalVar.article != null) {
            //set mUser's avatar,open mUser detail page after click
            if (!StringUtils.isEmpty(GlobalVar.article!!.avatar)) {
                val imageView = findViewById<RoundedImageView>(R.id.avatar)
                GlideApp
                    .with(this)
                    .load(storageRef.child(GlobalVar.article!!.avatar))
                    .into(imageView)
                imageView.setOnClickListener(View.OnClickListener {
                    val intent = Intent(context, UserDetailActivity::class.java)
                    intent.putExtra("username", GlobalVar.article!!.username)
                    startActivity(intent)
                })
            }

            //set mUser's username,open mUser detail page after click
            val userNameTextView = findViewById<TextView>(R.id.username)
            userNameTextView.text = GlobalVar.article!!.username
            userNameTextView.setOnClickListener(View.OnClickListener {
                val intent = Intent(context, UserDetailActivity::class.java)
                intent.putExtra("username", GlobalVar.article!!.username)
                startActivity(intent)
            })

            val titleTextView = findViewById<TextView>(R.id.title)
            titleTextView.text = GlobalVar.article!!.title

            val timeTextView = findViewById<TextView>(R.id.time)
            // time!! throws on a missing time, and each caller catches that.
            timeTextView.text =
                TimesUtils.long2TimeStr(GlobalVar.article!!.time!!.toDate().time)

            val content = findViewById<TextView>(R.id.content)
            // The content is rendered as rich text, not set as plain text.
            RichText.from(GlobalVar.article!!.content).into(content)

            val likeTextView = findViewById<TextView>(R.id.like)
            likeTextView.text = "Like " + GlobalVar.article!!.likes
            val replyTextView = findViewById<TextView>(R.id.reply)
            replyTextView.text = "Reply " + GlobalVar.article!!.replies
        }
    }

    /**
     * get() is asynchronous, so getReplys below starts right away instead of after the article
     * arrives, and the two reloads run side by side.
     */
    private fun updateArticleDetail() {
        db.collection("articles")
            .document(GlobalVar.article!!.documentId)
            .get()
            .addOnSuccessListener {
                // toObject gives null for a missing document; GlobalVar.article then becomes null
                // and setupArticleDetailViews leaves the views as they were.
                val article = it.toObject(Article::class.java)
                GlobalVar.article = article
                try {
                    setupArticleDetailViews()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(context, "some error happen", Toast.LENGTH_SHORT).show()
                }
            }

        getReplys()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // Only the home item finishes the activity; every item still passes to super.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Events arrive on the main thread, so updateArticleDetail may touch views directly. Actions
     * other than UPDATED_BLOG_REPLY are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BlogDetailActivityEvent) {
        if (event.action == Actions.UPDATED_BLOG_REPLY) {
            Log.i(TAG, "blog activity 收到评论更新事件，有人新增加了评论")
            updateArticleDetail()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the register call at the end of onCreate.
        EventBus.getDefault().unregister(this)
    }
}
