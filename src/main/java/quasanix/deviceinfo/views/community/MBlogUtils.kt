/*
 * Firestore access for micro-blogs, their replies, follows and reply notifications. Blocking reads
 * use Tasks.await and, on any exception, print the trace, post a network-error event and return
 * what was gathered so far, 0 or false; field updates do not wait and only log failures. getPage
 * is the shared cursor pager that ArticleUtils also uses, and the follow and unread code keeps
 * GlobalVar.followList and unReadMessageCount updated.
 */
package quasanix.deviceinfo.views.community

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import quasanix.deviceinfo.helpers.EventHelper
import quasanix.deviceinfo.views.account.AccountUtils
import quasanix.deviceinfo.views.community.models.BeReplied
import quasanix.deviceinfo.views.community.models.Follower
import quasanix.deviceinfo.views.community.models.MBlog
import quasanix.deviceinfo.views.community.models.MReply
import quasanix.deviceinfo.views.community.models.ReplyReply

/**
 * 微博相关的Firestore操作，返回结果的方法会阻塞，只能在子线程调用
 */
object MBlogUtils {
    private const val TAG = "MBlogUtils"
    /**
     * Page size for getPage, a Long because Query.limit takes one.
     */
    const val PAGE_SIZE = 5L
    private val db get() = Firebase.firestore

    fun getAllBlogsCount(): Long {
        return try {
            Tasks.await(db.collection("microBlog").get()).size().toLong()
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
            0
        }
    }

    fun getAllBlogsOrderByTime(last: QueryDocumentSnapshot?): Pair<ArrayList<MBlog>, QueryDocumentSnapshot?> {
        return getPage(db.collection("microBlog").orderBy("time", Query.Direction.DESCENDING), last) { it.toObject<MBlog>() }
    }

    fun getBlogOrderByReplies(last: QueryDocumentSnapshot?): Pair<ArrayList<MBlog>, QueryDocumentSnapshot?> {
        return getPage(db.collection("microBlog").orderBy("replies", Query.Direction.DESCENDING), last) { it.toObject<MBlog>() }
    }

    /** 按 query 的顺序取 last 之后的一页 */
    fun <T> getPage(query: Query, last: QueryDocumentSnapshot?, convert: (QueryDocumentSnapshot) -> T): Pair<ArrayList<T>, QueryDocumentSnapshot?> {
        val list = ArrayList<T>()
        // Starts as the caller's cursor, so a failed or empty page returns it unchanged and the
        // caller can retry from the same place.
        var lastVisible = last
        try {
            // With no cursor the first page is read; otherwise startAfter skips up to and
            // including the cursor document. Example: with PAGE_SIZE 5, passing back the fifth
            // document of the first page returns documents six to ten in query order.
            val page = if (last == null) query.limit(PAGE_SIZE) else query.startAfter(last).limit(PAGE_SIZE)
            for (doc in Tasks.await(page.get())) {
                list.add(convert(doc))
                // The cursor moves per document, so if a conversion throws partway the cursor
                // stays on the last document that was added; an empty page leaves the list empty.
                lastVisible = doc
            }
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
        }
        return Pair(list, lastVisible)
    }

    fun getBlogsByUsername(username: String): ArrayList<MBlog> {
        val list = ArrayList<MBlog>()
        try {
            val query = db.collection("microBlog").whereEqualTo("username", username)
                .orderBy("time", Query.Direction.DESCENDING)
            for (doc in Tasks.await(query.get())) list.add(doc.toObject<MBlog>())
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
        }
        return list
    }

    fun getAllBlogsCountByUsername(username: String): Long = getCount("microBlog", "username", username)

    /** 该用户关注的人数 */
    fun getFollowCount(username: String): Long = getCount("follows", "followerName", username)

    /** 关注该用户的人数 */
    fun getFollowerCount(username: String): Long = getCount("follows", "followName", username)

    private fun getCount(collection: String, field: String, value: String): Long {
        return try {
            // Counts by fetching every matching document and taking the snapshot size; any failure
            // returns 0, which looks the same as no matches.
            Tasks.await(db.collection(collection).whereEqualTo(field, value).get()).size().toLong()
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
            0
        }
    }

    fun getAllBlogReplies(blogId: String): ArrayList<MReply> {
        val list = ArrayList<MReply>()
        try {
            // Replies come back oldest first, ascending by time.
            val query = db.collection("microBlogReply").whereEqualTo("blogId", blogId).orderBy("time")
            for (doc in Tasks.await(query.get())) list.add(doc.toObject<MReply>())
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
        }
        return list
    }

    fun getAllReplyReplies(replyId: String): ArrayList<ReplyReply> {
        val list = ArrayList<ReplyReply>()
        try {
            val query = db.collection("replyReply").whereEqualTo("replyId", replyId).orderBy("time")
            for (doc in Tasks.await(query.get())) list.add(doc.toObject<ReplyReply>())
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
        }
        return list
    }

    /**
     * Replies and views are set to the value given, while likes and reply counts below use
     * FieldValue.increment, so those callers pass a delta such as 1 or -1.
     */
    fun addMBlogReply(blogId: String, replies: Long) = update("microBlog", blogId, "replies", replies)

    fun addMBlogViews(blogId: String, views: Long) = update("microBlog", blogId, "views", views)

    fun addMBlogLikes(blogId: String, likes: Long) = update("microBlog", blogId, "likes", FieldValue.increment(likes))

    fun addMReplyLikes(replyId: String, likes: Long) = update("microBlogReply", replyId, "likes", FieldValue.increment(likes))

    fun addMReplyReplys(replyId: String, replys: Long) = update("microBlogReply", replyId, "reply", FieldValue.increment(replys))

    private fun update(collection: String, id: String, field: String, value: Any) {
        db.collection(collection).document(id).update(field, value)
            .addOnFailureListener { Log.e(TAG, "update $collection/$id failed", it) }
    }

    /**
     * 关注用户
     * @return false 已经关注过该用户，或网络错误
     */
    fun addFollower(follower: Follower): Boolean {
        try {
            // Looks for a follow where both names match; any match means the pair is already
            // stored and nothing is written.
            val followed = Tasks.await(db.collection("follows")
                .whereEqualTo("followerName", follower.followerName)
                .whereEqualTo("followName", follower.followName).get())
            if (!followed.isEmpty) return false
            // Both user lookups run before the add, so if either throws, no follow document is
            // written.
            follower.followerId = AccountUtils.getUserByUsername(follower.followerName).documentId
            follower.followId = AccountUtils.getUserByUsername(follower.followName).documentId
            Tasks.await(db.collection("follows").add(follower))
            // The in-memory list gains the follow only after the write has completed.
            GlobalVar.followList.add(follower)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
        }
        return false
    }

    /** 该用户关注的人 */
    fun getFollowList(username: String): ArrayList<Follower> = getFollows("followerName", username)

    /** 关注该用户的人 */
    fun getFollowerList(username: String): ArrayList<Follower> = getFollows("followName", username)

    private fun getFollows(field: String, username: String): ArrayList<Follower> {
        val list = ArrayList<Follower>()
        try {
            for (doc in Tasks.await(db.collection("follows").whereEqualTo(field, username).get())) {
                list.add(doc.toObject<Follower>())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
        }
        return list
    }

    /**
     * 获取回复给当前用户的内容（博客回复与回复的回复），按时间倒序
     */
    fun getUserReplys(context: Context): ArrayList<BeReplied> {
        val list = ArrayList<BeReplied>()
        // A logged-out user gets an empty list without any query.
        if (!AccountUtils.isUserLogin(context)) return list
        val username = AccountUtils.getUsername(context)
        try {
            val replies = ArrayList<MReply>()
            // Documents from both reply collections are mapped to MReply and merged into one list.
            for (collection in arrayOf("microBlogReply", "replyReply")) {
                val docs = Tasks.await(db.collection(collection).whereEqualTo("to", username).get())
                for (doc in docs) replies.add(doc.toObject<MReply>())
            }
            // Sorting the merged list interleaves entries from both collections by time, newest
            // first.
            replies.sortByDescending { it.time }
            for (reply in replies) {
                // Replies the user addressed to themselves are left out.
                if (reply.from == username) continue
                val beReplied = BeReplied()
                // One extra blocking read per reply fetches its blog; toObject gives null when
                // that blog document does not exist, and the entry is still added.
                beReplied.mBlog = Tasks.await(db.collection("microBlog").document(reply.blogId).get()).toObject(MBlog::class.java)
                beReplied.replyContent = reply.content
                beReplied.from = reply.from
                beReplied.at = reply.to
                beReplied.status = reply.status
                list.add(beReplied)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
        }
        return list
    }

    /**
     * 统计当前用户的未读回复，并刷新回复页与社区徽章
     */
    fun getAllUserUnreadReplys(context: Context) {
        // Unread means status "0"; the count comes from a full getUserReplys run, so it also
        // leaves out self-replies and blocks like it.
        GlobalVar.unReadMessageCount = getUserReplys(context).count { it.status == "0" }
        EventHelper.refreshUnreadReply()
    }

    /**
     * 把回复给当前用户的内容标记为已读
     */
    fun setUserReplysRead(context: Context) {
        val username = AccountUtils.getUsername(context)
        try {
            // Only documents still at status "0" are fetched, and each is set to "1" one at a time
            // with a blocking await.
            for (collection in arrayOf("microBlogReply", "replyReply")) {
                val docs = Tasks.await(db.collection(collection).whereEqualTo("to", username)
                    .whereEqualTo("status", "0").get())
                for (doc in docs) Tasks.await(doc.reference.update("status", "1"))
            }
            // Reached only when every update succeeded; on a failure the count stays as it was and
            // no refresh event is sent.
            GlobalVar.unReadMessageCount = 0
            EventHelper.refreshUnreadReply()
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
        }
    }
}
