/*
 * Shows one row per group class with its name and, below it, a grid of that class's tags. The
 * outer getView binds each row and installs a fresh inner TagAdapter that remembers the row
 * position. Each tag cell stores its own position in the button's tag, so a click can report both
 * indices to the handler supplied by the caller. The given Typeface is applied to every text view
 * as it is built or bound.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.group.SearchGroupActivity;
import com.calnotia.modules.hessian.entity.GroupClass;
import com.calnotia.modules.hessian.entity.GroupTag;

import java.util.List;

/**
 * 群分类适配器：每行一个分类及其标签，点击标签向handler发送what为6的消息，
 * Bundle中为分类下标(GC_INDEX)和标签下标(GT_INDEX)
 */
public class GroupClassAdapter extends BaseAdapter {

	public static final String TAG = GroupClassAdapter.class.getName();

	private LayoutInflater inflater;
	private List<GroupClass> gcs;
	private Handler handler;
	private Typeface tf;

	/**
	 * Holder for the row being bound, reassigned on every getView call, either newly built or
	 * taken from the recycled view's tag.
	 */
	private ViewHolder viewHolder;

	public GroupClassAdapter(Context context, List<GroupClass> gcs, ListView listView, Handler handler, Typeface tf) {
		this.inflater = LayoutInflater.from(context);
		this.gcs = gcs;
		this.handler = handler;
		this.tf = tf;
	}

	@Override
	public int getCount() {
		// A null or empty list gives 0, so the list shows no rows instead of failing.
		return (gcs != null && gcs.size() > 0) ? gcs.size() : 0;
	}

	@Override
	public GroupClass getItem(int position) {
		return gcs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pc_adapter, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.name.setTypeface(tf);
			viewHolder.gridView = (GridView) convertView.findViewById(R.id.listview_item_gridview);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		GroupClass gc = getItem(position);
		viewHolder.name.setText(gc.getName());
		// A new inner adapter is made on every bind because a recycled row may now show a
		// different class; passing position lets tag clicks report which class they belong to.
		viewHolder.gridView.setAdapter(new TagAdapter(position, gc.getTags()));
		return convertView;
	}

	/**
	 * 二级分类(标签)适配器
	 */
	private final class TagAdapter extends BaseAdapter implements View.OnClickListener {

		/**
		 * Index of the owning class row in gcs, sent as GC_INDEX.
		 */
		private int gcIndex;
		private List<GroupTag> tags;

		TagAdapter(int gcIndex, List<GroupTag> tags) {
			this.gcIndex = gcIndex;
			this.tags = tags;
		}

		@Override
		public int getCount() {
			return (tags != null && tags.size() > 0) ? tags.size() : 0;
		}

		@Override
		public GroupTag getItem(int position) {
			return tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sc_adapter, parent, false);
			}
			TextView button = (TextView) convertView.findViewById(R.id.gridview_item_button);
			button.setTypeface(tf);
			button.setText(getItem(position).getName());
			// The tag is reset on every bind, so a recycled cell reports its current position and
			// not the one it was first built for.
			button.setTag(position);
			button.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putInt(SearchGroupActivity.GC_INDEX, gcIndex);
			bundle.putInt(SearchGroupActivity.GT_INDEX, (Integer) v.getTag());
			// The Bundle travels in msg.obj, not in the message's data bundle, so the receiver
			// must cast obj. For example, tapping the third tag of the first class sends GC_INDEX
			// 0 and GT_INDEX 2.
			Message msg = handler.obtainMessage(6, bundle);
			handler.sendMessage(msg);
		}
	}

	static final class ViewHolder {
		private TextView name;
		private GridView gridView;
	}
}
