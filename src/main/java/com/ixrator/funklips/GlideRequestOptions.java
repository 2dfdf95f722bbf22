/*
 * Glide request options whose named setters call the matching parent method and cast the result
 * back, so chains of option calls keep the GlideRequestOptions type. The parent's option methods
 * are overridden to forward to those setters, while the optional crop, lock and autoClone
 * overrides only narrow the return type. GlideRequestManager uses applyOptions to turn a plain
 * RequestOptions into this type before storing it. The class and its named methods are final, so
 * no subclass can redirect the forwarding.
 */
package com.ixrator.funklips;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Extension of {@link RequestOptions} that returns its own type from the option methods.
 */
@SuppressWarnings("unused")
public final class GlideRequestOptions extends RequestOptions implements Cloneable
{
	/**
	 * Starts from the parent's default options; callers fill it through the setters or
	 * applyOptions.
	 */
	public GlideRequestOptions()
	{
	}
	
	public final GlideRequestOptions setSizeMultiplier(float f)
	{
		return (GlideRequestOptions) super.sizeMultiplier(f);
	}
	
	public final GlideRequestOptions setOverrideSize(int width, int height)
	{
		return (GlideRequestOptions) super.override(width, height);
	}
	
	/**
	 * Merges the options of o into this instance through the parent's apply and returns the
	 * parent's result cast to this class.
	 */
	public final GlideRequestOptions applyOptions(BaseRequestOptions o)
	{
		return (GlideRequestOptions) super.apply(o);
	}
	
	public final GlideRequestOptions setPriority(Priority priority)
	{
		return (GlideRequestOptions) super.priority(priority);
	}
	
	public final GlideRequestOptions setDownsample(DownsampleStrategy downsampleStrategy)
	{
		return (GlideRequestOptions) super.downsample(downsampleStrategy);
	}
	
	/**
	 * The type parameter ties the value to the option here; the raw override of set below forwards
	 * any pair unchecked.
	 */
	public final <T> GlideRequestOptions setOption(Option<T> option, T value)
	{
		return (GlideRequestOptions) super.set(option, value);
	}
	
	/**
	 * Accepts only Bitmap transformations at compile time, while the raw transform override passes
	 * any Transformation through.
	 */
	public final GlideRequestOptions setTransform(Transformation<Bitmap> l)
	{
		return (GlideRequestOptions) super.transform(l);
	}
	
	public final GlideRequestOptions setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy)
	{
		return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
	}
	
	public final GlideRequestOptions setSignature(Key signature)
	{
		return (GlideRequestOptions) super.signature(signature);
	}
	
	/**
	 * Maps to the parent's decode, which sets the resource class the request decodes to.
	 */
	public final GlideRequestOptions setResourceClass(Class<?> cls)
	{
		return (GlideRequestOptions) super.decode(cls);
	}
	
	public final GlideRequestOptions setUseAnimation(boolean useAnimation)
	{
		return (GlideRequestOptions) super.useAnimationPool(useAnimation);
	}
	
	public final GlideRequestOptions setOnlyRetrieveFromCache(boolean flag)
	{
		return (GlideRequestOptions) super.onlyRetrieveFromCache(flag);
	}
	
	@Override
	public final GlideRequestOptions optionalCenterCrop()
	{
		return (GlideRequestOptions) super.optionalCenterCrop();
	}
	
	@Override
	public final GlideRequestOptions optionalFitCenter()
	{
		return (GlideRequestOptions) super.optionalFitCenter();
	}
	
	@Override
	public final GlideRequestOptions optionalCenterInside()
	{
		return (GlideRequestOptions) super.optionalCenterInside();
	}
	
	@Override
	public final GlideRequestOptions lock()
	{
		return (GlideRequestOptions) super.lock();
	}
	
	@Override
	public final GlideRequestOptions autoClone()
	{
		return (GlideRequestOptions) super.autoClone();
	}
	
	public final GlideRequestOptions cloneOptions()
	{
		// Calls super.clone() directly. clone() routes here, so calling this.clone() would loop.
		return (GlideRequestOptions) super.clone();
	}
	
	/**
	 * Each override below calls its named setter, which calls super; if a setter called the
	 * overridden name instead, the pair would recurse until the stack overflows.
	 */
	@Override
	public RequestOptions sizeMultiplier(float f)
	{
		return setSizeMultiplier(f);
	}
	
	@Override
	public RequestOptions override(int width, int height)
	{
		return setOverrideSize(width, height);
	}
	
	@Override
	public RequestOptions priority(Priority priority)
	{
		return setPriority(priority);
	}
	
	@Override
	public RequestOptions useAnimationPool(boolean useAnimation)
	{
		return setUseAnimation(useAnimation);
	}
	
	@Override
	public RequestOptions decode(Class resourceClass)
	{
		return setResourceClass(resourceClass);
	}
	
	@Override
	public RequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy)
	{
		return setDiskCacheStrategy(diskCacheStrategy);
	}
	
	@Override
	public RequestOptions downsample(DownsampleStrategy downsampleStrategy)
	{
		return setDownsample(downsampleStrategy);
	}
	
	/**
	 * Raw signature, so the value's type is not checked against the option before setOption
	 * receives it.
	 */
	@Override
	public RequestOptions set(Option option, Object value)
	{
		return setOption(option, value);
	}
	
	@Override
	public RequestOptions transform(Transformation transformation)
	{
		return setTransform(transformation);
	}
	
	@Override
	public RequestOptions apply(BaseRequestOptions o)
	{
		return applyOptions(o);
	}
	
	@Override
	public RequestOptions onlyRetrieveFromCache(boolean b)
	{
		return setOnlyRetrieveFromCache(b);
	}
	
	@Override
	public RequestOptions signature(Key signature)
	{
		return setSignature(signature);
	}
	
	@Override
	public RequestOptions clone()
	{
		return cloneOptions();
	}
}
