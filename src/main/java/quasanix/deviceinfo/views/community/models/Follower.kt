/*
 * Firestore model linking two users by id, name and avatar with a timestamp; @DocumentId fills
 * documentId when the document is read.
 */
package quasanix.deviceinfo.views.community.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

class Follower {
    @DocumentId
    var documentId: String = ""
    var followerId: String = ""
    var followId: String = ""
    var followerName: String = ""
    var followName: String = ""
    var followerAvatar: String = ""
    var followAvatar: String = ""
    var time: Timestamp? = null
}
