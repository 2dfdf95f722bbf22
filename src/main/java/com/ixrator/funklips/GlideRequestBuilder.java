/*
 * Glide request builder whose named methods call the matching parent method and cast the result
 * back to this class, so chained calls keep the GlideRequestBuilder type. The parent's own methods
 * are overridden to route into those named methods, so a caller holding a plain RequestBuilder
 * reaches the same code. Each cast holds only when the parent returns an instance of this class.
 */
package com.ixrator.funklips;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Extension of {@link RequestBuilder} that returns its own type from the builder methods.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType>
		implements Cloneable
{
	
	/**
	 * Package-private, so builders are created from inside this package, as
	 * GlideRequestManager.asResource does.
	 */
	GlideRequestBuilder(Glide glide, RequestManager requestManager,
	                    Class<TranscodeType> transcodeClass, Context context)
	{
		super(glide, requestManager, transcodeClass, context);
	}
	
	public GlideRequestBuilder<TranscodeType> applyOptions(BaseRequestOptions o)
	{
		return (GlideRequestBuilder<TranscodeType>) super.apply(o);
	}
	
	public GlideRequestBuilder<TranscodeType> setTransitionOptions(
			TransitionOptions<?, ? super TranscodeType> m)
	{
		return (GlideRequestBuilder<TranscodeType>) super.transition(m);
	}
	
	public GlideRequestBuilder<TranscodeType> load(Object object)
	{
		return (GlideRequestBuilder<TranscodeType>) super.load(object);
	}
	
	public GlideRequestBuilder<TranscodeType> loadString(String string)
	{
		return (GlideRequestBuilder<TranscodeType>) super.load(string);
	}
	
	public GlideRequestBuilder<TranscodeType> loadDrawable(Drawable drawable)
	{
		return (GlideRequestBuilder<TranscodeType>) super.load(drawable);
	}
	
	public GlideRequestBuilder<TranscodeType> setRequestListener(RequestListener<TranscodeType> l)
	{
		return (GlideRequestBuilder<TranscodeType>) super.listener(l);
	}
	
	public GlideRequestBuilder<TranscodeType> cloneBuilder()
	{
		// Calls super.clone() directly, so clone(), which routes here, does not loop.
		return (GlideRequestBuilder<TranscodeType>) super.clone();
	}
	
	public GlideRequestBuilder<TranscodeType> addRequestListener(RequestListener<TranscodeType> l)
	{
		return (GlideRequestBuilder<TranscodeType>) super.addListener(l);
	}
	
	/**
	 * Each override below forwards to a named method that calls super directly; if a named method
	 * called the overridden name instead, the two would recurse without end.
	 */
	@Override
	public RequestBuilder apply(BaseRequestOptions o)
	{
		return applyOptions(o);
	}
	
	@Override
	public RequestBuilder transition(TransitionOptions m)
	{
		return setTransitionOptions(m);
	}
	
	@Override
	public RequestBuilder load(String string)
	{
		return loadString(string);
	}
	
	@Override
	public RequestBuilder load(Drawable drawable)
	{
		return loadDrawable(drawable);
	}
	
	@Override
	public RequestBuilder listener(RequestListener l)
	{
		return setRequestListener(l);
	}
	
	@Override
	public RequestBuilder addListener(RequestListener l)
	{
		return addRequestListener(l);
	}
	
	/**
	 * Callers that clone through the parent type still get a GlideRequestBuilder copy back.
	 */
	@Override
	public RequestBuilder clone()
	{
		return cloneBuilder();
	}
}
