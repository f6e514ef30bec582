/*
 * Shows a list of places, each row giving the place name and its distance from one fixed Location,
 * with the divider hidden under the last row. Each row view is inflated once and reused through
 * the ViewHolder kept in its tag.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.util.BFNumUtil;

import java.util.List;

import org.gmarz.googleplaces.models.Place;

public class GooglePlaceAdapter extends BaseAdapter {

	public static final String TAG = GooglePlaceAdapter.class.getName();

	private LayoutInflater inflater;
	private Location location;
	private List<Place> places;
	private Typeface tf;

	public GooglePlaceAdapter(Context context, List<Place> places,
			Location location, Typeface tf) {
		this.inflater = LayoutInflater.from(context);
		this.places = places;
		this.location = location;
		this.tf = tf;
	}

	@Override
	public int getCount() {
		return (null != places && places.size() > 0) ? places.size() : 0;
	}

	@Override
	public Place getItem(int position) {
		return places.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.place_adapter,
					parent, false);
			viewHolder = new ViewHolder();
			
			viewHolder.placeName = (TextView) convertView.findViewById(R.id.placeName);
			viewHolder.placeDistance = (TextView) convertView.findViewById(R.id.placeDistance);
			viewHolder.km = (TextView) convertView.findViewById(R.id.km);
			// The km label only gets the typeface; its text comes from the layout.
			viewHolder.placeName.setTypeface(tf);
			viewHolder.placeDistance.setTypeface(tf);
			viewHolder.km.setTypeface(tf);
			
			viewHolder.line = (LinearLayout) convertView.findViewById(R.id.line);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Place p = getItem(position);
		viewHolder.placeName.setText(p.getName());
		// The getDistanceTo result is divided by 1000.0 before formatting, so 2345 becomes 2.345,
		// which BFNumUtil turns into the shown text.
		viewHolder.placeDistance.setText(BFNumUtil.exactitudeDoubleToString(p.getDistanceTo(
				location) / 1000.0));
		
		// A recycled view may have been the last row, so visibility is set both ways on every
		// bind.
		if (position == getCount() - 1) {
			viewHolder.line.setVisibility(View.GONE);
		} else {
			viewHolder.line.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Scratch holder reassigned by each getView call before use.
	 */
	private ViewHolder viewHolder;

	static final class ViewHolder {
		private TextView placeName;
		private TextView placeDistance;
		private TextView km;
		private LinearLayout line;
	}

}
