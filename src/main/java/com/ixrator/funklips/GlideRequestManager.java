package com.ixrator.funklips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;
import com.bumptech.glide.f.e_2;
import com.bumptech.glide.l;

/**
 * Extension of {@link l} that applies {@link GlideRequestOptions} and returns
 * {@link GlideRequestBuilder} from its load methods.
 */
public class GlideRequestManager extends l {
	
	public GlideRequestManager(com.bumptech.glide.e_2 glide, h lifecycle, m requestManagerTreeNode, Context context) {
		super(glide, lifecycle, requestManagerTreeNode, context);
	}

	public <ResourceType> GlideRequestBuilder<ResourceType> asResource(Class<ResourceType> resourceClass) {
		return new GlideRequestBuilder<>(a, this, resourceClass, b);
	}
	
	@Override
	protected void a(e_2 o) {
		// Options passed to the parent through here are always GlideRequestOptions. Any other
		// options are first copied into a new instance.
		if (o instanceof GlideRequestOptions) {
			super.a(o);
		} else {
			super.a(new GlideRequestOptions().applyOptions(o));
		}
	}
	
	@Override
	public GlideRequestBuilder<Bitmap> f() {
		// The cast holds only if the parent builds through a(Class), which returns a
		// GlideRequestBuilder here.
		return (GlideRequestBuilder<Bitmap>) super.f();
	}
	
	@Override
	public GlideRequestBuilder<Drawable> g() {
		return (GlideRequestBuilder<Drawable>) super.g();
	}
	
	
	@Override
	public GlideRequestBuilder<Drawable> a(Drawable drawable) {
		return (GlideRequestBuilder<Drawable>) super.a(drawable);
	}
	
	@Override
	public GlideRequestBuilder<Drawable> a(String string) {
		return (GlideRequestBuilder<Drawable>) super.a(string);
	}
	
	@Override
	public GlideRequestBuilder a(Class aClass) {
		// Returns a GlideRequestBuilder for any resource class, raw-typed to match the parent
		// signature.
		return asResource(aClass);
	}
	
}
