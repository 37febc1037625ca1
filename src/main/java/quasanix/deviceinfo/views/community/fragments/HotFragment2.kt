/*
 * Shows a paged list of blogs, fetched through MBlogUtils in order of replies, in a RecyclerView
 * inside a BGARefreshLayout with pull-down refresh and pull-up load-more. The view setup triggers
 * the first page. A pull-down refresh or a REFRESH_BLOG event from HotFragmentEvent resets the
 * cursor, the counter and the adapter before refetching, while load-more continues from the saved
 * cursor. Every fetch runs the MBlogUtils calls on a new background thread and then switches to
 * the UI thread to create or extend the adapter and stop the animation named by isRefreshing or
 * isLoadingMore.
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
import quasanix.deviceinfo.events.HotFragmentEvent
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.adapters.MBlogAdapter
import quasanix.deviceinfo.views.community.models.MBlog

class HotFragment2 : Fragment(), BGARefreshLayout.BGARefreshLayoutDelegate {
    var mBlogs : ArrayList<MBlog> = ArrayList()
    var isLoadingMore = false
    var isRefreshing = false
    lateinit var mRefreshLayout: BGARefreshLayout
    /**
     * Total from MBlogUtils on the most recent fetch, compared against loadedBlogCount to decide
     * when load-more stops.
     */
    var blogCount = 0L
    /**
     * Adds 5 per fetch and resets to 0 on refresh. For 7 blogs, the first page gives 5 and one
     * load-more gives 10, so the next pull-up sees 10 >= 7 and returns false.
     */
    var loadedBlogCount = 0L
    var mBlogAdapter: MBlogAdapter? = null
    val db = Firebase.firestore
    /**
     * Cursor passed to MBlogUtils. Null requests the first page, and each fetch stores the cursor
     * returned with its page.
     */
    var lastVisible: QueryDocumentSnapshot? = null
    var tag_ = "SquareFragment"
    lateinit var recyclerView: RecyclerView


    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_community_square, container, false)
        recyclerView = view.findViewById(R.id.recycle)
        // Refresh setup and the later adapter creation need requireContext, which fails unless the
        // fragment is attached.
        if (isAdded) {
            initRefreshLayout(view)
            this.getAllBlogs()
        }
        // Registered while the view exists; onDestroyView unregisters. The guard avoids
        // registering twice, which EventBus rejects with an exception.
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
    fun onMessageEvent(event: HotFragmentEvent) {
        when (event.action) {
            Actions.REFRESH_BLOG -> {
                Log.i(tag_, "SquareFragment 收到博客刷新事件")
                if (isAdded) {
                    isRefreshing = true
                    lastVisible = null
                    // With no adapter, the next fetch creates a new one, so the refreshed page
                    // replaces the list instead of being appended to it.
                    mBlogAdapter = null
                    loadedBlogCount = 0
                    this.getAllBlogs()
                }
            }
        }
    }

    // 获取所有博客
    @SuppressLint("NotifyDataSetChanged")
    private fun getAllBlogs() {
        // MBlogUtils is called on this thread rather than the main thread. View work is handed to
        // runOnUiThread afterwards.
        Thread {
            blogCount = MBlogUtils.getAllBlogsCount()
            val result = MBlogUtils.getBlogOrderByReplies(lastVisible)
            val newBlogs = result.first
            // Saving the cursor lets the following load-more start after the last blog of this
            // page.
            lastVisible = result.second
            loadedBlogCount += 5

            if (isAdded) {
                requireActivity().runOnUiThread {
                    // Rechecked because the fragment can detach between the post and the moment
                    // the block runs.
                    if (isAdded) {
                        if (mBlogAdapter == null) {
                            mBlogAdapter = MBlogAdapter(requireContext(), newBlogs)
                            recyclerView.layoutManager = LinearLayoutManager(requireContext())
                            recyclerView.adapter = mBlogAdapter
                        } else {
                            mBlogAdapter!!.addBlogs(newBlogs)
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
        mBlogAdapter = null
        loadedBlogCount = 0
        this.getAllBlogs()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout): Boolean {
        Log.i(tag_, "开始上拉加载数据")
        // The stop applies only once a first page exists and the total is above zero. Until then,
        // load-more always proceeds.
        if (mBlogAdapter != null && blogCount > 0 && loadedBlogCount >= blogCount) {
            Log.i(tag_, "所有博客已经加载完成")
            return false // 停止加载更多数据
        }
        // Tells the UI step of this fetch to end the load-more animation.
        isLoadingMore = true
        this.getAllBlogs()
        return true
    }
}
