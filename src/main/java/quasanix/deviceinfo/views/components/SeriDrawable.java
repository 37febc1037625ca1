/*
 * Carries a Drawable through Java serialization. writeObject renders the drawable into a bitmap of
 * at most 96 pixels per edge and writes it as a length-prefixed PNG. readObject reads the same
 * length and bytes back and decodes them into a BitmapDrawable. A null drawable travels as a
 * zero-length array and comes back as null.
 */
package quasanix.deviceinfo.views.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Drawable that survives Java serialization (an Intent's Serializable extra): it is written as
 * PNG bytes of a small bitmap and read back as a BitmapDrawable.
 */
public class SeriDrawable implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Icons are scaled down to this edge when written, to stay far below the binder limit. */
    private static final int MAX_EDGE = 96;

    /**
     * Transient because Drawable is not Serializable; the custom writeObject and readObject carry
     * it instead.
     */
    private transient Drawable drawable;

    public SeriDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        byte[] png = toPng(drawable);
        // The length prefix lets readObject size its buffer, so both methods must write and read
        // the int and the bytes in this order.
        out.writeInt(png.length);
        out.write(png);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        // A zero length stands for a null drawable. A decode that fails also leaves the drawable
        // null.
        Bitmap bitmap = png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        drawable = bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    private static byte[] toPng(Drawable drawable) {
        if (drawable == null) {
            return new byte[0];
        }
        // Each edge is clamped on its own: a 192x48 icon renders at 96x48. A drawable with no
        // intrinsic size (0 or less) renders at 96x96.
        int w = drawable.getIntrinsicWidth() > 0 ? Math.min(drawable.getIntrinsicWidth(), MAX_EDGE) : MAX_EDGE;
        int h = drawable.getIntrinsicHeight() > 0 ? Math.min(drawable.getIntrinsicHeight(), MAX_EDGE) : MAX_EDGE;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Rect old = drawable.copyBounds();
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        // Restores the caller's bounds, so rendering here does not move or resize the drawable
        // where it is displayed.
        drawable.setBounds(old);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}
