/*
 * Shows small member head portraits in a grid. For each user, the first image's small version is
 * loaded through Picasso at the w_72 by h_72 size, center-cropped, with the small round background
 * as both placeholder and error image. A user with no images leaves an invisible cell that still
 * takes its place.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.User;
import com.meg7.widget.CustomShapeImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 群成员小头像Adapter类
 */
public class GroupMemberHeadportraitAdapter extends BaseAdapter {

	public static final String TAG = GroupMemberHeadportraitAdapter.class
			.getName();

	private MApplication app;
	private LayoutInflater inflater;
	private List<User> users;

	private ViewHolder viewHolder;

	private Picasso p;
	private int w, h;

	static final class ViewHolder {
		private CustomShapeImageView headportrait;// 头像
	}

	public GroupMemberHeadportraitAdapter(MApplication app, Context context,
			List<User> users) {
		this.app = app;
		inflater = LayoutInflater.from(context);
		this.users = users;
		this.p = Picasso.with(context.getApplicationContext());
		this.w = BFViewUtil.getWidthOrHeight(context,R.dimen.w_72);
		this.h = BFViewUtil.getWidthOrHeight(context,R.dimen.h_72);
	}

	@Override
	public int getCount() {
		// A null or empty list gives 0 rows.
		return users != null && users.size() > 0 ? users.size() : 0;
	}

	@Override
	public User getItem(int position) {
		// Positions past the list end throw from List.get.
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridmemberheadportrait,parent, false);
			viewHolder = new ViewHolder();
			viewHolder.headportrait = (CustomShapeImageView) convertView.findViewById(R.id.headportrait);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		List<Image> images = getItem(position).getImages();
		if (images != null && images.size() > 0) {
			viewHolder.headportrait.setVisibility(View.VISIBLE);
			// 使用Picasso库加载头像小图
			p.load(BFFileUtil.getSmallImage(getItem(position).getImages().get(0).getPath())).resize(w, h)
					.centerCrop()
					.placeholder(app.getSmallRoundnessBg())
					.noFade().error(app.getSmallRoundnessBg())
					.into(viewHolder.headportrait);
		} else {
			// INVISIBLE rather than GONE keeps the grid cell's space.
			viewHolder.headportrait.setVisibility(View.INVISIBLE);
		}
		// Each cell's content description is set to the class name.
		convertView.setContentDescription(TAG);
		return convertView;
	}
}
