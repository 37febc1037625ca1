/*
 * Plain holder of a user's id, name, email, avatar and a status defaulting to "0".
 */
package quasanix.deviceinfo.views.community.models

class BlackUser {
    var userId: String = ""
    var username: String = ""
    var email: String = ""
    var avatar: String = ""
    var status: String = "0"
}
