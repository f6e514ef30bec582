/*
 * Shows one row per CityBean with the city name in the given typeface, drawing a divider under
 * every row except the last.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.CityBean;

import java.util.List;

public class CityAdapter extends BaseAdapter
{
	public static final String TAG = CityAdapter.class.getName();
	private List<CityBean> cities;
	private LayoutInflater inflater;
	private Typeface tf;

	private ViewHolder viewHolder;

	static final class ViewHolder
	{
		private TextView city;
		private LinearLayout line;

	}

	public CityAdapter(Context context, ListView listView, List<CityBean> cities, Typeface tf)
	{
		this.inflater = LayoutInflater.from(context);
		this.cities = cities;
		this.tf = tf;
	}

	/**
	 * A null or empty city list reports 0 rows.
	 */
	@Override
	public int getCount()
	{
		if (cities != null && cities.size() > 0)
			return cities.size();
		return 0;
	}

	@Override
	public CityBean getItem(int position)
	{
		return cities.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Inflates the row and sets the typeface only when no recycled view is offered; otherwise it
	 * reuses the holder stored as the view's tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.city_adapter, parent, false);
			viewHolder.city = (TextView) convertView.findViewById(R.id.city);
			viewHolder.city.setTypeface(tf);
			viewHolder.line = (LinearLayout) convertView.findViewById(R.id.line);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CityBean cityBean = this.getItem(position);
		viewHolder.city.setText(cityBean.getName());

		// With five cities, only position 4 hides its divider; the VISIBLE branch is needed
		// because a recycled view may come from a row that had hidden it.
		if (position == this.getCount() - 1)
		{
			viewHolder.line.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.line.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
