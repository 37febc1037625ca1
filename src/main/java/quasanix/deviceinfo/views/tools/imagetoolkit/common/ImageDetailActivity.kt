/*
 * Shows a shared Global bitmap in a zoomable view: the processed image when there is one,
 * otherwise the original.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.common

import android.os.Bundle

import com.github.panpf.sketch.zoom.SketchZoomImageView

import quasanix.deviceinfo.Global
import quasanix.deviceinfo.R
import quasanix.deviceinfo.views.BaseActivity

class ImageDetailActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_tool_kit_detail)
        val imageView = findViewById<SketchZoomImageView>(R.id.image)

        // When originImage is null neither branch runs, so a processedImage on its own is never
        // shown and the view keeps what the layout gives it.
        if (Global.originImage != null && Global.processedImage == null) {
            imageView.setImageBitmap(Global.originImage)
        } else if (Global.originImage != null && Global.processedImage != null) {
            imageView.setImageBitmap(Global.processedImage)
        }
    }
}
