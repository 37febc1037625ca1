/*
 * Holds one reply read from Firestore, where the empty constructor and defaulted var properties
 * let the object mapper create it and set each field by name.
 */
package quasanix.deviceinfo.views.community.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

class MReply {
    /**
     * Firestore sets this from the document's ID, not from a stored field.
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
    var avatar: String = ""

    constructor()
}
