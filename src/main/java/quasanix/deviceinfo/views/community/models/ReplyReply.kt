/*
 * Has the same fields as MReply plus replyId, and Firestore's object mapper fills it through the
 * empty constructor and settable properties.
 */
package quasanix.deviceinfo.views.community.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

class ReplyReply {
    /**
     * When read, this gets the Firestore document's ID rather than a stored field.
     */
    @DocumentId
    var documentId: String = ""
    var userId: String = ""
    var to: String = ""
    var time: Timestamp? = null
    var topic: String = ""
    var status: String = "0"
    var from: String = ""
    var images: List<String>? = null
    var content: String = ""
    var blogId: String = ""
    var views: Long = 0L
    var shares: Long = 0L
    var reply: Long = 0L
    var likes: Long = 0L
    var replyId: String = ""
    var avatar: String = ""

    constructor()
}
