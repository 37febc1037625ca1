/*
 * Shows a paged, newest-first list of MBlog posts in a RecyclerView, with pull-down refresh and
 * pull-up load-more from a BGARefreshLayout. Every load goes through getAllBlogs. It reads the
 * total count and the next page on a background thread, using the lastVisible cursor, then builds
 * or extends the adapter on the UI thread. A pull-down refresh and a REFRESH_BLOG event from
 * EventBus both reset the cursor, adapter and counter before reloading, so the new result replaces
 * the list. The isRefreshing and isLoadingMore flags tell the UI step which layout animation to
 * end.
 */
package quasanix.deviceinfo.views.community.fragments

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
import cn.bingoogolapple.refreshlayout.BGARefreshViewHolder

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import quasanix.deviceinfo.R
import quasanix.deviceinfo.events.Actions
import quasanix.deviceinfo.events.SquareFragmentEvent
import quasanix.deviceinfo.utils.AdUtils
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.adapters.MBlogAdapter
import quasanix.deviceinfo.views.community.models.MBlog

class SquareFragment : Fragment(), BGARefreshLayout.BGARefreshLayoutDelegate {
    var mBlogs: ArrayList<MBlog> = ArrayList()
    var mBlogAdapter: MBlogAdapter? = null
    /**
     * Cursor for the next page. When it is null, getAllBlogs starts from the first page, and each
     * fetch replaces it with the value returned alongside the page.
     */
    var lastVisible: QueryDocumentSnapshot? = null
    val db: FirebaseFirestore = Firebase.firestore

    lateinit var recyclerView: RecyclerView
    lateinit var mRefreshLayout: BGARefreshLayout

    var isRefreshing: Boolean = false
    var isLoadingMore: Boolean = false

    var tag_: String = "SquareFragment"

    /**
     * Total count read on each fetch; onBGARefreshLayoutBeginLoadingMore compares loadedBlogCount
     * with it to stop paging.
     */
    var blogCount: Long = 0
    /**
     * Grows by 5 per fetch, whatever number of blogs came back. With blogCount 12 it reads 5, 10,
     * then 15 after three fetches, so the fourth load-more is refused because 15 >= 12.
     */
    var loadedBlogCount: Long = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val contentView = inflater.inflate(R.layout.fragment_community_square, container, false)

        recyclerView = contentView.findViewById(R.id.recycle)

        if (isAdded) {
            initRefreshLayout(contentView)
            getAllBlogs()
        }

        // Registered while the view exists; onDestroyView unregisters. Guarded because EventBus
        // throws on a second register.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        return contentView
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SquareFragmentEvent) {
        if (event.action == Actions.REFRESH_BLOG) {
            Log.i(tag_, "SquareFragment 收到博客刷新事件")
            if (isAdded) {
                // Same reset as a pull-down refresh. Clearing mBlogAdapter makes getAllBlogs build
                // a new adapter, so the first page replaces the old list instead of being appended
                // to it.
                isRefreshing = true
                lastVisible = null
                mBlogAdapter = null
                loadedBlogCount = 0
                getAllBlogs()
            }
        }
    }

    private fun getAllBlogs() {
        // These fields are written on this worker thread and read on the main thread without
        // locking. The two isAdded checks skip the UI work if the fragment detached while the
        // fetch ran.
        Thread {
            blogCount = MBlogUtils.getAllBlogsCount()

            var pair = MBlogUtils.getAllBlogsOrderByTime(lastVisible)
            var blogs = pair.first
            lastVisible = pair.second
            loadedBlogCount += 5

            AdUtils.addNativeAdToBlogList(blogs, 3)

            if (isAdded) {
                requireActivity().runOnUiThread {
                    if (isAdded) {
                        // The adapter is null on the first load and after a reset, so a new
                        // adapter and layout manager are set; otherwise the page is appended to
                        // the existing adapter.
                        if (mBlogAdapter == null) {
                            mBlogAdapter = MBlogAdapter(requireContext(), blogs)
                            recyclerView.layoutManager = LinearLayoutManager(requireContext())
                            recyclerView.adapter = mBlogAdapter
                        } else {
                            mBlogAdapter!!.addBlogs(blogs)
                        }

                        if (isRefreshing) {
                            mRefreshLayout.endRefreshing()
                            isRefreshing = false
                            Toast.makeText(requireContext(), "Refresh success", Toast.LENGTH_SHORT).show()
                        }

                        if (isLoadingMore) {
                            mRefreshLayout.endLoadingMore()
                            isLoadingMore = false
                            Toast.makeText(requireContext(), "Load success", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }.start()
    }

    private fun initRefreshLayout(contentView: View) {
        mRefreshLayout = contentView.findViewById(R.id.refresh)
        mRefreshLayout.setDelegate(this)
        val refreshViewHolder: BGARefreshViewHolder = BGANormalRefreshViewHolder(requireContext(), true)
        refreshViewHolder.setReleaseRefreshText("Start refresh")
        refreshViewHolder.setRefreshingText("Refreshing...")
        refreshViewHolder.setLoadingMoreText("Load more...")
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder)
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        Log.i(tag_, "开始下拉刷新数据")
        // Makes the UI step of getAllBlogs call endRefreshing and clear this flag once the data
        // arrives.
        isRefreshing = true
        lastVisible = null
        mBlogAdapter = null
        loadedBlogCount = 0
        getAllBlogs()
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        Log.i(tag_, "开始上拉加载数据")
        // Returning false tells the layout not to start loading. The check applies only once an
        // adapter exists and a positive count was read, so while blogCount is 0 every load-more
        // still fetches.
        if (mBlogAdapter != null && blogCount > 0 && loadedBlogCount >= blogCount) {
            Log.i(tag_, "所有博客已经加载完成")
            return false
        }
        isLoadingMore = true
        getAllBlogs()
        return true
    }
}
