/*
 * Lists the nested replies under one parent reply and lets a signed-in user answer any of them
 * through a dialog that writes a new record to Firestore. onCreateViewHolder inflates each row,
 * and onBindViewHolder fills it and attaches click handlers. Those handlers check Firebase sign-in
 * and email verification before calling showReplyDialog. The dialog copies typed text into the
 * shared replyContent field. Its submit button runs a background thread that builds a ReplyReply,
 * waits for the Firestore add, then raises the parent reply's count and, when GlobalVar.mBlog is
 * set, the blog's reply count. Toasts raised from that thread are posted back to the UI thread.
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

import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.gms.tasks.Tasks
import com.google.common.collect.Lists
import com.google.firebase.Timestamp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.luck.picture.lib.thread.PictureThreadUtils
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiPopup
import com.vanniktech.emoji.EmojiTheming

import java.util.Date

import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.EventHelper
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.account.AccountUtils
import quasanix.deviceinfo.views.community.GlobalVar
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.models.MReply
import quasanix.deviceinfo.views.community.models.ReplyReply
import quasanix.deviceinfo.views.components.ProgressDialog

/**
 * replyReplys is indexed directly by adapter position and its size is the item count; parentReply
 * is read only after a successful submit, for its documentId.
 */
class ReplyReplyAdapter(
    context: Context,
    var parentReply: MReply,
    var replyReplys: ArrayList<ReplyReply>
) : RecyclerView.Adapter<ReplyReplyAdapter.MyViewHolder>() {
    /**
     * Holds the popup for the dialog that is open now. showReplyDialog clears it each time, so a
     * new popup gets built for the new edit text.
     */
    private var emojiPopup: EmojiPopup? = null
    private var emojiTheme: EmojiTheming? = null
    val TAG = "ReplyReplyAdapter"
    /**
     * Holds the text last typed in a reply dialog. The TextWatcher writes it on every change and
     * the submit thread reads it, so every dialog this adapter opens shares this one field.
     */
    private var replyContent: String = ""
    private val db: FirebaseFirestore = Firebase.firestore
    /**
     * Nullable, but it is dereferenced with !! when the reply or verification dialog is built, so
     * it must still be set whenever a row can be clicked.
     */
    var context: Context? = context

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        val view: View = LayoutInflater.from(context)
            .inflate(
                R.layout.activity_blog_detail_reply_reply_item,
                parent, false
            )
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(@NonNull holder: MyViewHolder, position: Int) {
        // from fills the username view and to fills the at view. Each click handler below picks
        // one of these two names as the target of the new reply.
        val from = replyReplys[position].from
        val to = replyReplys[position].to
        val content = replyReplys[position].content
        holder.content.text = content
        holder.username.text = from
        holder.at.text = to
        holder.username.setOnClickListener {
            // Checks run in this order. With no current user, only a toast is shown. A user whose
            // email is not verified gets a dialog offering to send the verification mail. Only a
            // verified user reaches showReplyDialog.
            if (Firebase.auth.currentUser != null) {
                if (Firebase.auth.currentUser!!.isEmailVerified) {
                    // Tapping the username answers the author of this row.
                    showReplyDialog(at = from, replyReplys[position].replyId,replyReplys[position].blogId)
                } else {
                    MaterialDialog(context!!, MaterialDialog.DEFAULT_BEHAVIOR).show {
                        title(null, "Tips")
                        message(
                            null,
                            "You need to verify your email before you can post microblog. " +
                                    "After sending a verification message, if you don't receive it, " +
                                    "please check for spam.Please log in again after verification."
                        )
                        // sendEmailVerification runs asynchronously. Its success or failure only
                        // raises a toast and leaves the dialog flow unchanged.
                        positiveButton(null, "Verify email") {
                            Firebase.auth.currentUser!!
                                .sendEmailVerification().addOnSuccessListener {
                                    Toast.makeText(this@ReplyReplyAdapter.context, "Email sent", Toast.LENGTH_LONG).show()
                                }.addOnFailureListener {
                                    Toast.makeText(
                                        this@ReplyReplyAdapter.context,
                                        "Email sent failure,please check your network",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                        }
                        negativeButton(null, "Cancel")
                    }
                }
            } else {
                // A signed-out user gets only this short toast and no dialog.
                Toast.makeText(
                    context,
                    "firebase user is not login,please try to login " + "again",
                    Toast.LENGTH_SHORT
                ).show()
            }

        }
        // Tapping the at name targets the to user instead of the author. The sign-in and
        // verification checks match the username handler.
        holder.at.setOnClickListener {
            if (Firebase.auth.currentUser != null) {
                if (Firebase.auth.currentUser!!.isEmailVerified) {
                    showReplyDialog(at = to, replyReplys[position].replyId,replyReplys[position].blogId)
                } else {
                    MaterialDialog(context!!, MaterialDialog.DEFAULT_BEHAVIOR).show {
                        title(null, "Tips")
                        message(
                            null,
                            "You need to verify your email before you can post microblog. " +
                                    "After sending a verification message, if you don't receive it, " +
                                    "please check for spam.Please log in again after verification."
                        )
                        positiveButton(null, "Verify email") {
                            Firebase.auth.currentUser!!
                                .sendEmailVerification().addOnSuccessListener {
                                    Toast.makeText(this@ReplyReplyAdapter.context, "Email sent", Toast.LENGTH_LONG).show()
                                }.addOnFailureListener {
                                    Toast.makeText(
                                        this@ReplyReplyAdapter.context,
                                        "Email sent failure,please check your network",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                        }
                        negativeButton(null, "Cancel")
                    }
                }
            } else {
                Toast.makeText(
                    context,
                    "firebase user is not login,please try to login " + "again",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Tapping the body answers the author, the same as tapping the username.
        holder.content.setOnClickListener {
            if (Firebase.auth.currentUser != null) {
                if (Firebase.auth.currentUser!!.isEmailVerified) {
                    showReplyDialog(at = from, replyReplys[position].replyId,replyReplys[position].blogId)
                } else {
                    MaterialDialog(context!!, MaterialDialog.DEFAULT_BEHAVIOR).show {
                        title(null, "Tips")
                        message(
                            null,
                            "You need to verify your email before you can post microblog. " +
                                    "After sending a verification message, if you don't receive it, " +
                                    "please check for spam.Please log in again after verification."
                        )
                        positiveButton(null, "Verify email") {
                            Firebase.auth.currentUser!!
                                .sendEmailVerification().addOnSuccessListener {
                                    Toast.makeText(this@ReplyReplyAdapter.context, "Email sent", Toast.LENGTH_LONG).show()
                                }.addOnFailureListener {
                                    Toast.makeText(
                                        this@ReplyReplyAdapter.context,
                                        "Email sent failure,please check your network",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                        }
                        negativeButton(null, "Cancel")
                    }
                }
            } else {
                Toast.makeText(
                    context,
                    "firebase user is not login,please try to login " + "again",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * An empty list shows no rows.
     */
    override fun getItemCount(): Int {
        return replyReplys.size
    }

    /**
     * Looks up the three text views once per inflated row, so binding does not search the view
     * tree again.
     */
    inner class MyViewHolder(@NonNull view: View) : RecyclerView.ViewHolder(view) {
        var content: TextView
        var username: TextView
        var at: TextView

        init {
            content = view.findViewById(R.id.content)
            username = view.findViewById(R.id.username)
            at = view.findViewById(R.id.at)
        }
    }


    /**
     * Builds the reply dialog for the target name at. replyId and blogId are copied from the
     * clicked row onto the new record, so the new reply is filed under the same parent reply and
     * blog as the row that was tapped.
     */
    private fun showReplyDialog(at: String, replyId: String, blogId: String) {
        // Inflated with a null parent because the dialog supplies the container through
        // customView.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_reply_reply, null, false)
        val editText = view.findViewById<EmojiEditText>(R.id.reply_edit)
        emojiPopup = null
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Every edit overwrites replyContent. Submit reads this field rather than the edit
            // text, so the sent text is whatever was last typed into any reply dialog.
            override fun afterTextChanged(s: Editable?) {
                replyContent = s.toString()
            }
        })
        // For example, at = "alice" shows "Reply alice" as the dialog heading.
        view.findViewById<TextView>(R.id.reply_to).text = "Reply $at"
        view.findViewById<ImageView>(R.id.emojiView).setOnClickListener {
            // The theme and popup are created on the first emoji click in this dialog; the popup is
            // bound to this dialog's edit text and is not reused by later dialogs.
            if (emojiTheme == null || emojiPopup == null) {
                emojiTheme = EmojiTheming(
                    null, Color.parseColor("#2196F3"), Color.parseColor("#D81B60")
                )
                emojiPopup = EmojiPopup(it, editText, emojiTheme!!)
            }
            // A second tap on the emoji icon while the popup is open closes it.
            if (emojiPopup!!.isShowing) {
                emojiPopup!!.dismiss()
            } else {
                emojiPopup!!.toggle()
            }
        }
        // Inside this block, context resolves to the dialog's own non-null context. That is the
        // context the Toast and startActivity calls below use, not the adapter's nullable field.
        MaterialDialog(context!!).show {
            customView(view = view)
            positiveButton(R.string.submit) {
                // All submit work, including the login check, runs off the UI thread. Toasts and
                // hiding the dialog are therefore posted back through
                // PictureThreadUtils.runOnUiThread.
                Thread {
                    Log.i(TAG, "开始回复回复")
                    // A logged-out account stops here, before the progress screen is started, so
                    // this path has nothing to close.
                    if (!AccountUtils.isUserLogin(context)) {
                        PictureThreadUtils.runOnUiThread {
                            Toast.makeText(context, "user dose not login", Toast.LENGTH_SHORT)
                                .show()
                        }
                        return@Thread
                    }
                    // Opens the progress screen as an activity. Both outcomes below call
                    // EventHelper.hideProgressDialog after the write.
                    context.startActivity(Intent(context, ProgressDialog::class.java))
                    // Counters start at zero and images is an empty list. from, userId and avatar
                    // come from the locally stored account, while to is the name that was clicked.
                    val reply = ReplyReply()
                    reply.to = at
                    reply.content = replyContent
                    reply.images = Lists.newArrayList()
                    reply.status = "0"
                    // The time comes from the device clock at submit, not from the server.
                    reply.time = Timestamp(Date(System.currentTimeMillis()))
                    reply.topic = ""
                    reply.userId = AccountUtils.getUserId(context)
                    reply.likes = 0
                    reply.shares = 0
                    reply.views = 0
                    reply.reply = 0
                    reply.from = AccountUtils.getUsername(context)
                    reply.avatar = AccountUtils.getUserAvatarPath(context)
                    reply.replyId = replyId
                    reply.blogId = blogId
                    // Tasks.await blocks until the Firestore write finishes and throws if called
                    // on the main thread, which is why this whole submit runs on a separate
                    // Thread. A failed write gives null.
                    val replyDocument = try {
                        Tasks.await(db.collection("replyReply").add(reply))
                    } catch (e: Exception) {
                        null
                    }
                    // A missing or empty document id is treated as a failed write.
                    if (replyDocument != null && !StringUtils.isEmpty(replyDocument.id)) {
                        // On success, the order is: hide the progress screen, toast, hide the
                        // dialog, notify through EventHelper, then raise the stored counts.
                        EventHelper.hideProgressDialog()
                        PictureThreadUtils.runOnUiThread {
                            Toast.makeText(context, "submit success", Toast.LENGTH_SHORT).show()
                        }
                        PictureThreadUtils.runOnUiThread { it.hide() }
                        EventHelper.updateBlogReply()
                        // The parent reply's count is raised by one in the store; the blog-level
                        // count is computed from the in-memory value plus one, so it only matches
                        // the server if the local copy is current.
                        MBlogUtils.addMReplyReplys(parentReply.documentId,1)
                        if (GlobalVar.mBlog!==null)
                            // With mBlog.replies at 4, the value sent is 5. When mBlog is null,
                            // only the parent reply's count changes.
                            MBlogUtils.addMBlogReply(GlobalVar.mBlog!!.documentId,GlobalVar.mBlog!!.replies+1)
                    } else {
                        // On failure, no counts are touched, but the dialog is still hidden and
                        // replyContent keeps the typed text for the next dialog.
                        PictureThreadUtils.runOnUiThread {
                            Toast.makeText(context, "network error", Toast.LENGTH_SHORT).show()
                        }
                        EventHelper.hideProgressDialog()
                        PictureThreadUtils.runOnUiThread { it.hide() }
                    }
                }.start()
            }
        }
    }

}
