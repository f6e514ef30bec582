/*
 * Shows one row per record with its author's name, profile tags, content, creation time and
 * comment count. Each bind resets the avatar to the app's small round background and tags it with
 * the row position; no avatar image is loaded here. Several user fields are stored as strings and
 * parsed as ints while binding.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.util.BFViewFactory;
import com.calnotia.modules.hessian.entity.Record;
import com.calnotia.modules.hessian.entity.User;

import java.util.List;

public class DynamicListAdapter extends BaseAdapter
{
	public static final String TAG = DynamicListAdapter.class.getName();
	private MApplication app;
	private List<Record> records;
	private LayoutInflater inflater;
	private ViewHolder viewHolder;

	static final class ViewHolder
	{
		private ImageView headPortrait;
		private TextView name;
		private RelativeLayout sacLayout;
		private ImageView sex;
		private TextView age;
		private TextView constellation;
		private ImageView professional;
		private ImageView isGroup;
		private TextView dynamicContent;
		private TextView createTime;
		private TextView commentCount;

	}

	/**
	 * Keeps the app only for its placeholder drawable, along with the inflater and the record
	 * list.
	 */
	public DynamicListAdapter(MApplication app, Context context, ListView listview, List<Record> records)
	{
		this.app = app;
		this.inflater = LayoutInflater.from(context);
		this.records = records;
	}

	@Override
	public int getCount()
	{
		// A null or empty record list reports 0 rows.
		if (records != null && records.size() > 0)
			return records.size();
		return 0;
	}

	@Override
	public Record getItem(int position)
	{
		return records.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Finds all child views once per new row and stores them in the holder; recycled views
		// reuse the holder from their tag.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.dynamiclist_adapter, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.headPortrait = (ImageView) convertView.findViewById(R.id.headPortrait);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.sacLayout = (RelativeLayout) convertView.findViewById(R.id.sacLayout);
			viewHolder.sex = (ImageView) convertView.findViewById(R.id.sex);
			viewHolder.age = (TextView) convertView.findViewById(R.id.age);
			viewHolder.constellation = (TextView) convertView.findViewById(R.id.constellation);
			viewHolder.professional = (ImageView) convertView.findViewById(R.id.professional);
			viewHolder.isGroup = (ImageView) convertView.findViewById(R.id.isGroup);
			viewHolder.dynamicContent = (TextView) convertView.findViewById(R.id.dynamicContent);
			viewHolder.createTime = (TextView) convertView.findViewById(R.id.createTime);
			viewHolder.commentCount = (TextView) convertView.findViewById(R.id.commentCount);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Record record = this.getItem(position);
		User user = record.getUser();
		// The tag and placeholder are set on every bind, so a recycled row never keeps the
		// previous user's avatar.
		viewHolder.headPortrait.setTag(position);
		viewHolder.headPortrait.setImageDrawable(app.getSmallRoundnessBg());
		viewHolder.name.setText(user.getName());
		// Gender is parsed as an int, so a non-numeric value throws NumberFormatException.
		// BFViewFactory then fills the sex icon, age and constellation views together with age and
		// constellation.
		BFViewFactory.setSACLayout(Integer.parseInt(user.getGender()), viewHolder.sacLayout, viewHolder.sex, viewHolder.age,
				viewHolder.constellation, user.getAge(), user.getConstellation());
		String professionalValue = user.getProfessional();
		// A null or empty professional value hides the badge; otherwise its integer code picks the
		// badge background.
		if (professionalValue != null && !professionalValue.equals(""))
		{
			viewHolder.professional.setVisibility(View.VISIBLE);
			BFViewFactory.setProfessionalBg(viewHolder.professional, Integer.parseInt(professionalValue));
		}
		else
		{
			viewHolder.professional.setVisibility(View.GONE);
		}
		// Any positive group count shows the group badge, and 0 or a negative count hides it.
		int groupNumber = Integer.parseInt(user.getGroupNumber());
		if (groupNumber > 0)
		{
			viewHolder.isGroup.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.isGroup.setVisibility(View.GONE);
		}
		viewHolder.dynamicContent.setText(record.getContent());
		viewHolder.createTime.setText(record.getCreateDate());
		viewHolder.commentCount.setText(record.getCommentNumber());
		return convertView;
	}
}
