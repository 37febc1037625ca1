/*
 * Shows a mixed list of native ads and blog posts in a RecyclerView, all read from the shared
 * mBlogs list. An item whose summary is the text "ad" becomes an ad row, and any other item
 * becomes a post row with its own layout and holder. Ad rows request a native ad when bound, while
 * post rows fill in the avatar, text, first image, counters and time. Tapping a post's text passes
 * it through GlobalVar.mBlog to BlogDetailActivity, and the like button checks
 * GlobalVar.likedBlogs so a document already listed there is not liked again.
 */
package quasanix.deviceinfo.views.community.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.vanniktech.emoji.EmojiTextView
import quasanix.deviceinfo.R
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.utils.TimesUtils
import quasanix.deviceinfo.views.account.GlideApp
import quasanix.deviceinfo.views.community.GlobalVar
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.activities.blog.BlogDetailActivity
import quasanix.deviceinfo.views.community.models.MBlog

class MBlogAdapter(context: Context, var mBlogs: ArrayList<MBlog>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val TAG = "MBlogAdapter"
    /**
     * Storage root reference; the avatar paths and image paths in each MBlog are resolved as
     * children of it.
     */
    private val storageRef = Firebase.storage.reference
    /**
     * View-type ids; onCreateViewHolder treats any value other than TYPE_AD as a post row.
     */
    private val TYPE_AD = 1
    private val TYPE_BLOG = 2
    var context: Context? = context


    override fun getItemViewType(position: Int): Int {
        // An item counts as an ad slot only when its summary equals "ad" exactly, and any other
        // value, null included, is a post. onBindViewHolder repeats this test, so both checks must
        // stay the same or the holder casts there will fail.
        return if (mBlogs[position].summary == "ad") {
            TYPE_AD
        } else {
            TYPE_BLOG
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_AD) {
            val view: View = LayoutInflater.from(context).inflate(
                R.layout.fragment_community_blog_ad_item, parent, false
            )
            MyViewHolderAd(view)
        } else {
            val view: View = LayoutInflater.from(context).inflate(
                R.layout.fragment_community_blog_item, parent, false
            )
            MyViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (mBlogs[position].summary == "ad") {
            val myHolderAd = holder as MyViewHolderAd
            // A new loader is built and a request sent each time an ad row is bound; the callback
            // puts the ad into the template and only then shows the root.
            val adLoader = AdLoader.Builder(
                context!!,
                "ca-app-pub-0000000000000000/0000000000"
            )
                .forNativeAd { nativeAd: NativeAd ->
                    myHolderAd.templateView.setNativeAd(nativeAd)
                    myHolderAd.nativeAdRoot.visibility = View.VISIBLE
                    val adRoot = myHolderAd.nativeAdRoot
                    val params = adRoot.layoutParams
                    // Let the ad container wrap the loaded ad's height
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    adRoot.layoutParams = params
                }
                .build()
            adLoader.loadAd(AdRequest.Builder().build())
        } else {
            val myHolder = holder as MyViewHolder
            // A recycled holder may still show an earlier avatar, so an empty path clears the view
            // instead of leaving the previous image in place.
            if (!StringUtils.isEmpty(mBlogs[position].avatar)) {
                GlideApp.with(context!!)
                    .load(storageRef.child(mBlogs[position].avatar!!))
                    .placeholder(R.drawable.menu_user).into(myHolder.avatar)
            } else {
                GlideApp.with(context!!).clear(myHolder.avatar)
            }
            myHolder.content.text = mBlogs[position].summary
            // The detail screen is started with a plain Intent carrying no extras, so the chosen
            // post reaches it only through GlobalVar.mBlog, set just before the start.
            myHolder.content.setOnClickListener { v: View? ->
                GlobalVar.mBlog = mBlogs[position]
                context?.startActivity(
                    Intent(
                        context,
                        BlogDetailActivity::class.java
                    )
                )
            }
            // Only the first image path is loaded, and a null or empty list hides the view so a
            // recycled row drops its old picture.
            if (mBlogs[position].images != null && mBlogs[position].images!!.isNotEmpty()) {
                myHolder.image.visibility = View.VISIBLE
                GlideApp.with(context!!).asBitmap()
                    .load(storageRef.child(mBlogs[position].images!![0])).into(
                        myHolder.image
                    )
            } else {
                myHolder.image.visibility = View.GONE
            }
            myHolder.username.text = mBlogs[position].username
            myHolder.reply.text = mBlogs[position].replies.toString()
            myHolder.like.text = mBlogs[position].likes.toString()
            // A documentId already in GlobalVar.likedBlogs logs a message and returns, so there is
            // no second store update and no UI change.
            myHolder.likeButton.setOnClickListener { v: View? ->
                for (i in GlobalVar.likedBlogs) {
                    if (i == mBlogs[position].documentId) {
                        Log.i(
                            TAG,
                            "此文档已经点赞 : " + mBlogs[position].documentId
                        )
                        return@setOnClickListener
                    }
                }
                // The store adds one to its own count, so likes from others since this list was
                // loaded are kept. The item's likes field is not updated.
                MBlogUtils.addMBlogLikes(
                    mBlogs[position].documentId,
                    1
                )
                myHolder.likeButton.setImageResource(R.drawable.liked_blog)
                // The shown count is the loaded count plus one, e.g. likes = 4 displays 5,
                // whatever the store now holds.
                myHolder.like.text = (mBlogs[position].likes + 1).toString()
                GlobalVar.likedBlogs.add(mBlogs[position].documentId)
            }
            // A null time leaves the time view's text as it was before this bind.
            if (mBlogs[position].time != null) {
                myHolder.time.text = TimesUtils.long2TimeStr(mBlogs[position].time!!.toDate().time)
            }
        }
    }

    override fun getItemCount(): Int {
        return mBlogs.size
    }

    /**
     * Appends the given items to the current list and redraws every row; the incoming list's
     * elements are added, not the list object itself.
     */
    fun addBlogs(mBlogs: ArrayList<MBlog>) {
        this.mBlogs.addAll(mBlogs)
        notifyDataSetChanged()
    }

    /**
     * Holder for post rows; each view is found once here by id in fragment_community_blog_item.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var content: EmojiTextView = view.findViewById(R.id.content)
        var image: ImageView = view.findViewById(R.id.image)
        var avatar: ImageView = view.findViewById(R.id.avatar)
        var username: TextView = view.findViewById(R.id.username)
        var reply: TextView = view.findViewById(R.id.reply)
        var like: TextView = view.findViewById(R.id.like)
        var likeButton: ImageView = view.findViewById(R.id.like_button)
        var time: TextView = view.findViewById(R.id.time)
    }

    /**
     * Holder for ad rows; native_ad_root is shown and resized to wrap its content only after an ad
     * loads.
     */
    inner class MyViewHolderAd(view: View) : RecyclerView.ViewHolder(view) {
        var templateView: TemplateView = view.findViewById(R.id.my_template)
        var nativeAdRoot: ConstraintLayout = view.findViewById(R.id.native_ad_root)
    }
}
