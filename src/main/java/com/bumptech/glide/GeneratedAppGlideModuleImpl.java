package com.bumptech.glide;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import quasanix.deviceinfo.views.account.MyAppGlideModule;

/**
 * What Glide's annotation processor generates for the app's @GlideModule, written by hand because
 * no processor runs (the committed GlideRequest would clash with a generated one). Glide looks this
 * class up by name when it starts, applies MyAppGlideModule, and builds RequestManagers through
 * GeneratedRequestManagerFactory.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
