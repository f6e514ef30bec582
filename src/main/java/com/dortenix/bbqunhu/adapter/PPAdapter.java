/*
 * Lists PPBean entries as rows, each with an icon and a label chosen from the bean's pId and a
 * radio button that mirrors its checked flag. Rows are recycled through a ViewHolder stored in the
 * view's tag. The type string given at construction only changes the label shown when pId is 0.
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.PPBean;
import com.dortenix.bbqunhu.util.BFViewFactory;

import java.util.List;

/**
 * 职业权限表适配器
 */
public class PPAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<PPBean> pps;
	private Typeface tf;
	/**
	 * Only checked for null: when it is set, rows with pId 0 get one label text, and otherwise
	 * they get another.
	 */
	private String type;
	private ViewHolder viewHolder;
	
	public PPAdapter(Context context, List<PPBean> pps, Typeface tf, String type){
		inflater = LayoutInflater.from(context);
		this.pps = pps;
		this.tf = tf;
		this.type = type;
	}
	
	@Override
	public int getCount() {
		if(pps != null && pps.size() > 0){
			return pps.size();
		}
		return 0;
	}

	@Override
	public PPBean getItem(int position) {
		// Indexes the list directly. The ListView asks only for positions below getCount, which is
		// 0 when the list is null.
		return pps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.pp_adapter, parent, false);
			viewHolder.professional = (ImageView) convertView.findViewById(R.id.professional);
			viewHolder.professionalVal = (TextView) convertView.findViewById(R.id.professionalVal);
			viewHolder.professionalVal.setTypeface(tf);
			viewHolder.isChecked = (RadioButton) convertView.findViewById(R.id.isChecked);
			viewHolder.line = (LinearLayout) convertView.findViewById(R.id.line);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		PPBean pp = getItem(position);
		// For a non-zero pId, BFViewFactory picks both the icon background and the label. For pId
		// 0 the icon is made INVISIBLE, which keeps its space in the layout.
		if(pp.getpId() != 0){
			viewHolder.professional.setVisibility(View.VISIBLE);
			BFViewFactory.setProfessionalBg(viewHolder.professional, pp.getpId());
			BFViewFactory.setProfessionalVal(viewHolder.professionalVal, pp.getpId());
		}else{
			viewHolder.professional.setVisibility(View.INVISIBLE);
			if(type != null){
				viewHolder.professionalVal.setText("\u4e0d\u9650");
			}else{
				viewHolder.professionalVal.setText("\u65e0");
			}
		}
		// The radio button is set on every bind, to true or to false, because a recycled row would
		// otherwise keep the previous row's state.
		boolean isChecked = pp.isCheked();
		if(isChecked)
			viewHolder.isChecked.setChecked(true);
		else
			viewHolder.isChecked.setChecked(false);
		// The divider line is hidden only under the last row. With 3 entries, positions 0 and 1
		// show it and position 2 does not.
		if(position == getCount() - 1){
			viewHolder.line.setVisibility(View.GONE);
		}else{
			viewHolder.line.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	static final class ViewHolder{
		private ImageView professional;
		private TextView professionalVal;
		private RadioButton isChecked;
		private LinearLayout line;
	}

}
