/*
 * Shows a color wheel. Each color change paints a swatch, writes the color as #rrggbb in a label
 * and stores that text in colorStr. The copy button then puts colorStr on the clipboard as plain
 * text. colorStr is the only state the two listeners share, and it stays "#ffffff" until the wheel
 * reports a color, so copying first yields white.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.colorpick

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.skydoves.colorpickerview.ColorPickerView
import com.skydoves.colorpickerview.listeners.ColorListener

import quasanix.deviceinfo.R

class ColorPickerFragment : Fragment() {

    private var colorStr = "#ffffff"
    private val colorInt = Color.WHITE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_colorpicker, container, false)
        val colorTextView = view.findViewById<TextView>(R.id.color_text)
        val colorPickerView = view.findViewById<ColorPickerView>(R.id.colorPickerView)
        // fromUser is ignored, so a color the view reports on its own updates the swatch and text
        // just as a drag does.
        colorPickerView.setColorListener(ColorListener { color, fromUser ->
            view.findViewById<LinearLayout>(R.id.color_view).setBackgroundColor(color)
            colorStr = toHexEncoding(color)
            colorTextView.text = colorStr
        })

        view.findViewById<Button>(R.id.copy).setOnClickListener {
            // Needs the fragment to be attached, since activity is forced non-null.
            val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("xTool", colorStr)
            clipboard!!.setPrimaryClip(clip)
            Toast.makeText(context, "Color string has copied to clipboard", Toast.LENGTH_SHORT).show()
        }
        return view
    }

    /**
     * 将颜色值转化为#rrggbb的形式，参数int color为传入的颜色值，sb为返回的#rrggbb的字符串
     */
    private fun toHexEncoding(color: Int): String {
        val sb = StringBuffer()
        var R: String
        var G: String
        var B: String
        // toHexString gives one or two lowercase digits for a channel in 0..255. For example, red
        // 10 gives "a", which is padded below to "0a", so the color 0xFF0A0B0C becomes "#0a0b0c".
        R = Integer.toHexString(Color.red(color)) //获取颜色中的红色值
        G = Integer.toHexString(Color.green(color)) //获取颜色中的绿色值
        B = Integer.toHexString(Color.blue(color)) //获取颜色中的蓝色值
//判断获取到的R,G,B值的长度 如果长度等于1 给R,G,B值的左边添0
        R = if (R.length == 1) "0" + R else R
        G = if (G.length == 1) "0" + G else G
        B = if (B.length == 1) "0" + B else B

        // Alpha is left out, so colors with the same red, green and blue but different
        // transparency give the same string.
        sb.append("#").append(R).append(G).append(B)
        return sb.toString()
    }
}
