package quasanix.deviceinfo;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's own MediaStore.Images.Media shadow returns a blank 100x100 bitmap from getBitmap; a device decodes
 * the picked picture (openInputStream + BitmapFactory). This shadow does what the device does, so the screens get
 * the real picture. Use it with @Config(shadows = DecodingMediaShadow.class).
 */
@Implements(MediaStore.Images.Media.class)
public class DecodingMediaShadow {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream in = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
