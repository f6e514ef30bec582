package com.dortenix.bbqunhu.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * 圆角图片(群头像、照片墙)。列表滚动停下后由Picasso载入小图：setLruCache给出缓存和键，
 * getTarget()收到的图片先放进缓存，再显示出来，下次getView直接从缓存取。
 */
public class RoundCornerImageView extends ImageView {
	/** 圆角半径(dp) */
	private static final float RADIUS_DP = 6f;

	private final Path clipPath = new Path();
	private final RectF rect = new RectF();
	private float radius;

	private LruCache cache;
	private RoundCornerImageView cacheView;
	private String cacheKey;

	/** Picasso只弱引用Target，所以由本控件持有 */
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

	public RoundCornerImageView(Context context) {
		this(context, null);
	}

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
		cacheView = this;
	}

	/**
	 * @param cache 载入的图片存放的缓存
	 * @param view 显示图片的控件
	 * @param key 缓存键(与getView读缓存时的键相同)
	 */
	public void setLruCache(LruCache cache, RoundCornerImageView view, String key) {
		this.cache = cache;
		this.cacheView = view;
		this.cacheKey = key;
	}

	public Target getTarget() {
		return target;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
