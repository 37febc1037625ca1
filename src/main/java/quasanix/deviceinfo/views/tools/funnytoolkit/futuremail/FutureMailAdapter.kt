/*
 * RecyclerView adapter that shows a list of FutureMail records as rows. Each row has an avatar
 * loaded through Glide from a Firebase Storage reference, the mail title and its write time. The
 * list is held by reference in futureMails and read on every bind. Changing it afterwards
 * therefore needs the usual RecyclerView notify calls.
 */
package quasanix.deviceinfo.views.tools.funnytoolkit.futuremail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import quasanix.deviceinfo.R
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.utils.TimesUtils
import quasanix.deviceinfo.views.account.GlideApp

/**
 * context is nullable but is force-unwrapped when binding and is used for inflation, so it must
 * stay set while the adapter is attached.
 */
class FutureMailAdapter (context: Context, var futureMails: ArrayList<FutureMail>) : RecyclerView.Adapter<FutureMailAdapter.MyViewHolder>() {
    val TAG = "FutureMailAdapter"
    /**
     * One Storage root reference is shared by every row, and each avatar path becomes a child of
     * it.
     */
    private val storageRef = Firebase.storage.reference
    var context: Context? = context

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var avatar: ImageView = view.findViewById(R.id.avatar)
        var title: TextView = view.findViewById(R.id.title)
        var time: TextView = view.findViewById(R.id.time)
        var root: ConstraintLayout = view.findViewById(R.id.root)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FutureMailAdapter.MyViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself; the parent only
        // supplies layout params.
        val itemView = LayoutInflater.from(context).inflate(R.layout.activity_future_mail_mail_box_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: FutureMailAdapter.MyViewHolder, position: Int) {
        // The avatar field is resolved as a Storage path under the bucket root, not as a URL.
        // When it is empty, a recycled row drops the previous load and shows the placeholder.
        if (!StringUtils.isEmpty(futureMails[position].avatar))
            GlideApp.with(context!!)
                    .load(storageRef.child(futureMails[position].avatar))
                    .placeholder(R.drawable.menu_user)
                    .into(holder.avatar)
        else {
            GlideApp.with(context!!).clear(holder.avatar)
            holder.avatar.setImageResource(R.drawable.menu_user)
        }
        holder.title.text = futureMails[position].title
        holder.root.setOnClickListener {
        }

        // The Firestore Timestamp is turned into a Date and then into epoch milliseconds for
        // TimesUtils.long2TimeStr, and the result gets the "Write at : " prefix.
        if (futureMails[position].time != null) {
            val date = futureMails[position].time?.toDate()
            holder.time.text = "Write at : ".plus(TimesUtils.long2TimeStr(date!!.time))
        }
    }

    /**
     * Always matches the current size of futureMails.
     */
    override fun getItemCount() = futureMails.size
}
