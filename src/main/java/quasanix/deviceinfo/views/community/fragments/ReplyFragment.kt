/*
 * Lists replies addressed to the current user and opens the related blog when one is tapped.
 * Replies load on a worker through MBlogUtils.getUserReplys and show in the inner ReplyAdapter;
 * between onCreateView and onDestroyView the fragment listens on EventBus and reloads on
 * REFRESH_UNREAD_REPLY, which MBlogUtils posts after counting or marking replies. Tapping any row
 * marks all of the user's unread replies read.
 */
package quasanix.deviceinfo.views.community.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import quasanix.deviceinfo.R
import quasanix.deviceinfo.events.Actions
import quasanix.deviceinfo.events.ReplyFragmentEvent
import quasanix.deviceinfo.views.community.GlobalVar
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.activities.blog.BlogDetailActivity
import quasanix.deviceinfo.views.community.models.BeReplied

/**
 * 回复给当前用户的内容；点开一条即把回复标为已读
 */
class ReplyFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.fragment_community_reply, container, false)
        recyclerView = contentView.findViewById(R.id.recycle)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        loadReplys()
        // The isRegistered check avoids registering twice when the view is recreated, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        return contentView
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ReplyFragmentEvent) {
        // isAdded skips reloads for events that arrive while the fragment is detached.
        if (event.action == Actions.REFRESH_UNREAD_REPLY && isAdded) loadReplys()
    }

    private fun loadReplys() {
        // requireContext runs here on the main thread, because it would throw if called after the
        // fragment detached.
        val context = requireContext().applicationContext
        Thread {
            val replys = MBlogUtils.getUserReplys(context)
            // activity is null once detached and the result is then dropped; isAdded is checked
            // again on the UI thread before touching recyclerView.
            activity?.runOnUiThread { if (isAdded) recyclerView.adapter = ReplyAdapter(replys) }
        }.start()
    }

    inner class ReplyAdapter(private val replys: ArrayList<BeReplied>) : RecyclerView.Adapter<ReplyAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val from: TextView = view.findViewById(R.id.username)
            val content: TextView = view.findViewById(R.id.content)
            val status: TextView = view.findViewById(R.id.status)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.fragment_community_reply_item, parent, false))

        override fun getItemCount() = replys.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val reply = replys[position]
            holder.from.text = reply.from
            holder.content.text = reply.replyContent
            // Status "0" means unread; any other value shows nothing.
            holder.status.text = if (reply.status == "0") "unread" else ""
            holder.itemView.setOnClickListener {
                val context = it.context.applicationContext
                // setUserReplysRead marks every unread reply of the user, and on success its
                // refresh event makes this fragment reload the list.
                Thread { MBlogUtils.setUserReplysRead(context) }.start()
                if (reply.mBlog != null) {
                    // The blog reaches BlogDetailActivity through GlobalVar.mBlog instead of the
                    // intent; a row whose blog could not be loaded only marks replies read.
                    GlobalVar.mBlog = reply.mBlog
                    startActivity(Intent(it.context, BlogDetailActivity::class.java))
                }
            }
        }
    }
}
