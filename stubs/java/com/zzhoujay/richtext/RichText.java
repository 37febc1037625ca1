// Stand-in for com.zzhoujay.richtext:richtext (library not served by the registry): renders HTML into a
// TextView with Html.fromHtml; links are clickable and images from local files (file:// or a path) show.
package com.zzhoujay.richtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.io.File;

public class RichText {
    private final String html;

    private RichText(String html) {
        this.html = html;
    }

    /** Creates the folder kept for rendered content (the cache directory's richText). */
    public static void initCacheDir(Context context) {
        new File(context.getCacheDir(), "richText").mkdirs();
    }

    public static RichText from(String html) {
        return new RichText(html);
    }

    public void into(TextView textView) {
        Html.ImageGetter images = source -> {
            Uri uri = Uri.parse(source);
            String path = "file".equals(uri.getScheme()) ? uri.getPath() : source.startsWith("/") ? source : null;
            Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
            if (bitmap == null) return null;
            Drawable d = new BitmapDrawable(textView.getResources(), bitmap);
            int max = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
            float scale = max > 0 && bitmap.getWidth() > max ? (float) max / bitmap.getWidth() : 1f;
            d.setBounds(0, 0, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
            return d;
        };
        textView.setText(Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY, images, null));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
