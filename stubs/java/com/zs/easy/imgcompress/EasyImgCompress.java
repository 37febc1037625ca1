// Stand-in for EasyImageCompressor (com.github.ZS-ZhangsShun:EasyImageCompressor, not served here): a small working
// replacement with the members the app calls. It scales a picture down until its longer side is at most maxPx, then
// picks the highest JPEG quality whose output is at most maxSize KB (scaling down further if even the lowest quality
// is too big). It runs on the calling thread and calls the listener there; results go to the cache directory.
package com.zs.easy.imgcompress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zs.easy.imgcompress.bean.ErrorBean;
import com.zs.easy.imgcompress.listener.OnCompressMultiplePicsListener;
import com.zs.easy.imgcompress.listener.OnCompressSinglePicListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EasyImgCompress {
    private static final int DEFAULT_MAX_PX = 1200;
    private static final int DEFAULT_MAX_SIZE_KB = 100;
    private static final int MIN_QUALITY = 5;

    public static SinglePicBuilder withSinglePic(Context context, String path) {
        return new SinglePicBuilder(context, path);
    }

    public static MultiPicsBuilder withMultiPics(Context context, List<String> paths) {
        return new MultiPicsBuilder(context, paths);
    }

    public static class SinglePicBuilder {
        private final Context context;
        private final String path;
        private int maxPx = DEFAULT_MAX_PX;
        private int maxSize = DEFAULT_MAX_SIZE_KB;
        private OnCompressSinglePicListener listener;

        SinglePicBuilder(Context context, String path) {
            this.context = context;
            this.path = path;
        }

        /** Longest side of the result in pixels; 0 or less keeps the default. */
        public SinglePicBuilder maxPx(int maxPx) {
            if (maxPx > 0) this.maxPx = maxPx;
            return this;
        }

        /** Largest file size of the result in KB; 0 or less keeps the default. */
        public SinglePicBuilder maxSize(int maxSize) {
            if (maxSize > 0) this.maxSize = maxSize;
            return this;
        }

        public SinglePicBuilder setOnCompressSinglePicListener(OnCompressSinglePicListener listener) {
            this.listener = listener;
            return this;
        }

        public void start() {
            if (listener != null) listener.onStart();
            try {
                File out = compress(context, path, maxSize, maxPx, 0);
                if (listener != null) listener.onSuccess(out);
            } catch (Exception e) {
                if (listener != null) listener.onError(String.valueOf(e.getMessage()));
            }
        }
    }

    public static class MultiPicsBuilder {
        private final Context context;
        private final List<String> paths;
        private int maxPx = DEFAULT_MAX_PX;
        private int maxSize = DEFAULT_MAX_SIZE_KB;
        private OnCompressMultiplePicsListener listener;

        MultiPicsBuilder(Context context, List<String> paths) {
            this.context = context;
            this.paths = paths;
        }

        public MultiPicsBuilder maxPx(int maxPx) {
            if (maxPx > 0) this.maxPx = maxPx;
            return this;
        }

        public MultiPicsBuilder maxSize(int maxSize) {
            if (maxSize > 0) this.maxSize = maxSize;
            return this;
        }

        public MultiPicsBuilder setOnCompressMultiplePicsListener(OnCompressMultiplePicsListener listener) {
            this.listener = listener;
            return this;
        }

        public void start() {
            if (listener != null) listener.onStart();
            List<File> done = new ArrayList<>();
            List<ErrorBean> errors = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                try {
                    done.add(compress(context, paths.get(i), maxSize, maxPx, i));
                } catch (Exception e) {
                    errors.add(new ErrorBean(paths.get(i), String.valueOf(e.getMessage())));
                }
            }
            if (listener == null) return;
            if (errors.isEmpty()) {
                listener.onSuccess(done);
            } else {
                listener.onHasError(done, errors);
            }
        }
    }

    private static File compress(Context context, String path, int maxSizeKb, int maxPx, int index) throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new IOException("file not found: " + path);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not a picture: " + path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxPx) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode: " + path);
        }
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide > maxPx) {
            bitmap = scale(bitmap, maxPx / (float) longSide);
        }
        long limit = maxSizeKb * 1024L;
        byte[] best;
        while (true) {
            best = null;
            int lo = MIN_QUALITY, hi = 100;
            while (lo <= hi) { // highest quality that fits
                int q = (lo + hi) / 2;
                byte[] bytes = encode(bitmap, q);
                if (bytes.length <= limit) {
                    best = bytes;
                    lo = q + 1;
                } else {
                    hi = q - 1;
                }
            }
            if (best != null) break;
            if (bitmap.getWidth() <= 1 && bitmap.getHeight() <= 1) {
                throw new IOException("cannot reach " + maxSizeKb + "KB: " + path);
            }
            bitmap = scale(bitmap, 0.8f);
        }
        File dir = new File(context.getCacheDir(), "EasyImgCompress");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File out = new File(dir, System.currentTimeMillis() + "_" + index + "_" + new File(path).getName().replaceAll("\\.[^.]*$", "") + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(best);
        }
        return out;
    }

    private static Bitmap scale(Bitmap bitmap, float factor) {
        int w = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int h = Math.max(1, Math.round(bitmap.getHeight() * factor));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    private static byte[] encode(Bitmap bitmap, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        return bos.toByteArray();
    }
}
