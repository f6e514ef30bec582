/*
 * Stand-in for CustomShapeImageView (com.meg7.widget), a shaped image view library that no package
 * registry serves. Own code, written from the app's callers: the app shows round head portraits.
 */
package com.meg7.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * An image view drawn inside a circle (head portraits). Lists load its picture through
 * getTarget(): once setLruCache has named a cache and key, the loaded bitmap is put in that cache
 * under the key and then shown, so the next bind finds it in the cache.
 */
public class CustomShapeImageView extends ImageView {
	private final Path clipPath = new Path();

	private LruCache cache;
	private CustomShapeImageView cacheView;
	private String cacheKey;

	/** Picasso keeps only a weak reference to a Target: the view holds it. */
	private final Target target = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			if (cache != null && cacheKey != null) {
				cache.set(cacheKey, bitmap);
			}
			cacheView.setImageBitmap(bitmap);
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			if (errorDrawable != null) {
				cacheView.setImageDrawable(errorDrawable);
			}
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			if (placeHolderDrawable != null) {
				cacheView.setImageDrawable(placeHolderDrawable);
			}
		}
	};

	public CustomShapeImageView(Context context) {
		this(context, null);
	}

	public CustomShapeImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomShapeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		cacheView = this;
	}

	public void setLruCache(LruCache cache, CustomShapeImageView view, String key) {
		this.cache = cache;
		this.cacheView = view;
		this.cacheKey = key;
	}

	public Target getTarget() {
		return target;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		clipPath.reset();
		clipPath.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
