package com.ixrator.funklips;

import android.graphics.Bitmap;

import com.bumptech.glide.f.e_2;
import com.bumptech.glide.i;
import com.bumptech.glide.load.d.a.j;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.l;

/**
 * Extension of {@link e_2} that returns its own type from the option methods.
 */
@SuppressWarnings("unused")
public final class GlideRequestOptions extends e_2 implements Cloneable
{
	/**
	 * Each parent override below forwards to a named setter, and each setter calls super, so the
	 * pair never loops. Calling this instead of super inside a setter would recurse forever.
	 */
	public GlideRequestOptions()
	{
	}
	
	public final GlideRequestOptions setSizeMultiplier(float f)
	{
		// The cast holds only while the parent method returns an instance of this class.
		return (GlideRequestOptions) super.a(f);
	}
	
	public final GlideRequestOptions setOverrideSize(int width, int height)
	{
		return (GlideRequestOptions) super.a(width, height);
	}
	
	public final GlideRequestOptions applyOptions(e_2 o)
	{
		return (GlideRequestOptions) super.a(o);
	}
	
	public final GlideRequestOptions setPriority(i priority)
	{
		return (GlideRequestOptions) super.a(priority);
	}
	
	public final GlideRequestOptions setDownsample(j downsampleStrategy)
	{
		return (GlideRequestOptions) super.a(downsampleStrategy);
	}
	
	public final <T> GlideRequestOptions setOption(h<T> option, T value)
	{
		return (GlideRequestOptions) super.a(option, value);
	}
	
	public final GlideRequestOptions setTransform(l<Bitmap> l)
	{
		return (GlideRequestOptions) super.a(l);
	}
	
	public final GlideRequestOptions setDiskCacheStrategy(com.bumptech.glide.load.b.i diskCacheStrategy)
	{
		return (GlideRequestOptions) super.b(diskCacheStrategy);
	}
	
	public final GlideRequestOptions setSignature(g signature)
	{
		return (GlideRequestOptions) super.b(signature);
	}
	
	public final GlideRequestOptions setResourceClass(Class<?> cls)
	{
		return (GlideRequestOptions) super.b(cls);
	}
	
	public final GlideRequestOptions setUseAnimation(boolean useAnimation)
	{
		return (GlideRequestOptions) super.a(useAnimation);
	}
	
	public final GlideRequestOptions setOnlyRetrieveFromCache(boolean flag)
	{
		return (GlideRequestOptions) super.b(flag);
	}
	
	@Override
	public final GlideRequestOptions d()
	{
		return (GlideRequestOptions) super.d();
	}
	
	@Override
	public final GlideRequestOptions e()
	{
		return (GlideRequestOptions) super.e();
	}
	
	@Override
	public final GlideRequestOptions f()
	{
		return (GlideRequestOptions) super.f();
	}
	
	@Override
	public final GlideRequestOptions g()
	{
		return (GlideRequestOptions) super.g();
	}
	
	@Override
	public final GlideRequestOptions h()
	{
		return (GlideRequestOptions) super.h();
	}
	
	public final GlideRequestOptions cloneOptions()
	{
		// Calls super.a() directly. Both a() and clone() route here, so calling this.a() would
		// loop.
		return (GlideRequestOptions) super.a();
	}
	
	@Override
	public e_2 a(float f)
	{
		return setSizeMultiplier(f);
	}
	
	@Override
	public e_2 a(int width, int height)
	{
		return setOverrideSize(width, height);
	}
	
	@Override
	public e_2 a(i priority)
	{
		return setPriority(priority);
	}
	
	@Override
	public e_2 a(boolean useAnimation)
	{
		return setUseAnimation(useAnimation);
	}
	
	@Override
	public e_2 b(Class resourceClass)
	{
		return setResourceClass(resourceClass);
	}
	
	@Override
	public e_2 b(com.bumptech.glide.load.b.i diskCacheStrategy)
	{
		return setDiskCacheStrategy(diskCacheStrategy);
	}
	
	@Override
	public e_2 a(j downsampleStrategy)
	{
		return setDownsample(downsampleStrategy);
	}
	
	@Override
	public e_2 a(h option, Object value)
	{
		return setOption(option, value);
	}
	
	@Override
	public e_2 a(l transformation)
	{
		return setTransform(transformation);
	}
	
	@Override
	public e_2 a(e_2 o)
	{
		return applyOptions(o);
	}
	
	@Override
	public e_2 b(boolean b)
	{
		return setOnlyRetrieveFromCache(b);
	}
	
	@Override
	public e_2 b(g signature)
	{
		return setSignature(signature);
	}
	
	/**
	 * Returns the same copy as a(), typed as this class.
	 */
	@Override
	public Object clone()
	{
		return cloneOptions();
	}
	
	@Override
	public e_2 a()
	{
		return cloneOptions();
	}
}
