package quasanix.deviceinfo.views.account;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's Glide API, in the shape Glide's annotation processor generates, written
 * by hand beside the committed GlideRequest. Glide builds every RequestManager through
 * com.bumptech.glide.GeneratedRequestManagerFactory, so the managers it returns are GlideRequests,
 * and it applies {@link MyAppGlideModule} (the StorageReference loader) when it starts.
 */
public final class GlideApp {
    private GlideApp() {
    }

    /** @see Glide#with(Context) */
    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }

    /** @see Glide#with(Activity) */
    public static GlideRequests with(Activity activity) {
        return (GlideRequests) Glide.with(activity);
    }
}
