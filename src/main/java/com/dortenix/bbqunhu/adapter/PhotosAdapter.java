/*
 * Pages a fixed array of pre-built views in a ViewPager, one view per Image. Each page's main
 * image, thumbnail and progress bar are filled the first time the page is instantiated. Filled
 * pages are cached in viewMap by position, so a page that comes back is only re-added with new
 * layout parameters and its images are not loaded again. destroyItem removes a view from the
 * container but leaves it in the map, and destroyAllItem clears the map and drops it. Most of the
 * other overrides only call the superclass.
 */
package com.dortenix.bbqunhu.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Image;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单张图片adapter
 */
@SuppressLint("UseSparseArrays")
public class PhotosAdapter extends PagerAdapter {
	
	public static final String TAG = PhotosAdapter.class.getName();
	private MApplication app;
	/**
	 * Page views supplied by the caller. Their count sets getCount, and images is indexed by the
	 * same positions, so it needs an entry for every view.
	 */
	private View[] views;
	private List<Image> images;
	/**
	 * Pages that have already been filled, keyed by position. An entry means that page's images
	 * were loaded before.
	 */
	private Map<Integer, View> viewMap;
	public Map<Integer, View> getViewMap() {
		return viewMap;
	}

	private Picasso p;
	private int w152;
	private int h152;
	/**
	 * Screen width and height in pixels. They size the full-screen layout and are the resize
	 * target for images whose size is "1".
	 */
	private int w;
	private int h;
	
	public PhotosAdapter(MApplication app, Context context, View[] views, List<Image> images){
		this.app = app;
		this.views = views;
		this.images = images;
		viewMap = new HashMap<Integer, View>();
		p = Picasso.with(context.getApplicationContext());
		w152 = BFViewUtil.getWidthOrHeight(context, R.dimen.w_152);
		h152 = BFViewUtil.getWidthOrHeight(context, R.dimen.h_152);
		// The cast means the context must be an Activity; any other Context throws
		// ClassCastException here.
		w = BFDeviceUtil.getDisplayW2H((Activity) context)[0];
		h = BFDeviceUtil.getDisplayW2H((Activity) context)[1];
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only removes the view from the ViewPager. The view stays in viewMap so that
		// instantiateItem can reuse it.
		if(object != null && object instanceof View){
			View view = (View) object;
			container.removeView(view);
		}
	}
	
	/**
	 * 清空缓存的view
	 */
	public void destroyAllItem(){
		if(viewMap != null){
			viewMap.clear();
			viewMap = null;
		}
	}

	@Override
	public void finishUpdate(View container) {
		super.finishUpdate(container);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
	}

	@Override
	public int getCount() {
		// The page count comes from the views array, not from the image list.
		return views.length;
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return super.getPageTitle(position);
	}

	@Override
	public float getPageWidth(int position) {
		return super.getPageWidth(position);
	}

	@Override
	public Object instantiateItem(View view, int position) {
		return super.instantiateItem(view, position);
	}

	/*
	 * 首次加载的view缓存到viewMap里，再次进入时只重设布局参数。
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = viewMap.get(position);
		if(view == null){
			view = views[position];
			ImageView img = (ImageView) view.findViewById(R.id.bgImg);
			ImageView smallBgImg = (ImageView) view.findViewById(R.id.smallBgImg);
			// The thumbnail and progress bar start hidden and are shown only for code "0". Codes
			// "1" to "3" draw a bundled building icon into the main image instead.
			smallBgImg.setVisibility(View.GONE);
			ProgressBar bgPb = (ProgressBar) view.findViewById(R.id.bgPb);
			bgPb.setVisibility(View.GONE);
			Image image = images.get(position);
			String imageCode = image.getImgCode();
			if(imageCode.equals("0")){
				smallBgImg.setVisibility(View.VISIBLE);
				bgPb.setVisibility(View.VISIBLE);
				// A size of "1" centers the main image at its natural size and loads the local
				// file into the thumbnail at screen size. A null or any other size stretches the
				// main image to the screen size and loads the BFFileUtil small image at the 152
				// size, with the big square background as placeholder.
				if(images.get(position).getSize() != null && images.get(position).getSize().equals("1")){
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					img.setLayoutParams(params);
					p.load(Uri.parse("file://" + images.get(position).getPath())).resize(w, h).centerCrop().into(smallBgImg);
				}else{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					img.setLayoutParams(params);
					p.load(BFFileUtil.getSmallImage(images.get(position).getPath())).placeholder(app.getBigSquareBg()).resize(w152, h152).centerCrop().into(smallBgImg);
				}
			}
			if(imageCode.equals("1")){
				p.load(R.drawable.ic_qun_home_building).into(img);
			}else if(imageCode.equals("2")){
				p.load(R.drawable.ic_qun_office_building).into(img);
			}else if(imageCode.equals("3")){
				p.load(R.drawable.ic_qun_school_building).into(img);
			}
			// Storing the view marks this position as loaded, so later calls take only the layout
			// branch.
			viewMap.put(position, view);
			
		}else{
			// A reused page already has its images, so only the main image's layout parameters are
			// rebuilt, using the same size rule.
			ImageView img = (ImageView) view.findViewById(R.id.bgImg);
			RelativeLayout.LayoutParams params;
			if(images.get(position).getSize() != null && images.get(position).getSize().equals("1")){
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}else{
				params = new RelativeLayout.LayoutParams(w, h);
			}
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			img.setLayoutParams(params);
		}
		// The view is added to the container on both paths, which balances the removeView in
		// destroyItem.
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so comparing identity is
		// enough.
		return view == object;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		super.restoreState(state, loader);
	}

	@Override
	public Parcelable saveState() {
		return super.saveState();
	}

	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public void startUpdate(View container) {
		super.startUpdate(container);
	}

	@Override
	public void startUpdate(ViewGroup container) {
		super.startUpdate(container);
	}
}
