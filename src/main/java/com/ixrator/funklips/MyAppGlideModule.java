package com.ixrator.funklips;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide module.
 */
public final class MyAppGlideModule extends AppGlideModule {
}
