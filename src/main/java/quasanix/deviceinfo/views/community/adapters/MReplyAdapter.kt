/*
 * Binds each reply of a blog post into a list row and lets the user like it or reply to it. Rows
 * read mReplys and replyReplys at the same index: the first fills the avatar, time, text, author
 * and counts, and the second fills a nested list with its own ReplyReplyAdapter. A like checks the
 * shared liked-ID list in GlobalVar, asks MBlogUtils to count it, then updates the row on screen.
 * Tapping the reply icon or the text opens a dialog, but only for a signed-in, verified user. On
 * submit, a background thread writes a ReplyReply document to Firestore, then hides the progress
 * screen and bumps the post and reply counters.
 */
package quasanix.deviceinfo.views.community.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.gms.tasks.Tasks
import com.google.common.collect.Lists
import com.google.firebase.Timestamp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.luck.picture.lib.thread.PictureThreadUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiPopup
import com.vanniktech.emoji.EmojiTextView
import com.vanniktech.emoji.EmojiTheming

import java.util.Date

import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.EventHelper
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.utils.TimesUtils
import quasanix.deviceinfo.views.account.AccountUtils
import quasanix.deviceinfo.views.account.GlideApp
import quasanix.deviceinfo.views.community.GlobalVar
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.models.MReply
import quasanix.deviceinfo.views.community.models.ReplyReply
import quasanix.deviceinfo.views.components.ProgressDialog

/**
 * replyReplys must hold one inner list for each entry of mReplys, at the same index, because
 * binding reads replyReplys[position]; a shorter outer list throws IndexOutOfBoundsException.
 */
class MReplyAdapter(
    context: Context,
    mReplys: ArrayList<MReply>,
    replyReplys: ArrayList<ArrayList<ReplyReply>>
) :
    RecyclerView.Adapter<MReplyAdapter.MyViewHolder>() {
    val TAG = "MReplyAdapter"
    /**
     * Nullable, but binding and the reply dialog dereference it with !!, so it must be set while
     * rows are bound or a dialog is shown.
     */
    var context: Context?
    var mReplys: ArrayList<MReply>
    private val db = Firebase.firestore
    /**
     * Root of Firebase Storage; each reply's avatar string is used as a child path under it.
     */
    private val storageRef = Firebase.storage.reference
    var replyReplys: ArrayList<ArrayList<ReplyReply>>

    init {
        this.context = context
        this.mReplys = mReplys
        this.replyReplys = replyReplys
    }
    /**
     * Looks up each row view once when the holder is created, so rebinding a recycled row only
     * sets values.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var content: EmojiTextView
        var avatar: RoundedImageView
        var username: TextView
        var reply: TextView
        var like: TextView
        var likeButton: ImageView
        var replyButton: ImageView
        var replyReplyRecyclerView: RecyclerView
        var time: TextView

        init {
            content = view.findViewById(R.id.content)
            avatar = view.findViewById(R.id.avatar)
            username = view.findViewById(R.id.username)
            reply = view.findViewById(R.id.reply)
            like = view.findViewById(R.id.like)
            likeButton = view.findViewById(R.id.like_button)
            replyButton = view.findViewById(R.id.reply_reply)
            replyReplyRecyclerView = view.findViewById(R.id.reply_reply_recycle)
            time = view.findViewById(R.id.time)
        }
    }

    /**
     * Inflates with the parent but without attaching, so the parent's layout params apply and
     * RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.activity_blog_detail_reply_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // An empty avatar path clears any Glide load on the recycled image view, so a previous
        // row's picture is not left showing.
        if (!StringUtils.isEmpty(mReplys[position].avatar)) {
            GlideApp.with(context!!).load(storageRef.child(mReplys[position].avatar))
                .placeholder(R.drawable.menu_user)
                .into(holder.avatar)
        } else {
            GlideApp.with(context!!).clear(holder.avatar)
        }
        // time must be non-null or the !! throws; the Firestore Timestamp is turned into epoch
        // milliseconds before formatting.
        holder.time.text = TimesUtils.long2TimeStr(mReplys[position].time!!.toDate().time)
        holder.content.text = mReplys[position].content
        holder.username.text = mReplys[position].from
        holder.reply.text = mReplys[position].reply.toString()
        holder.like.text = mReplys[position].likes.toString()
        // A linear scan of every liked ID; a match switches this row's icon to the liked drawable.
        for (s in GlobalVar.likedReplys) {
            if (s == mReplys[position].documentId) {
                holder.likeButton.setImageResource(R.drawable.liked_blog)
            }
        }
        // The listener reads mReplys by the position captured when this row was bound.
        holder.likeButton.setOnClickListener {
            // An ID already in the liked list returns before any store call, so repeated taps
            // count once while the ID stays there.
            for (s in GlobalVar.likedReplys) {
                if (s == mReplys[position].documentId) {
                    Log.i(TAG, "此回复已经点赞 : " + mReplys[position].documentId)
                    return@setOnClickListener
                }
            }
            // The store adds one to its own count, not to the bound model's.
            MBlogUtils.addMReplyLikes(mReplys[position].documentId, 1)
            holder.likeButton.setImageResource(R.drawable.liked_blog)
            // The shown count is the model's count plus one, so likes of 4 shows 5 while the model
            // still holds 4.
            holder.like.text = (mReplys[position].likes + 1).toString()
            // Recording the ID last makes the next tap hit the early return above.
            GlobalVar.likedReplys.add(mReplys[position].documentId)
        }
        // Three outcomes: signed out shows a toast, unverified shows a verification prompt, and
        // verified opens the reply dialog.
        holder.replyButton.setOnClickListener {
            if (Firebase.auth.currentUser != null) {
                if (Firebase.auth.currentUser!!.isEmailVerified) {
                    showReplyDialog(
                        mReplys[position].from,
                        mReplys[position].documentId,
                        mReplys[position].reply,
                        mReplys[position].blogId
                    )
                } else {
                    MaterialDialog(context!!, MaterialDialog.DEFAULT_BEHAVIOR).show {
                        title(null, "Tips")
                        message(
                            null,
                            "You need to verify your email before you can post microblog. After sending a verification message, if you don't receive it, please check for spam.Please log in again after verification.",
                            null
                        )
                        // Sends a verification email to the current user and reports success or
                        // failure in a long toast.
                        positiveButton(null, "Verify email") {
                            Firebase.auth.currentUser!!
                                .sendEmailVerification()
                                .addOnSuccessListener {
                                    Toast.makeText(this@MReplyAdapter.context, "Email sent", Toast.LENGTH_LONG).show();
                                }
                                .addOnFailureListener {
                                    Toast.makeText(
                                        this@MReplyAdapter.context,
                                        "Email sent failure,please check your network",
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                        }
                        negativeButton(null, "Cancel", null)
                    }
                }
            } else {
                Toast.makeText(
                    context,
                    "firebase user is not login,please try to login again",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Tapping the reply text behaves exactly like the reply icon.
        holder.content.setOnClickListener {
            if (Firebase.auth.currentUser != null) {
                if (Firebase.auth.currentUser!!.isEmailVerified) {
                    showReplyDialog(
                        mReplys[position].from,
                        mReplys[position].documentId,
                        mReplys[position].reply,
                        mReplys[position].blogId
                    )
                } else {
                    MaterialDialog(context!!, MaterialDialog.DEFAULT_BEHAVIOR).show {
                        title(null, "Tips")
                        message(
                            null,
                            "You need to verify your email before you can post microblog. After sending a verification message, if you don't receive it, please check for spam.Please log in again after verification.",
                            null
                        )
                        positiveButton(null, "Verify email") {
                            Firebase.auth.currentUser!!
                                .sendEmailVerification()
                                .addOnSuccessListener {
                                    Toast.makeText(this@MReplyAdapter.context, "Email sent", Toast.LENGTH_LONG).show();
                                }
                                .addOnFailureListener {
                                    Toast.makeText(
                                        this@MReplyAdapter.context,
                                        "Email sent failure,please check your network",
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                        }
                        negativeButton(null, "Cancel", null)
                    }
                }
            } else {
                Toast.makeText(
                    context,
                    "firebase user is not login,please try to login again",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // A new nested adapter is made on every bind for this reply and its inner list;
        // LinearLayoutManager defaults to a vertical list.
        val replyReplyAdapter = ReplyReplyAdapter(context!!, mReplys[position], replyReplys[position])
        holder.replyReplyRecyclerView.layoutManager = LinearLayoutManager(context)
        holder.replyReplyRecyclerView.adapter = replyReplyAdapter
    }

    override fun getItemCount(): Int {
        return mReplys.size
    }

    /**
     * These are adapter fields; showReplyDialog clears the popup, so each dialog builds its own,
     * bound to its own edit text, on its first emoji tap.
     */
    private var emojiPopup: EmojiPopup? = null
    private var emojiTheme: EmojiTheming? = null
    /**
     * Holds the dialog's text as typed; submit reads this field, not the edit text.
     */
    private var replyContent = ""
    /**
     * Builds the reply dialog for one parent reply, naming the author being answered, and posts
     * the reply on submit; blogId and replyId are copied into the new document.
     */
    fun showReplyDialog(username: String, replyId: String, replyCount: Long, blogId: String) {
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_reply_reply, null, false)
        val editText = dialogView.findViewById<EmojiEditText>(R.id.reply_edit)
        // Dropping the old popup makes the first emoji tap build a popup bound to this dialog's
        // edit text.
        emojiPopup = null
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Copies the whole text after each change, so submit sees the last edit.
            override fun afterTextChanged(s: Editable?) {
                replyContent = s.toString()
            }
        })
        dialogView.findViewById<TextView>(R.id.reply_to).text = "Reply $username"
        //emoji ui
        val emojiImageView = dialogView.findViewById<ImageView>(R.id.emojiView)

        emojiImageView.setOnClickListener {
            // the popup is created on the first click
            if (emojiTheme == null || emojiPopup == null) {
                emojiTheme = EmojiTheming(
                    null,
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#D81B60"),
                    null,
                    null,
                    null
                )
                emojiPopup =
                    EmojiPopup(
                        it,
                        editText,
                        emojiTheme!!
                    )
            }
            // A tap while the popup is open dismisses it; otherwise toggle opens it.
            if (emojiPopup!!.isShowing) {
                emojiPopup!!.dismiss()
            } else {
                emojiPopup!!.toggle()
            }
        }

        MaterialDialog(context!!).show {
            customView(view = dialogView)
            positiveButton(R.string.submit) { dialog ->
                Thread {
                    Log.i(TAG, "开始回复回复")
                    // Opens the ProgressDialog screen; both branches below call
                    // EventHelper.hideProgressDialog so it closes on success or failure.
                    context.startActivity(Intent(context, ProgressDialog::class.java))
                    // A new reply starts with zero likes, shares, views and replies, status "0",
                    // an empty topic and no images; author, user ID and avatar come from the
                    // account.
                    val reply = ReplyReply()
                    reply.to = username
                    reply.content = replyContent
                    reply.images = Lists.newArrayList()
                    reply.status = "0"
                    reply.time = Timestamp(Date(System.currentTimeMillis()))
                    reply.topic = ""
                    reply.userId = AccountUtils.getUserId(context)
                    reply.likes = 0L
                    reply.shares = 0L
                    reply.views = 0L
                    reply.reply = 0L
                    reply.from = AccountUtils.getUsername(context)
                    reply.avatar = AccountUtils.getUserAvatarPath(context)
                    reply.replyId = replyId
                    reply.blogId = blogId
                    // Blocks until the Firestore add finishes. A failed write gives null and
                    // reaches the else branch.
                    val task = try {
                        Tasks.await(
                            db.collection("replyReply")
                                .add(reply)
                        )
                    } catch (e: Exception) {
                        null
                    }
                    // Success needs both a returned reference and a non-empty document ID.
                    if (task != null && !StringUtils.isEmpty(task.id)) {
                        EventHelper.hideProgressDialog()
                        PictureThreadUtils.runOnUiThread {
                            Toast.makeText(context, "submit success", Toast.LENGTH_SHORT).show()
                        }
                        PictureThreadUtils.runOnUiThread { dialog.hide() }
                        EventHelper.updateBlogReply()
                        // The post count is taken from the post held in GlobalVar, passing its
                        // replies plus one (7 gives 8), and is skipped when no post is held; the
                        // parent reply's call is given 1.
                        if (GlobalVar.mBlog != null) {
                            MBlogUtils.addMBlogReply(
                                GlobalVar.mBlog!!.documentId,
                                GlobalVar.mBlog!!.replies + 1
                            )
                        }
                        MBlogUtils.addMReplyReplys(replyId, 1)
                    } else {
                        PictureThreadUtils.runOnUiThread {
                            Toast.makeText(context, "network error", Toast.LENGTH_SHORT).show()
                        }
                        EventHelper.hideProgressDialog()
                        PictureThreadUtils.runOnUiThread { dialog.hide() }
                    }
                }.start()
            }
        }
    }
}
