/*
 * Shows a grid of Image entries in rounded cells. Each entry's imgCode chooses between a remote
 * thumbnail and one of three bundled building icons. Cells are recycled through a ViewHolder
 * stored in the view's tag, and every image goes through the shared Picasso instance.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.customview.RoundCornerImageView;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Image;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 目格Adapter
 */
public class PhotoWallAdapter extends BaseAdapter {
	
	public static final String TAG = PhotoWallAdapter.class.getName();
	private MApplication app;
	private LayoutInflater inflater;
	private List<Image> images;
	private Picasso p;
	/**
	 * The cell size comes from the 152 dimension resources and is used to resize thumbnails before
	 * they are shown.
	 */
	private int w;
	private int h;
	private ViewHolder viewHolder;
	
	public PhotoWallAdapter(MApplication app, Context context, List<Image> images){
		this.app = app;
		inflater = LayoutInflater.from(context);
		this.images = images;
		p = Picasso.with(context.getApplicationContext());
		w = BFViewUtil.getWidthOrHeight(context, R.dimen.w_152);
		h = BFViewUtil.getWidthOrHeight(context, R.dimen.h_152);
	}
	
	@Override
	public int getCount() {
		if(images != null && images.size() > 0){
			return images.size();
		}
		return 0;
	}

	@Override
	public Image getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.photowallimg, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.photoImg = (RoundCornerImageView) convertView.findViewById(R.id.photoImg);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Image img = getItem(position);
		String imageCode = img.getImgCode();
		// Code "0" loads the small-image address that BFFileUtil derives from the path,
		// center-cropped to the cell size, with the big square background as both placeholder and
		// error image. Codes "1" to "3" load home, office and school building icons. Any other
		// code loads nothing.
		if(imageCode.equals("0")){
			p.load(BFFileUtil.getSmallImage(img.getPath())).resize(w, h).centerCrop().placeholder(app.getBigSquareBg()).noFade().error(app.getBigSquareBg()).into(viewHolder.photoImg);
		}else if(imageCode.equals("1")){
			p.load(R.drawable.ic_qun_home_building).into(viewHolder.photoImg);
		}else if(imageCode.equals("2")){
			p.load(R.drawable.ic_qun_office_building).into(viewHolder.photoImg);
		}else if(imageCode.equals("3")){
			p.load(R.drawable.ic_qun_school_building).into(viewHolder.photoImg);
		}
		// Every cell gets the class name as its content description, so all cells carry the same
		// text.
		convertView.setContentDescription(TAG);
		
		return convertView;
	}
	
	static final class ViewHolder{
		private RoundCornerImageView photoImg;
	}

}
