// Stand-in for com.github.kbiakov:CodeView-Android (library not served by the registry): shows code as
// monospace text that scrolls both ways.
package io.github.kbiakov.codeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

public class CodeView extends ScrollView {
    private final TextView codeText;

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        codeText = new TextView(context);
        codeText.setTypeface(Typeface.MONOSPACE);
        codeText.setTextSize(12);
        codeText.setTextIsSelectable(true);
        codeText.setPadding(pad, pad, pad, pad);
        HorizontalScrollView horizontal = new HorizontalScrollView(context);
        horizontal.addView(codeText);
        addView(horizontal);
    }

    public void setCode(String code) {
        // Plain monospace text here; the library's CodeView highlights syntax and numbers lines.
        codeText.setText(code);
    }
}
