/*
 * Delegates all of Glide's application-level setup to one MyAppGlideModule instance and supplies
 * the factory the request manager retriever uses. Options, component registration and the
 * manifest-parsing flag all come from that delegate, so changes belong there.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.ixrator.funklips.GlideRequestManager;
import com.ixrator.funklips.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Written by hand in place of Glide's generated module: wraps MyAppGlideModule and makes
 * Glide.with() hand out GlideRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    /**
     * The context argument is not used. The delegate is built without it when the field is
     * initialised.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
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
    Set<Class<?>> getExcludedModuleClasses() {
        // Returning an empty set excludes no module classes.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Constructor reference: each request manager the retriever asks for is a
        // GlideRequestManager built from the factory's arguments.
        return GlideRequestManager::new;
    }
}
