package com.ixrator.funklips;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.d_2;
import com.bumptech.glide.f.e_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;
import com.bumptech.glide.m;

/**
 * Extension of {@link k} that returns its own type from the builder methods.
 */
public class GlideRequestBuilder<TranscodeType> extends k<TranscodeType>
		implements Cloneable
{
	
	/**
	 * Package-private; instances are created by GlideRequestManager.asResource.
	 */
	GlideRequestBuilder(com.bumptech.glide.e_2 glide, l requestManager,
	                    Class<TranscodeType> transcodeClass, Context context)
	{
		super(glide, requestManager, transcodeClass, context);
	}
	
	public GlideRequestBuilder<TranscodeType> applyOptions(e_2 o)
	{
		// Each parent override below forwards to its named method, which calls super. The cast
		// holds only while the parent returns an instance of this class.
		return (GlideRequestBuilder<TranscodeType>) super.a(o);
	}
	
	public GlideRequestBuilder<TranscodeType> setTransitionOptions(
			m<?, ? super TranscodeType> m)
	{
		return (GlideRequestBuilder<TranscodeType>) super.a(m);
	}
	
	public GlideRequestBuilder<TranscodeType> load(Object object)
	{
		return (GlideRequestBuilder<TranscodeType>) super.a(object);
	}
	
	public GlideRequestBuilder<TranscodeType> loadString(String string)
	{
		return (GlideRequestBuilder<TranscodeType>) super.a(string);
	}
	
	public GlideRequestBuilder<TranscodeType> loadDrawable(Drawable drawable)
	{
		return (GlideRequestBuilder<TranscodeType>) super.a(drawable);
	}
	
	public GlideRequestBuilder<TranscodeType> setRequestListener(d_2<TranscodeType> l)
	{
		return (GlideRequestBuilder<TranscodeType>) super.a(l);
	}
	
	public GlideRequestBuilder<TranscodeType> cloneBuilder()
	{
		// Calls super.b() directly, so b() and clone(), which both route here, do not loop.
		return (GlideRequestBuilder<TranscodeType>) super.b();
	}
	
	public GlideRequestBuilder<TranscodeType> addRequestListener(d_2<TranscodeType> l)
	{
		return (GlideRequestBuilder<TranscodeType>) super.b(l);
	}
	
	@Override
	public k a(e_2 o)
	{
		return applyOptions(o);
	}
	
	@Override
	public k a(m m)
	{
		return setTransitionOptions(m);
	}
	
	@Override
	public k a(Object object)
	{
		return load(object);
	}
	
	@Override
	public k a(String string)
	{
		return loadString(string);
	}
	
	@Override
	public k a(Drawable drawable)
	{
		return loadDrawable(drawable);
	}
	
	@Override
	public k a(d_2 l)
	{
		return setRequestListener(l);
	}
	
	@Override
	public k b(d_2 l)
	{
		return addRequestListener(l);
	}
	
	@Override
	public k b()
	{
		return cloneBuilder();
	}
	
	@Override
	public Object clone()
	{
		return cloneBuilder();
	}
}
