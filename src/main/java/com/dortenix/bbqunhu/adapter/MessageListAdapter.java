/*
 * Lists conversations, each row showing a title, an avatar, the time, a preview of the latest
 * message and an unread badge. getView picks the title and avatar source from the message type and
 * from which of group, poly and user is set. content then turns the latest message into
 * displayable text, drawing face tags as images read from the app's assets. Tapping the badge
 * sends a WHAT_UNREAD message to the handler. Every kind of conversation uses the same row layout;
 * only the bound data differs.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.message.MessagePolyActivity;
import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.bean.MessageGroupBean;
import com.dortenix.bbqunhu.bean.MessagePolyBean;
import com.dortenix.bbqunhu.bean.MessageUserBean;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 会话列表适配器：每行是一个会话（用户、群或分类）的最新一条消息与未读条数。
 * 在MessagePolyActivity里，分类（"3"）的每行是分类里的一个用户。
 */
public class MessageListAdapter extends BaseAdapter {

	public static final String TAG = MessageListAdapter.class.getName();
	/** 点击未读条数：arg1为行号，由界面把该会话标为已读. */
	public static final int WHAT_UNREAD = 10;
	private MApplication app;
	private LayoutInflater inflater;
	private Context context;
	@SuppressWarnings("unused")
	private ListView listview;
	private List<MessageBean> messages;
	private Handler handler;
	private Typeface tf;
	private Picasso p;
	/**
	 * Target sizes in pixels for resizing avatars, read once from dimension resources: the 80 pair
	 * is used for user pictures and the 48 pair for group pictures.
	 */
	private int w80;
	private int h80;
	private int w48;
	private int h48;
	/** 分类会话里按用户列出. */
	private boolean polyUsers;

	public MessageListAdapter(MApplication app, Handler handler, Context context, ListView listview,
			List<MessageBean> messages, Typeface tf) {
		this.app = app;
		this.handler = handler;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.listview = listview;
		this.messages = messages;
		this.tf = tf;
		// True only when hosted in MessagePolyActivity; there, rows of type "3" skip the category
		// branch and show their user instead.
		polyUsers = context instanceof MessagePolyActivity;
		// Picasso is bound to the application context, so its instance is not tied to this screen.
		p = Picasso.with(context.getApplicationContext());
		w80 = BFViewUtil.getWidthOrHeight(context, R.dimen.w_80);
		h80 = BFViewUtil.getWidthOrHeight(context, R.dimen.h_80);
		w48 = BFViewUtil.getWidthOrHeight(context, R.dimen.w_48);
		h48 = BFViewUtil.getWidthOrHeight(context, R.dimen.h_48);
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public MessageBean getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_list_adapter, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.uheadPortrait = (ImageView) convertView.findViewById(R.id.uheadPortrait);
			viewHolder.msgTitle = (TextView) convertView.findViewById(R.id.msgTitle);
			viewHolder.msgWarn = (TextView) convertView.findViewById(R.id.msgWarn);
			viewHolder.msgTime = (TextView) convertView.findViewById(R.id.msgTime);
			viewHolder.msgContent = (TextView) convertView.findViewById(R.id.msgContent);
			viewHolder.msgTitle.setTypeface(tf);
			viewHolder.msgWarn.setTypeface(tf);
			viewHolder.msgTime.setTypeface(tf);
			viewHolder.msgContent.setTypeface(tf);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		MessageBean msg = getItem(position);
		String type = msg.getType();
		MessageUserBean user = msg.getUser();
		MessageGroupBean group = msg.getGroup();
		MessagePolyBean poly = msg.getPoly();
		// Types "2", "2.1" and "2.2" are group conversations and take their title and picture from
		// group, which must be non-null for these types.
		if (type.equals("2") || type.equals("2.1") || type.equals("2.2")) {
			viewHolder.msgTitle.setText(group.getName());
			String imgCode = group.getImgCode();
			// imgCode "1", "2" and "3" select bundled drawables; any other value, including null,
			// loads the group's own image URL.
			if ("1".equals(imgCode)) {
				p.load(R.drawable.ic_qun_home_building).into(viewHolder.uheadPortrait);
			} else if ("2".equals(imgCode)) {
				p.load(R.drawable.ic_qun_office_building).into(viewHolder.uheadPortrait);
			} else if ("3".equals(imgCode)) {
				p.load(R.drawable.ic_qun_school_building).into(viewHolder.uheadPortrait);
			} else {
				p.load(group.getImages()).resize(w48, h48).centerCrop().placeholder(app.getSmallSquareBg())
						.noFade().error(app.getSmallSquareBg()).into(viewHolder.uheadPortrait);
			}
		} else if (poly != null && !(polyUsers && type.equals("3"))) {
			// 分类会话（陌生人打招呼、群通知）
			viewHolder.msgTitle.setText(poly.getpName());
			// The category whose id equals MApplication.POLY_ID gets a bundled icon; every other
			// category loads its pUrl.
			if (MApplication.POLY_ID.equals(poly.getpId())) {
				p.load(R.drawable.ic_sayhello).into(viewHolder.uheadPortrait);
			} else {
				p.load(poly.getpUrl()).placeholder(app.getSmallSquareBg()).noFade()
						.error(app.getSmallSquareBg()).into(viewHolder.uheadPortrait);
			}
		} else if (user != null) {
			viewHolder.msgTitle.setText(user.getName());
			p.load(user.getImages()).resize(w80, h80).centerCrop().placeholder(app.getSmallRoundnessBg())
					.noFade().error(app.getSmallRoundnessBg()).into(viewHolder.uheadPortrait);
		}
		viewHolder.msgTime.setText(BFTimeUtil.newsDate(msg.getTimeStamp()));
		viewHolder.msgContent.setText(content(msg));

		long unread = msg.getUnread();
		if (unread > 0) {
			viewHolder.msgWarn.setVisibility(View.VISIBLE);
			// Counts over 99 show MessageBean.MORE instead of the number: 150 shows MORE, while 42
			// shows "42".
			viewHolder.msgWarn.setText(unread > 99 ? MessageBean.MORE : String.valueOf(unread));
			// A new listener is set on every bind, so a recycled badge sends the current row
			// position.
			viewHolder.msgWarn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message m = new Message();
					m.what = WHAT_UNREAD;
					m.arg1 = position;
					handler.sendMessage(m);
				}
			});
		} else {
			viewHolder.msgWarn.setVisibility(View.GONE);
			// Clearing the listener stops a recycled view from sending a stale row position while
			// its badge is hidden.
			viewHolder.msgWarn.setOnClickListener(null);
		}
		return convertView;
	}

	/**
	 * 最新一条消息的内容：文字（表情为图）或各格式的默认文字
	 */
	private CharSequence content(MessageBean msg) {
		String format = msg.getFormat();
		// Formats "2", "3" and "4" show a fixed preview string instead of their content.
		if ("2".equals(format)) {
			return MessageBean.DEFAULT_CONTENT_LOCATION;
		} else if ("3".equals(format)) {
			return MessageBean.DEFAULT_CONTENT_IMAGE;
		} else if ("4".equals(format)) {
			return MessageBean.DEFAULT_CONTENT_VOICE;
		}
		String html = msg.getContent();
		if (html == null) {
			return "";
		}
		// <df_xxx.png> 为表情，其余尖括号原样显示
		Matcher m = Pattern.compile("<(.*?)>").matcher(html);
		// Each angle-bracket tag is rewritten before parsing. A tag containing "df_" and ".png"
		// becomes an img element, and any other tag is escaped so it shows literally. For example,
		// "hi<df_1.png><b>" becomes "hi<img src='df_1.png'/>&lt;b&gt;". String.replace rewrites
		// every copy of a tag at once, so a repeated tag is handled on its first match.
		while (m.find()) {
			String face = m.group(1);
			if (face.indexOf("df_") != -1 && face.lastIndexOf(".png") != -1) {
				html = html.replace("<" + face + ">", "<img src='" + face + "'/>");
			} else {
				html = html.replace("<" + face + ">", "&lt;" + face + "&gt;");
			}
		}
		// Faces are drawn 17 scaled pixels square to match the text; with a scaledDensity of 3.0
		// that is 51 px.
		final int size = (int) (context.getResources().getDisplayMetrics().scaledDensity * 17);
		return Html.fromHtml(html, new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				try {
					// Reads the face from the dfaces folder in assets; any failure returns null
					// for that image instead of throwing.
					InputStream is = context.getAssets().open("dfaces" + File.separator + source);
					Drawable d = Drawable.createFromStream(is, source);
					is.close();
					d.setBounds(0, 0, size, size);
					return d;
				} catch (Exception e) {
					return null;
				}
			}
		}, null);
	}

	static final class ViewHolder {
		private ImageView uheadPortrait;
		private TextView msgTitle;
		private TextView msgWarn;
		private TextView msgTime;
		private TextView msgContent;
	}
}
