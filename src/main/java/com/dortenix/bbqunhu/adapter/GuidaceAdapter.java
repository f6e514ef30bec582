/*
 * Pages a fixed array of prebuilt views, using each view itself as the page object: it is attached
 * on instantiate and detached on destroy.
 */
package com.dortenix.bbqunhu.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 引导页适配器：每页是一个已建好的View
 */
public class GuidaceAdapter extends PagerAdapter {

	public static final String TAG = GuidaceAdapter.class.getName();

	private View[] views;

	public GuidaceAdapter(View[] views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * The parent check avoids adding a view that is still attached, since a view can have only one
	 * parent.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views[position];
		if (view.getParent() == null) {
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** 移除所有页面 */
	public void destroyAllItem() {
		// Detaches every page from whatever parent holds it, whether or not the pager already
		// destroyed it.
		for (View view : views) {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
	}
}
