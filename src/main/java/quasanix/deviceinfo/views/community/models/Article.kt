/*
 * Firestore model with MBlog's fields plus audios, videos and title. @DocumentId fills documentId
 * from the document id, and the defaults give the no-argument constructor the mapping needs.
 */
package quasanix.deviceinfo.views.community.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

class Article {
    @DocumentId
    var documentId: String = ""
    var to: String = ""
    var content: String = ""
    var status: String = "0"
    var images: List<String>? = null
    var audios: List<String>? = null
    var videos: List<String>? = null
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

    var title: String = ""
}
