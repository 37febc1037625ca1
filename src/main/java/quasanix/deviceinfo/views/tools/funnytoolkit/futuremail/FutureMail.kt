/*
 * Firestore-mapped record for one future mail: @DocumentId fills documentId from the document's
 * id, strings default to empty, status to "0", and the media lists and timestamps to null.
 */
package quasanix.deviceinfo.views.tools.funnytoolkit.futuremail

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

class FutureMail {
    @DocumentId
    var documentId = ""

    var userId = ""
    var username = ""
    var avatar = ""
    var status = "0"
    var topic = ""
    var to = ""
    var title = ""
    var content = ""
    var images: List<String>? = null
    var audios: List<String>? = null
    var videos: List<String>? = null
    var time: Timestamp? = null
    var targetTime: Timestamp? = null
}
