/*
 * Shows a paged list of articles in a RecyclerView held in a BGARefreshLayout that offers
 * pull-down refresh and pull-up load-more. onCreateView sets up the layout and starts the first
 * fetch. A pull-down refresh or a REFRESH_BLOG event clears the paging cursor, the counter and the
 * adapter, then fetches again, while load-more fetches the next page from the stored cursor. Each
 * fetch calls ArticleUtils on a plain background thread, then posts to the UI thread, which builds
 * a new adapter or appends to the current one and ends whichever animation its flag marks.
 */
package quasanix.deviceinfo.views.community.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import quasanix.deviceinfo.R
import quasanix.deviceinfo.events.Actions
import quasanix.deviceinfo.events.SquareFragmentEvent
import quasanix.deviceinfo.views.community.ArticleUtils
import quasanix.deviceinfo.views.community.adapters.ArticleAdapter
import quasanix.deviceinfo.views.community.models.Article

class ArticleFragment : Fragment(), BGARefreshLayout.BGARefreshLayoutDelegate {
    var articles : ArrayList<Article> = ArrayList()
    var isLoadingMore = false
    var isRefreshing = false
    lateinit var mRefreshLayout: BGARefreshLayout
    /**
     * Total reported by ArticleUtils on the latest fetch; load-more is refused once
     * loadedBlogCount reaches it.
     */
    var articleCount = 0L
    /**
     * Grows by 5 on each fetch and goes back to 0 on refresh. With 12 articles it reads 15 after
     * the first page and two load-mores, so the next pull-up finds 15 >= 12 and is refused.
     */
    var loadedBlogCount = 0L
    var articleAdapter: ArticleAdapter? = null
    val db = Firebase.firestore
    /**
     * Paging cursor handed to ArticleUtils. Null asks for the first page, and each fetch replaces
     * it with the value returned alongside that page.
     */
    var lastVisible: QueryDocumentSnapshot? = null
    var tag_ = "ArticleFragment"
    lateinit var recyclerView: RecyclerView


    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_community_square, container, false)
        recyclerView = view.findViewById(R.id.recycle)
        // The refresh setup and the later UI update both call requireContext, which works only
        // while the fragment is attached to an activity.
        if (isAdded) {
            initRefreshLayout(view)
            this.getAllArticles()
        }
        // Registered while the view exists; onDestroyView unregisters. The guard stops a second
        // register call, because EventBus throws on duplicate registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        return view
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SquareFragmentEvent) {
        when (event.action) {
            Actions.REFRESH_BLOG -> {
                Log.i(tag_, "SquareFragment 收到博客刷新事件")
                if (isAdded) {
                    isRefreshing = true
                    lastVisible = null
                    // Dropping the adapter makes the next fetch build a fresh one instead of
                    // appending, so the refreshed page replaces the old list rather than adding to
                    // it.
                    articleAdapter = null
                    loadedBlogCount = 0
                    this.getAllArticles()
                }
            }
        }
    }

    // 获取所有文章
    @SuppressLint("NotifyDataSetChanged")
    private fun getAllArticles() {
        // The ArticleUtils calls run here, off the main thread. Anything touching views goes
        // through runOnUiThread below.
        Thread {
            articleCount = ArticleUtils.getAllArticlesCount()
            val result = ArticleUtils.getAllArticlesOrderByTime(lastVisible)
            val newArticles = result.first
            // Keeping the returned cursor lets the next load-more continue after the last article
            // of this page.
            lastVisible = result.second
            loadedBlogCount += 5
            if (isAdded) {
                requireActivity().runOnUiThread {
                    // Checked again because the fragment may be detached between posting this
                    // block and the block running.
                    if (isAdded) {
                        if (articleAdapter == null) {
                            articleAdapter = ArticleAdapter(requireContext(), newArticles)
                            recyclerView.layoutManager = LinearLayoutManager(requireContext())
                            recyclerView.adapter = articleAdapter
                        } else {
                            articleAdapter!!.addArticles(newArticles)
                        }

                        // 结束刷新动画
                        if (isRefreshing) {
                            // 停止刷新动画
                            mRefreshLayout.endRefreshing()
                            isRefreshing = false
                            Toast.makeText(requireContext(), "Refresh success", Toast.LENGTH_SHORT).show()
                        }
                        // 结束加载更多动画
                        if (isLoadingMore) {
                            // 停止加载更多动画
                            mRefreshLayout.endLoadingMore()
                            isLoadingMore = false
                            Toast.makeText(requireContext(), "Load success", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }.start()
    }
    @SuppressLint("NotifyDataSetChanged")
    private fun initRefreshLayout(rootView: View) {
        mRefreshLayout = rootView.findViewById(R.id.refresh)

        // 为BGARefreshLayout设置代理
        mRefreshLayout.setDelegate(this)

        // 设置下拉刷新和上拉加载更多的风格
        val refreshViewHolder = BGANormalRefreshViewHolder(requireContext(), true)

        refreshViewHolder.setReleaseRefreshText("Start refresh")
        refreshViewHolder.setRefreshingText("Refreshing...")
        refreshViewHolder.setLoadingMoreText("Load more...")
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout) {
        Log.i(tag_, "开始下拉刷新数据")
        isRefreshing = true
        lastVisible = null
        articleAdapter = null
        loadedBlogCount = 0
        this.getAllArticles()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout): Boolean {
        Log.i(tag_, "开始上拉加载数据")
        // The limit applies only after a first page has built the adapter and while the reported
        // total is positive. Before that, load-more is always let through.
        if (articleAdapter != null && articleCount > 0 && loadedBlogCount >= articleCount) {
            Log.i(tag_, "所有文章已经加载完成")
            return false // 停止加载更多数据
        }
        // Marks this fetch so its UI step ends the load-more animation.
        isLoadingMore = true
        this.getAllArticles()
        return true
    }
}
