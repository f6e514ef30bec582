/*
 * Lists POI search results from the AMap SDK, one row per place with its title and its distance.
 * The distance is converted from metres to kilometres and formatted by BFNumUtil. The divider line
 * under each row is hidden on the last row only.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.util.BFNumUtil;

import java.util.List;

/**
 * 附近地点适配器：高德POI名称及其与搜索中心的距离(km)
 */
public class PlaceAdapter extends BaseAdapter {

	public static final String TAG = PlaceAdapter.class.getName();

	private LayoutInflater inflater;
	private List<PoiItem> poiItems;
	private Typeface tf;

	/**
	 * Holder for the row being bound, replaced on every getView call.
	 */
	private ViewHolder viewHolder;

	public PlaceAdapter(Context context, List<PoiItem> poiItems, Typeface tf) {
		this.inflater = LayoutInflater.from(context);
		this.poiItems = poiItems;
		this.tf = tf;
	}

	@Override
	public int getCount() {
		// A null or empty list gives 0 rows.
		return (null != poiItems && poiItems.size() > 0) ? poiItems.size() : 0;
	}

	@Override
	public PoiItem getItem(int position) {
		return poiItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.place_adapter, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.placeName = (TextView) convertView.findViewById(R.id.placeName);
			viewHolder.placeDistance = (TextView) convertView.findViewById(R.id.placeDistance);
			viewHolder.km = (TextView) convertView.findViewById(R.id.km);
			viewHolder.placeName.setTypeface(tf);
			viewHolder.placeDistance.setTypeface(tf);
			viewHolder.km.setTypeface(tf);
			viewHolder.line = (LinearLayout) convertView.findViewById(R.id.line);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The distance is divided by 1000.0 as a double, so 1250 m becomes 1.25 before it is
		// formatted.
		PoiItem poiItem = getItem(position);
		viewHolder.placeName.setText(poiItem.getTitle());
		// 距离为米，显示为公里
		viewHolder.placeDistance.setText(BFNumUtil.exactitudeDoubleToString(poiItem.getDistance() / 1000.0));

		// Because rows are recycled, every row except the last must set the divider visible again,
		// or a reused last row would keep it hidden.
		if (position == getCount() - 1) {
			viewHolder.line.setVisibility(View.GONE);
		} else {
			viewHolder.line.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	static final class ViewHolder {
		private TextView placeName;
		private TextView placeDistance;
		private TextView km;
		private LinearLayout line;
	}
}
