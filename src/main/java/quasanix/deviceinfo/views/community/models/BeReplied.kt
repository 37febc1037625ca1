/*
 * Plain holder of reply text, from/at strings, a status and an optional MBlog.
 */
package quasanix.deviceinfo.views.community.models

class BeReplied {
    var localDbUid: Int = 0
    var mBlog: MBlog? = null

    var replyContent: String = ""

    var from: String = ""
    var at: String = ""

    var status: String = "0"
}
