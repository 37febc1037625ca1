/*
 * Shows a list of Article items in a RecyclerView. Each row is inflated from one layout and filled
 * on bind with the title, summary, username, time and avatar. Avatars are Firebase Storage paths
 * resolved under the root reference and loaded through Glide. Tapping the title or the row stores
 * that article in GlobalVar.article before ArticleDetailActivity is started, so the shared field
 * always holds the tapped item at launch. addArticles appends a further batch to the held list and
 * redraws the list.
 */
package quasanix.deviceinfo.views.community.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.vanniktech.emoji.EmojiTextView
import quasanix.deviceinfo.R
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.utils.TimesUtils
import quasanix.deviceinfo.views.account.GlideApp
import quasanix.deviceinfo.views.community.GlobalVar
import quasanix.deviceinfo.views.community.activities.article.ArticleDetailActivity
import quasanix.deviceinfo.views.community.models.Article

class ArticleAdapter(context: Context, articles: ArrayList<Article>) : RecyclerView.Adapter<ArticleAdapter.MyViewHolder>() {

    inner class MyViewHolder //构造函数
    constructor(view: View) : RecyclerView.ViewHolder(view) {
        var content: EmojiTextView
        var summary: TextView
        var avatar: ImageView
        var username: TextView
        var time: TextView
        var root: ConstraintLayout

        init {
            content = view.findViewById(R.id.content)
            summary = view.findViewById(R.id.summary)
            avatar = view.findViewById(R.id.avatar)
            username = view.findViewById(R.id.username)
            time = view.findViewById(R.id.time)
            root = view.findViewById(R.id.root)
        }
    }

    val TAG = "ArticleAdapter"

    /**
     * Taken from the non-null constructor argument; onBindViewHolder asserts it with !!, so it
     * must stay non-null while rows are bound.
     */
    var context: Context?
    var articles: ArrayList<Article>
    private val storageRef: StorageReference = Firebase.storage.reference

    init {
        this.context = context
        // The caller's list is kept by reference, not copied, so addArticles also grows the
        // caller's list.
        this.articles = articles
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        //接收父容器，返回自定义有ViewHolder实例
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_community_article_item, parent, false)
        return MyViewHolder(view)
    }

    /**
     * A row whose avatar path is empty starts no avatar load and clears the one a recycled row
     * showed.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        //绑定具体数据
        if (!StringUtils.isEmpty(articles[position].avatar)) {
            // The avatar field is used as a path below the storage root; the placeholder shows
            // until Glide delivers the image.
            GlideApp.with(context!!).load(storageRef.child(articles[position].avatar)).placeholder(R.drawable.menu_user).into(holder.avatar)
        } else {
            GlideApp.with(context!!).clear(holder.avatar)
        }
        holder.content.text = articles[position].title
        // The handler reads articles[position] with the position captured at this bind, so it
        // opens the article the row was last bound to.
        holder.content.setOnClickListener {
            // Set before startActivity so the shared field already holds this article when the
            // detail screen is launched.
            GlobalVar.article = articles[position]
            context?.startActivity(Intent(context, ArticleDetailActivity::class.java))

        }
        holder.summary.text = articles[position].summary
        holder.username.text = articles[position].username
        // Tapping anywhere on the row does the same as tapping the title.
        holder.root.setOnClickListener {
            GlobalVar.article = articles[position]
            context?.startActivity(Intent(context, ArticleDetailActivity::class.java))

        }
        // The time is written only when present; toDate() yields a Date whose millisecond value is
        // what long2TimeStr formats.
        if (articles[position].time != null)
        holder.time.text = TimesUtils.long2TimeStr(articles[position].time?.toDate()!!.time)
    }

    override fun getItemCount(): Int {
        //RecyclerView需要知道适配器多少条数据
        return articles.size
    }

    /**
     * New items go after the existing ones and duplicates are not filtered; notifyDataSetChanged
     * rebinds every row, not only the added ones.
     */
    fun addArticles(articles: ArrayList<Article>) {
        this.articles.addAll(articles)
        notifyDataSetChanged()
    }
}
