/*
 * Lists constellation names beside radio buttons whose checked state comes from a parallel boolean
 * array, with a divider under every row except the last.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;

public class ConstellationAdapter extends BaseAdapter
{
	public static final String TAG = ConstellationAdapter.class.getName();
	private String[] constellations;
	/**
	 * Indexed like constellations. The adapter only reads it, so a caller holding the same array
	 * can change the states and refresh the list.
	 */
	private boolean[] checkedStates;
	private LayoutInflater inflater;
	private Typeface tf;

	private ViewHolder viewHolder;

	static final class ViewHolder
	{
		private TextView constellationVal;
		private RadioButton isChecked;
		private LinearLayout line;

	}

	public ConstellationAdapter(Context context, String[] constellations, boolean[] checkedStates, Typeface tf)
	{
		this.inflater = LayoutInflater.from(context);
		this.constellations = constellations;
		this.checkedStates = checkedStates;
		this.tf = tf;
	}

	@Override
	public int getCount()
	{
		// The row count comes from the names alone, so checkedStates must be at least as long, or
		// getBooleanItem throws ArrayIndexOutOfBoundsException.
		if (constellations != null)
			return constellations.length;
		return 0;
	}

	@Override
	public String getItem(int position)
	{
		return constellations[position];
	}

	/**
	 * Checked state for one row, read by getView on every bind.
	 */
	public boolean getBooleanItem(int position)
	{
		return this.checkedStates[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.constellation_adapter, parent, false);
			viewHolder.constellationVal = (TextView) convertView.findViewById(R.id.constellationVal);
			viewHolder.constellationVal.setTypeface(tf);
			viewHolder.isChecked = (RadioButton) convertView.findViewById(R.id.isChecked);
			viewHolder.line = (LinearLayout) convertView.findViewById(R.id.line);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String constellation = this.getItem(position);
		viewHolder.constellationVal.setText(constellation);
		boolean checked = this.getBooleanItem(position);
		// Both branches set the button, because a recycled row still carries the state of the row
		// it last showed.
		if (checked)
		{
			viewHolder.isChecked.setChecked(true);
		}
		else
		{
			viewHolder.isChecked.setChecked(false);
		}
		// For 12 names, only position 11 hides its divider, and every other row sets it visible
		// again.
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
