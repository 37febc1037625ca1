/*
 * Firestore model for the posts SquareFragment lists through MBlogAdapter. Every property has a
 * default, giving the no-argument constructor the object mapping requires, and @DocumentId copies
 * the document id into documentId.
 */
package quasanix.deviceinfo.views.community.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

class MBlog {
    @DocumentId
    var documentId: String = ""
    var to: String = ""
    var content: String = ""
    var status: String = "0"
    var images: List<String>? = null
    var topic: String = ""
    var replies: Long = 0
    var likes: Long = 0
    var shares: Long = 0
    var views: Long = 0
    var userId: String = ""
    var username: String = ""
    var avatar: String = ""

    var summary: String = ""
    var time: Timestamp? = null
}
