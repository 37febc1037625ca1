// Stand-in for com.wx.goodview:goodview (library not served by the registry): a popup text that rises
// from the top of the given view and fades out.
package com.wx.goodview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class GoodView extends PopupWindow {
    private final TextView textView;

    public GoodView(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(0xFFFF4081);
        textView.setTextSize(18);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(frame);
        setBackgroundDrawable(null);
        setTouchable(false);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void show(View anchor) {
        if (isShowing()) dismiss();
        textView.animate().cancel();
        textView.setAlpha(1f);
        textView.setTranslationY(0f);
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int rise = (int) (40 * anchor.getResources().getDisplayMetrics().density);
        int width = textView.getMeasuredWidth();
        int height = textView.getMeasuredHeight() + rise;
        setWidth(width);
        setHeight(height);
        showAsDropDown(anchor, (anchor.getWidth() - width) / 2, -anchor.getHeight() - height);
        textView.animate().translationY(-rise).alpha(0f).setDuration(800).withEndAction(this::dismiss);
    }
}
