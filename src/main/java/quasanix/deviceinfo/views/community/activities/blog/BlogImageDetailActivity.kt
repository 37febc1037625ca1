package quasanix.deviceinfo.views.community.activities.blog

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import com.github.panpf.sketch.zoom.SketchZoomImageView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import quasanix.deviceinfo.R
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.account.GlideApp
import quasanix.deviceinfo.views.community.GlobalVar

class BlogImageDetailActivity : BaseActivity() {

    var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_tool_kit_detail)

        val image = findViewById<SketchZoomImageView>(R.id.image)

        // Without a stored path nothing loads, bitmap stays null and the download button does
        // nothing.
        if (!StringUtils.isEmpty(GlobalVar.showBlogPicturePath)) {
            val storage = Firebase.storage.reference

            // submit().get() blocks until Glide has decoded the image, so it runs off the main
            // thread; only the view update goes back to the UI thread. get() throws when the
            // download fails, which leaves bitmap null, and the update is skipped once the screen
            // has been closed.
            Thread {
                bitmap = try {
                    GlideApp.with(this).asBitmap().load(storage.child(GlobalVar.showBlogPicturePath)).placeholder(R.drawable.loading_img).submit().get()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@Thread
                }
                runOnUiThread {
                    if (!isDestroyed) {
                        GlideApp.with(this).load(storage.child(GlobalVar.showBlogPicturePath)).placeholder(R.drawable.loading_img).into(image)
                    }
                }
            }.start()

        }

        val download = findViewById<ImageView>(R.id.download)
        download.setOnClickListener {
            // Saves only after the background load has set bitmap; taps before that are ignored.
            bitmap?.let { FileUtils.saveImageToMediaPath(this, it) }
        }
    }
}
