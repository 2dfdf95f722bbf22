/*
 * Gets the Glide request manager for a context, cast to GlideRequestManager; any other manager
 * type throws ClassCastException.
 */
package com.ixrator.funklips;

import android.content.Context;

/** Helper class for glide. */
public final class GlideHelper {

  public static GlideRequestManager getGlide(Context context) {
    return (GlideRequestManager) com.bumptech.glide.Glide.with(context);
  }
}
