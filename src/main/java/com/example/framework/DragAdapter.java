/*
 * Feeds a drag-sortable grid of ImageBean photos, loading each cell with Picasso into a rounded
 * image view. During a drag the grid calls down and up so the surrounding scroll view stops taking
 * the touch events, setHideItem to blank the dragged cell, and reorderItems to move the bean
 * within the list. The images list is held by reference and reordered in place.
 */
package com.example.framework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.ImageBean;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.customview.PersonalScrollView;
import com.dortenix.bbqunhu.customview.RoundCornerImageView;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

public class DragAdapter extends BaseAdapter implements DragGridBaseAdapter{
	public final static String TAG=DragAdapter.class.getName();
	/**
	 * A value of -1 means no cell is hidden; getView makes the cell at this index invisible.
	 */
	private int mHidePosition=-1;// 记录隐藏的item的下标
	private MApplication app;
	private Context context;
	private LayoutInflater inflater;
	private PersonalScrollView scrollView;
	private DragGridView gridview;
	private Picasso picasso;
	private List<ImageBean> images;//要加载的图片信息
	/**
	 * Read from the w_152 and h_152 dimensions and used as Picasso's resize target for path-based
	 * images.
	 */
	private int width,height;//默认图片展示规格
	
	
	
	
	public DragAdapter(MApplication app,Context context,PersonalScrollView scrollView,DragGridView gridview,List<ImageBean> images){
		this.app=app;
		this.context=context;
		this.inflater = LayoutInflater.from(context);
		this.scrollView=scrollView;
		this.gridview=gridview;
		this.images=images;
		this.picasso=Picasso.with(context);
		/** 设置图片规格 */
		width=BFViewUtil.getWidthOrHeight(context, R.dimen.w_152);
		height=BFViewUtil.getWidthOrHeight(context, R.dimen.h_152);
	}

	@Override
	public int getCount() {
		// A null list counts as zero items.
		return (images != null && images.size() > 0) ? images.size() : 0;
	}

	@Override
	public ImageBean getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated for each call rather than reusing convertView.
		View view = inflater.inflate(R.layout.photowallimg, parent,false);
		RoundCornerImageView photoImg=(RoundCornerImageView) view.findViewById(R.id.photoImg);
		
		ImageBean image=getItem(position);
		String type=image.getType();
		String path=image.getPath();
		int resId=image.getResId();
		// Types "0" and "1" load from a path, resized and center-cropped with the big square as
		// placeholder and error image; types "2" and "3" load a resource id without resizing; any
		// other type leaves the image unset.
		if(type.equals("0")){//加载String资源类型的图片
			picasso.load(path)
					.resize(width, height)
					.centerCrop()
					.placeholder(this.app.getBigSquareBg())
			        .noFade()
					.error(this.app.getBigSquareBg())
					.into(photoImg);
		}else if(type.equals("1")){//加载String资源类型的图片
			picasso.load(path)
					.resize(width, height)
					.centerCrop()
					.placeholder(this.app.getBigSquareBg())
			        .noFade()
					.error(this.app.getBigSquareBg())
					.into(photoImg);
		}else if(type.equals("2")){//加载Resource资源类型的图片
			picasso.load(resId).into(photoImg);
		}else if(type.equals("3")){//加载Resource资源类型的图片
			picasso.load(resId).into(photoImg);
		}
		
		// An INVISIBLE cell still takes up its space, so the grid layout does not shift while an
		// item is dragged.
		if(position==mHidePosition){
			view.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}

	@Override
	public void reorderItems(int draggedPosition, int targetPosition) {
		BaseLog.log(TAG,"liudong_reorderItems(),oldPosition:"+draggedPosition+",newPosition:"+targetPosition);
		//后台最后第9位的[添加]图片是由别的初始化完成的，非数据元素中载入，所以需要做如下判定
		if(!getItem(draggedPosition).getType().equals("2")){
			// With 8 items every target is allowed; with any other count, the last index is kept
			// free as the target.
			if(getCount()==8){
				if(draggedPosition!=-1){
					// The swaps move the dragged item one step at a time, e.g. dragging 1 to 3 on
					// [A,B,C,D] swaps (1,2) then (2,3), giving [A,C,D,B]; the remove and add then
					// place B again at index 3.
					ImageBean temp = images.get(draggedPosition); // 改变[draggedPosition]对应的元素位置到[targetPosition]的位置
					if(draggedPosition<targetPosition){
						for(int i=draggedPosition;i<targetPosition;i++){
							Collections.swap(images, i, i+1);
						}
					}else if(draggedPosition>targetPosition){
						for(int i=draggedPosition;i>targetPosition;i--){
							Collections.swap(images, i, i-1);
						}
					}
					
					images.remove(targetPosition);
					images.add(targetPosition, temp);
				}
			}else{//其他数量时最后一位为[添加]资源，不能移动到该位置
				// The last index cannot be a target here, e.g. with 5 items a drop on index 4 is
				// ignored.
				if(targetPosition!=(getCount()-1)){
					if(draggedPosition!=-1){
						ImageBean temp = images.get(draggedPosition); // 改变[draggedPosition]对应的元素位置到[targetPosition]的位置
						if(draggedPosition<targetPosition){
							for(int i=draggedPosition;i<targetPosition;i++){
								Collections.swap(images, i, i+1);
							}
						}else if(draggedPosition>targetPosition){
							for(int i=draggedPosition;i>targetPosition;i--){
								Collections.swap(images, i, i-1);
							}
						}
						
						images.remove(targetPosition);
						images.add(targetPosition, temp);
					}
				}
			}
		}
	}
	
	

	@Override
	public void setHideItem(int which) {
		// notifyDataSetChanged makes getView run again, which applies the new hidden index.
		this.mHidePosition = which;
		notifyDataSetChanged();
		
	}

	@Override
	public void down() {
		if(this.scrollView!=null){
			// Stops the scroll view from intercepting touches so the drag reaches the grid; up()
			// turns interception back on.
			this.scrollView.requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public void up() {
		if(this.scrollView!=null){
			this.scrollView.requestDisallowInterceptTouchEvent(false);
		}
	}

}
