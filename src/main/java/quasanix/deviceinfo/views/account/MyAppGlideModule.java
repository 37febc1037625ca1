/*
 * Lets Glide load images from a Firebase Storage StorageReference. registerComponents adds a
 * loader factory from StorageReference to InputStream; for each request the loader builds a cache
 * key from the reference and a Fetcher, which resolves the download URL, opens a stream and hands
 * it to Glide, then closes it in cleanup.
 */
package quasanix.deviceinfo.views.account;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's Glide module: lets Glide load a Storage object straight from a StorageReference
 * (GlideApp.with(ctx).load(ref)). No annotation processor runs, so Glide finds it through the
 * hand-written com.bumptech.glide.GeneratedAppGlideModuleImpl.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append adds this factory at the end of the loaders for StorageReference models, which is
        // how GlideApp.with(ctx).load(ref) reaches it.
        registry.append(StorageReference.class, InputStream.class, new StorageReferenceLoader.Factory());
    }

    /** Reads the object behind a StorageReference through its download URL. */
    static final class StorageReferenceLoader implements ModelLoader<StorageReference, InputStream> {
        @Override
        public LoadData<InputStream> buildLoadData(StorageReference reference, int width, int height, Options options) {
            // ObjectKey compares by the reference's equals and hashCode, so loads of equal
            // references share cached results.
            return new LoadData<>(new ObjectKey(reference), new Fetcher(reference));
        }

        @Override
        public boolean handles(StorageReference reference) {
            // Accepts every reference; nothing here sends one to another loader.
            return true;
        }

        static final class Factory implements ModelLoaderFactory<StorageReference, InputStream> {
            @Override
            public ModelLoader<StorageReference, InputStream> build(MultiModelLoaderFactory factory) {
                // The loader keeps no state, so each build returns a fresh one and teardown has
                // nothing to release.
                return new StorageReferenceLoader();
            }

            @Override
            public void teardown() {
            }
        }
    }

    private static final class Fetcher implements DataFetcher<InputStream> {
        private final StorageReference reference;
        /**
         * Kept in a field so cleanup, which Glide calls after the load finishes or fails, can
         * close it; stays null when loading failed before the stream opened.
         */
        private InputStream stream;

        Fetcher(StorageReference reference) {
            this.reference = reference;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            try {
                // Glide calls this on its own worker threads, where awaiting is allowed.
                Uri uri = Tasks.await(reference.getDownloadUrl());
                stream = new FileInputStream(uri.getPath());
                callback.onDataReady(stream);
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void cancel() {
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
