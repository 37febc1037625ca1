/*
 * Firestore reads and writes for articles and future mails. Listing reuses MBlogUtils.getPage with
 * a newest-first query on the time field, and replies reuse MBlogUtils's reply queries; counts and
 * adds block with Tasks.await and turn any failure into a network-error event plus 0 or an empty
 * id.
 */
package quasanix.deviceinfo.views.community

import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import quasanix.deviceinfo.helpers.EventHelper
import quasanix.deviceinfo.views.community.models.Article
import quasanix.deviceinfo.views.community.models.MReply
import quasanix.deviceinfo.views.community.models.ReplyReply
import quasanix.deviceinfo.views.tools.funnytoolkit.futuremail.FutureMail

/**
 * 文章与未来邮件的Firestore操作，返回结果的方法会阻塞，只能在子线程调用
 */
object ArticleUtils {
    private const val TAG = "ArticleUtils"
    /**
     * A getter, so each use fetches Firebase.firestore again instead of holding an instance in the
     * object.
     */
    private val db get() = Firebase.firestore

    fun getAllArticlesCount(): Long {
        return try {
            // Counts by downloading every document in the collection and taking the snapshot size.
            Tasks.await(db.collection("articles").get()).size().toLong()
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
            0
        }
    }

    fun getAllArticlesOrderByTime(last: QueryDocumentSnapshot?): Pair<ArrayList<Article>, QueryDocumentSnapshot?> {
        return MBlogUtils.getPage(byTime("articles"), last) { it.toObject<Article>() }
    }

    fun getAllFutureMailOrderByTime(last: QueryDocumentSnapshot?): Pair<ArrayList<FutureMail>, QueryDocumentSnapshot?> {
        return MBlogUtils.getPage(byTime("futureMails"), last) { it.toObject<FutureMail>() }
    }

    private fun byTime(collection: String) = db.collection(collection).orderBy("time", Query.Direction.DESCENDING)

    fun getArticleReplies(articleId: String): ArrayList<MReply> = MBlogUtils.getAllBlogReplies(articleId)

    fun getAllReplyReplies(replyId: String): ArrayList<ReplyReply> = MBlogUtils.getAllReplyReplies(replyId)

    fun addArticleReply(articleId: String, replies: Long) {
        // Writes replies as an absolute value, not an increment, so callers pass the new total;
        // the call does not wait and only logs a failure.
        db.collection("articles").document(articleId).update("replies", replies)
            .addOnFailureListener { Log.e(TAG, "update article $articleId failed", it) }
    }

    /** @return 新文章的ID，失败返回空字符串 */
    fun addArticle(article: Article): String = add("articles", article)

    /** @return 新邮件的ID，失败返回空字符串 */
    fun addFutureMail(mail: FutureMail): String = add("futureMails", mail)

    private fun add(collection: String, data: Any): String {
        return try {
            // add lets Firestore generate the document id, which is returned once the write
            // completes.
            Tasks.await(db.collection(collection).add(data)).id
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
            ""
        }
    }
}
