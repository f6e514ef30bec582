/*
 * Lists groups, one row each, with a picture chosen by the first image's imgCode, the group name,
 * and an owner badge. Code "0" loads the small network image through Picasso, and "1" to "3" load
 * built-in building drawables. The badge shows when relations is "2", and the divider is hidden on
 * the last row.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.customview.RoundCornerImageView;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Image;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 加入群组Adapter类
 */
public class JoinGroupAdapter extends BaseAdapter {

	public static final String TAG = JoinGroupAdapter.class.getName();

	private MApplication app;
	private LayoutInflater inflater;
	private List<Group> groups;// 群的数据
	private Typeface tf;

	private ViewHolder viewHolder;

	private Picasso p;
	private int w, h;

	static final class ViewHolder {
		private RoundCornerImageView headPortrait;// 群图片
		private TextView groupName;// 群名称
		private ImageView groupMaster;// 是否是群主
		private LinearLayout line;
	}

	public JoinGroupAdapter(MApplication app, Context context,
			List<Group> groups, Typeface tf) {
		this.app = app;
		inflater = LayoutInflater.from(context);
		this.groups = groups;
		this.tf = tf;
		this.p = Picasso.with(context.getApplicationContext());
		this.w = BFViewUtil.getWidthOrHeight(context,R.dimen.w_56);
		// Both sizes come from the same w_56 dimension, so the picture is loaded square.
		this.h = BFViewUtil.getWidthOrHeight(context,R.dimen.w_56);
	}

	@Override
	public int getCount() {
		return groups != null && groups.size() > 0 ? groups.size() : 0;
	}

	@Override
	public Group getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.joingroup_adapter, parent,false);
			viewHolder = new ViewHolder();
			viewHolder.headPortrait = (RoundCornerImageView) convertView.findViewById(R.id.headPortrait);
			viewHolder.groupName = (TextView) convertView.findViewById(R.id.groupName);
			viewHolder.groupName.setTypeface(tf);
			viewHolder.groupMaster = (ImageView) convertView.findViewById(R.id.groupMaster);
			viewHolder.line = (LinearLayout) convertView.findViewById(R.id.line);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Group group = getItem(position);
		// Assumes every group has at least one image with a non-null imgCode; otherwise this line
		// throws. For codes other than "0" to "3", no picture load is issued.
		String imgCode = group.getImages().get(0).getImgCode();
		if (imgCode.equals("0")) {
			// 使用Picasso库加载群图片小图
			p.load(BFFileUtil.getSmallImage(group.getImages().get(0).getPath())).resize(w, h)
					.centerCrop()
					.placeholder(app.getSmallSquareBg()).noFade()
					.error(app.getSmallSquareBg())
					.into(viewHolder.headPortrait);
		} else if (imgCode.equals("1")) {
			// 图片为住宅
			p.load(R.drawable.ic_qun_home_building).into(viewHolder.headPortrait);
		} else if (imgCode.equals("2")) {
			// 图片为写字楼
			p.load(R.drawable.ic_qun_office_building).into(viewHolder.headPortrait);
		} else if (imgCode.equals("3")) {
			// 图片为学校
			p.load(R.drawable.ic_qun_school_building).into(viewHolder.headPortrait);
		}
		viewHolder.groupName.setText(group.getName());

		String relations = group.getRelations();
		// A null relations value counts as not the owner.
		if (relations != null && relations.equals("2")) {
			viewHolder.groupMaster.setVisibility(View.VISIBLE);
		} else {
			viewHolder.groupMaster.setVisibility(View.GONE);
		}

		// The last row hides its divider; with 4 groups, this is position 3.
		if (position == getCount() - 1) {
			viewHolder.line.setVisibility(View.GONE);
		} else {
			viewHolder.line.setVisibility(View.VISIBLE);
		}

		// Each row's content description is set to the class name.
		convertView.setContentDescription(TAG);
		return convertView;
	}
}
