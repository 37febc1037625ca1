/*
 * Shows Follower entries as RecyclerView rows with a name and an avatar. Each row is inflated from
 * one layout, and on bind the follower's name is set while the avatar is loaded from a Firebase
 * Storage path through Glide. The list given to the constructor is kept by reference, with no
 * methods to add items or handle clicks.
 */
package quasanix.deviceinfo.views.community.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import quasanix.deviceinfo.R
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.account.GlideApp
import quasanix.deviceinfo.views.community.models.Follower

class FollowAdapter(context: Context, followers: ArrayList<Follower>) : RecyclerView.Adapter<FollowAdapter.MyViewHolder>() {

    inner class MyViewHolder //构造函数
    constructor(view: View) : RecyclerView.ViewHolder(view) {
        var avatar: ImageView
        var username: TextView

        init {
            avatar = view.findViewById(R.id.avatar)
            username = view.findViewById(R.id.username)
        }
    }

    val TAG = "FollowAdapter"
    /**
     * Only null-checked by !! when a row binds, so a null here fails at the first bind.
     */
    var context: Context?
    var followers: ArrayList<Follower>
    /**
     * Root reference; each followAvatar is resolved as a child path below it.
     */
    private val storageRef: StorageReference = Firebase.storage.reference

    init {
        this.context = context
        // Held by reference, so changes the caller makes show up only after the adapter is
        // notified.
        this.followers = followers
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        //接收父容器，返回自定义有ViewHolder实例
        val view = LayoutInflater.from(context).inflate(R.layout.activity_follow_item, parent, false)
        return MyViewHolder(view)
    }

    /**
     * Only a non-empty followAvatar starts a load; the placeholder shows until Glide delivers the
     * image. An empty one clears the avatar a recycled row showed.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        //绑定具体数据
        if (!StringUtils.isEmpty(followers[position].followAvatar)) {
            GlideApp.with(context!!).load(storageRef.child(followers[position].followAvatar)).placeholder(R.drawable.menu_user).into(holder.avatar)
        } else {
            GlideApp.with(context!!).clear(holder.avatar)
        }
        // Set on every bind, whether or not an avatar was loaded.
        holder.username.text = followers[position].followName

    }

    /**
     * The row count follows the current size of the held list.
     */
    override fun getItemCount(): Int {
        //RecyclerView需要知道适配器多少条数据
        return followers.size
    }

}
