/*
 * Request manager whose as(Class) creates GlideRequestBuilder instances, which lets asBitmap,
 * asDrawable and the load overloads cast the parent's result to that type. Options passed to
 * setRequestOptions are stored as GlideRequestOptions, with plain ones copied into that type
 * first.
 */
package com.ixrator.funklips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Extension of {@link RequestManager} that applies {@link GlideRequestOptions} and returns
 * {@link GlideRequestBuilder} from its load methods.
 */
public class GlideRequestManager extends RequestManager {
	
	public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
		super(glide, lifecycle, requestManagerTreeNode, context);
	}

	/**
	 * Uses the glide and context fields inherited from RequestManager, with this manager as the
	 * builder's owner.
	 */
	public <ResourceType> GlideRequestBuilder<ResourceType> asResource(Class<ResourceType> resourceClass) {
		return new GlideRequestBuilder<>(glide, this, resourceClass, context);
	}
	
	@Override
	protected void setRequestOptions(RequestOptions o) {
		// A plain RequestOptions is copied into a new GlideRequestOptions, so the stored options
		// support the typed setters; an instance already of that type is stored as is.
		if (o instanceof GlideRequestOptions) {
			super.setRequestOptions(o);
		} else {
			super.setRequestOptions(new GlideRequestOptions().applyOptions(o));
		}
	}
	
	@Override
	public GlideRequestBuilder<Bitmap> asBitmap() {
		// The cast holds only if the parent builds through as(Class), which returns a
		// GlideRequestBuilder here.
		return (GlideRequestBuilder<Bitmap>) super.asBitmap();
	}
	
	@Override
	public GlideRequestBuilder<Drawable> asDrawable() {
		return (GlideRequestBuilder<Drawable>) super.asDrawable();
	}
	
	
	/**
	 * Relies on the same condition as the asBitmap cast above.
	 */
	@Override
	public GlideRequestBuilder<Drawable> load(Drawable drawable) {
		return (GlideRequestBuilder<Drawable>) super.load(drawable);
	}
	
	@Override
	public GlideRequestBuilder<Drawable> load(String string) {
		return (GlideRequestBuilder<Drawable>) super.load(string);
	}
	
	@Override
	public GlideRequestBuilder as(Class aClass) {
		return asResource(aClass);
	}
	
}
