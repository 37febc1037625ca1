/*
 * Account record mapped from Firestore, with documentId taken from the document's ID and the other
 * fields matched by name.
 */
package quasanix.deviceinfo.views.community.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

class User {
    @DocumentId
    var documentId: String = ""
    var username: String = ""
    var signupTime: Timestamp? = null
    var sex: String = ""
    var password: String = ""
    var status: String = "0"
    var mail: String = ""
    var image: String = ""

    constructor()
}
