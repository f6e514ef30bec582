/*
 * Shows a grid of Image entries, each in one rounded image view. Type 0 draws a bundled
 * add-picture icon, and types 1 and 2 load the picture from its local file path at a fixed cell
 * size. Views are recycled through a ViewHolder stored in the view's tag, and every load goes
 * through the shared Picasso instance.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.customview.RoundCornerImageView;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Image;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 个人机构相册适配器
 */
public class PhotoAdapter extends BaseAdapter {
	
	public static final String TAG = PhotoAdapter.class.getName();
	private LayoutInflater inflater;
	private List<Image> images;
	private Picasso p;
	/**
	 * The target pixel size comes from the 152 dimension resources. Local files are decoded at
	 * this size and center-cropped to fill the cell.
	 */
	private int w;
	private int h;
	private ViewHolder viewHolder;
	@SuppressWarnings("unused")
	private Context context;
	
	public PhotoAdapter(Context context, List<Image> images){
		this.context = context;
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
		int type = img.getType();
		String path = img.getPath();
		if(type == 0){
			p.load(R.drawable.icon_addpic_focused).into(viewHolder.photoImg);
		}else if(type == 1){
			p.load(Uri.parse("file://" + path)).resize(w, h).centerCrop().noFade().into(viewHolder.photoImg);
		}else if(type == 2){
			p.load(Uri.parse("file://" + path)).resize(w, h).centerCrop().noFade().into(viewHolder.photoImg);
		}
		
		return convertView;
	}
	
	static final class ViewHolder{
		private RoundCornerImageView photoImg;
	}

}
