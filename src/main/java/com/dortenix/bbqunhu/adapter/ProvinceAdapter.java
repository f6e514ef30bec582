/*
 * Feeds an ExpandableListView with provinces as groups and each province's cities as children,
 * inflating province_adapter and city_adapter rows and reusing recycled rows through holder
 * objects stored as view tags. Group and child lookups guard against a null province list, a null
 * province and a null or empty city list, answering 0 or null instead. The given typeface is
 * applied once, when a row is first inflated, and the divider under a city row is hidden on the
 * last city of its group.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.CityBean;
import com.dortenix.bbqunhu.bean.ProvinceBean;

import java.util.List;

/**
 * 省份和站点适配器 
 */
public class ProvinceAdapter extends BaseExpandableListAdapter{
	private LayoutInflater inflater;
	private List<ProvinceBean> provinces;
	public static final String TAG = ProvinceAdapter.class.getName();
	private Typeface tf;
	/**
	 * Shared holder fields; each getGroupView or getChildView call overwrites them with the holder
	 * of the row being bound, so they only hold meaning during that call.
	 */
	private GroupViewHolder groupViewHolder;
    private ChildViewHolder childViewHolder;
		
	public ProvinceAdapter(Context  context, ExpandableListView expandableListView, List<ProvinceBean> provinces, Typeface tf) { 
		this.inflater = LayoutInflater.from(context);
		this.provinces = provinces;
		this.tf = tf;
	}
	@Override
	public CityBean getChild(int groupPosition, int childPosition) {
		// Any null step, or an empty city list, gives null rather than an item.
		return (provinces != null && provinces.get(groupPosition) != null  && provinces.get(groupPosition).getCitys() != null && provinces.get(groupPosition).getCitys().size() > 0)?provinces.get(groupPosition).getCitys().get(childPosition):null;
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		// Uses the same guard as getChild, so a province whose city list is null or empty reports
		// 0 children.
		return (provinces != null && provinces.get(groupPosition) != null  && provinces.get(groupPosition).getCitys() != null && provinces.get(groupPosition).getCitys().size() > 0)?provinces.get(groupPosition).getCitys().size():0;
	}
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Only a fresh inflation looks up the views and sets the typeface; a recycled row already
		// carries both in its tagged holder.
		if (convertView == null) {
			childViewHolder = new ChildViewHolder();
			convertView = inflater.inflate(R.layout.city_adapter, parent, false);
			childViewHolder.city = (TextView) convertView.findViewById(R.id.city);
			childViewHolder.city.setTypeface(tf);
			childViewHolder.line = (LinearLayout) convertView.findViewById(R.id.line);
			convertView.setTag(childViewHolder);
		} else {
			childViewHolder = (ChildViewHolder) convertView.getTag();
		}
		CityBean cityBean = getChild(groupPosition, childPosition);
		// A null city leaves the text the recycled row last showed.
		if(cityBean != null){
			childViewHolder.city.setText(cityBean.getName());
		}
		// With 4 cities the divider is hidden at childPosition 3 and shown at 0 to 2; both
		// branches are needed because a recycled row keeps its last visibility.
		if(childPosition == getChildrenCount(groupPosition) - 1){
			childViewHolder.line.setVisibility(View.GONE);
		}else{
			childViewHolder.line.setVisibility(View.VISIBLE);
		}
		convertView.setContentDescription(TAG);
		return convertView;
	}
	@Override
	public ProvinceBean getGroup(int groupPosition) {
		// An empty list yields null, as does a null one.
		return (provinces != null && provinces.size() > 0)?provinces.get(groupPosition):null;
	}
	@Override
	public int getGroupCount() {
		return (provinces != null && provinces.size() > 0)?provinces.size():0;
	}
	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions, so they change when the list changes, which is why hasStableIds
		// answers false.
		return groupPosition;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			groupViewHolder = new GroupViewHolder();
			convertView = inflater.inflate(R.layout.province_adapter, parent, false);
			groupViewHolder.topLineLayout = (LinearLayout) convertView.findViewById(R.id.topLineLayout);
			groupViewHolder.province = (TextView) convertView.findViewById(R.id.province);
			groupViewHolder.province.setTypeface(tf);
			groupViewHolder.bottomLineLayout = (LinearLayout) convertView.findViewById(R.id.bottomLineLayout);
			convertView.setTag(groupViewHolder);
		} else {
			groupViewHolder = (GroupViewHolder) convertView.getTag();
		}
		ProvinceBean provinceBean = getGroup(groupPosition);
		groupViewHolder.province.setText(provinceBean.getName());
		return convertView;
	}
	@Override
	public boolean hasStableIds() {
		return false;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets clicks on city rows be delivered as child clicks.
		return true;
	}
	
	/**
     * 一级布局容器
     */
    static final class GroupViewHolder {
    	private LinearLayout topLineLayout;
    	private TextView province;
    	private LinearLayout bottomLineLayout;
    }
    
    /**
     * 二级布局容器
     */
    static final class ChildViewHolder {
    	private TextView city;
    	private LinearLayout line;
    }
}
