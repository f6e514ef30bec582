/*
 * Binds a list of MessageBean notifications to rows that show the group avatar and name, a
 * formatted time, the sender's avatar and name, and the message text. The constructor reads the
 * avatar pixel sizes once and keeps one Picasso instance for all rows. getView reuses inflated
 * rows through a ViewHolder stored in the view's tag. Clicks on the dispose area, the group avatar
 * and the user avatar are not handled here; each one posts a Message to the handler passed in,
 * carrying the bean and its row position and marked with WHAT, WHAT_CLICK_GROUP or
 * WHAT_CLICK_USER.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.customview.RoundCornerImageView;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.meg7.widget.CustomShapeImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 消息列表适配器
 */
public class NotificationListAdapter extends BaseAdapter {
	
	public static final String TAG = NotificationListAdapter.class.getName();
	/**
	 * These Message.what codes are what the owner's handler switches on: WHAT marks a click on the
	 * dispose area, and the other two mark clicks on the group or user avatar.
	 */
	public static final int WHAT = 1;
	public static final int WHAT_CLICK_GROUP = 8;
	public static final int WHAT_CLICK_USER = 9;
	private MApplication app;
	private LayoutInflater inflater;
	private Context context;
	@SuppressWarnings("unused")
	private ListView listview;
	private List<MessageBean> messageBeans;
	private Handler handler;
	private Typeface tf;
	private Picasso p;
	/**
	 * These pixel sizes are read once from dimension resources. The 48 pair sizes group avatars
	 * and the 80 pair sizes user avatars, so Picasso decodes bitmaps only as large as the target
	 * views.
	 */
	private int w48;
	private int h48;
	private int w80;
	private int h80;
	/**
	 * Holds the row that is being bound right now. It is reassigned on every getView call, either
	 * newly built or read back from the recycled view's tag.
	 */
	private ViewHolder viewHolder;
	
	public NotificationListAdapter(MApplication app, Context context, ListView listview, List<MessageBean> messageBeans, Handler handler, Typeface tf){
		this.app = app;
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.listview = listview;
		this.messageBeans = messageBeans;
		this.handler = handler;
		this.tf = tf;
		// Picasso.with returns a shared singleton, so every row loads through the same instance
		// and memory cache.
		p = Picasso.with(context.getApplicationContext());
		w48 = BFViewUtil.getWidthOrHeight(context, R.dimen.w_48);
		h48 = BFViewUtil.getWidthOrHeight(context, R.dimen.h_48);
		w80 = BFViewUtil.getWidthOrHeight(context, R.dimen.w_80);
		h80 = BFViewUtil.getWidthOrHeight(context, R.dimen.h_80);
	}

	@Override
	public int getCount() {
		// A null list and an empty list both give zero rows.
		if(messageBeans != null && messageBeans.size() > 0){
			return messageBeans.size();
		}
		return 0;
	}

	@Override
	public MessageBean getItem(int position) {
		// With no data this returns null instead of indexing the list.
		if(messageBeans != null && messageBeans.size() > 0){
			return messageBeans.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflation and findViewById run only for a new row. The typeface is set here once because
		// a recycled row keeps it.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.notificationlist_adapter, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.groupHeadportrait = (RoundCornerImageView) convertView.findViewById(R.id.groupHeadportrait);
			viewHolder.groupName = (TextView) convertView.findViewById(R.id.groupName);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.userHeadportrait = (CustomShapeImageView) convertView.findViewById(R.id.userHeadportrait);
			viewHolder.userName = (TextView) convertView.findViewById(R.id.userName);
			viewHolder.content = (TextView) convertView.findViewById(R.id.content);
			viewHolder.disposeLayout = (RelativeLayout) convertView.findViewById(R.id.disposeLayout);
			viewHolder.bottomLayout = (LinearLayout) convertView.findViewById(R.id.bottomLayout);
			viewHolder.dispose = (TextView) convertView.findViewById(R.id.dispose);
			viewHolder.groupName.setTypeface(tf);
			viewHolder.time.setTypeface(tf);
			viewHolder.userName.setTypeface(tf);
			viewHolder.content.setTypeface(tf);
			viewHolder.dispose.setTypeface(tf);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final MessageBean message = getItem(position);
		// imgCode picks the group image. "0" loads the group's remote image at the 48 size, with
		// the small square background shown while loading and on error. "1" to "3" load bundled
		// home, office or school building icons. Any other code loads nothing.
		String imgCode = message.getGroup().getImgCode();
		if(imgCode.equals("0")){
			p.load(message.getGroup().getImages()).resize(w48, h48).centerCrop().placeholder(app.getSmallSquareBg()).noFade().error(app.getSmallSquareBg()).into(viewHolder.groupHeadportrait);
		}else if(imgCode.equals("1")){
			p.load(R.drawable.ic_qun_home_building).into(viewHolder.groupHeadportrait);
		}else if(imgCode.equals("2")){
			p.load(R.drawable.ic_qun_office_building).into(viewHolder.groupHeadportrait);
		}else if(imgCode.equals("3")){
			p.load(R.drawable.ic_qun_school_building).into(viewHolder.groupHeadportrait);
		}
		viewHolder.groupName.setText(message.getGroup().getName());
		viewHolder.time.setText(BFTimeUtil.newsDate(message.getTimeStamp()));
		// The sender's avatar is always loaded remotely at the 80 size, with the round background
		// shown while loading and on error.
		p.load(message.getUser().getImages()).resize(w80, h80).centerCrop().placeholder(app.getSmallRoundnessBg()).noFade().error(app.getSmallRoundnessBg()).into(viewHolder.userHeadportrait);
		viewHolder.userName.setText(message.getUser().getName());
		viewHolder.content.setText(message.getContent());
		String type = message.getType();
		// The dispose area is shown only for type "5.2" messages whose send state is not 1. For
		// example, a "5.2" message with state 0 shows it and one with state 1 hides it. Both
		// branches set visibility because the row may be recycled from another message.
		if(type.equals("5.2") && message.getSendState() != 1){
			viewHolder.disposeLayout.setVisibility(View.VISIBLE);
			viewHolder.disposeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener captures the final message and position, so the handler gets
					// the bean and index bound in this getView call.
					Message msg = new Message();
					msg.what = WHAT;
					msg.obj = message;
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
			});
		}else{
			viewHolder.disposeLayout.setVisibility(View.GONE);
		}
		// The listeners are replaced on every bind, so a recycled row reports the message it now
		// shows.
		viewHolder.groupHeadportrait.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = WHAT_CLICK_GROUP;
				msg.obj = message;
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		});
		viewHolder.userHeadportrait.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = WHAT_CLICK_USER;
				msg.obj = message;
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		});
		// The bottom layout shows only under the last row. With 5 messages it is visible at
		// position 4 and gone at positions 0 to 3.
		if(position != getCount() - 1){
			viewHolder.bottomLayout.setVisibility(View.GONE);
		}else{
			viewHolder.bottomLayout.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views so each one is looked up only once per inflated view.
	 */
	static final class ViewHolder{
		private RoundCornerImageView groupHeadportrait;
		private TextView groupName;
		private TextView time;
		private CustomShapeImageView userHeadportrait;
		private TextView userName;
		private TextView content;
		private RelativeLayout disposeLayout;
		private LinearLayout bottomLayout;
		private TextView dispose;
	}

}
