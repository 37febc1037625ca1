package quasanix.deviceinfo.views.account;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The app's RequestOptions, in the shape Glide's annotation processor generates; GlideRequests keeps
 * its default options as this type.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
    @Override
    public GlideOptions apply(BaseRequestOptions<?> options) {
        return (GlideOptions) super.apply(options);
    }
}
