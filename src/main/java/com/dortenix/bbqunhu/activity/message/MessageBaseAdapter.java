/*
 * Binds a list of MessageBean chat items to row views, choosing a layout from each message's
 * format, its isSelf flag and its type. Text rows turn angle-bracket tokens into inline face
 * images from assets, while image, location, voice and avatar rows report taps to the caller's
 * Handler as a Message whose what is one of the WHAT_* codes. After the format-specific body, a
 * second pass either adds the sender's avatar, name and distance, or replaces the row with a
 * timestamp line when format is "-1". Sizes for images, faces and avatars are read from dimension
 * resources once in the constructor.
 */
package com.dortenix.bbqunhu.activity.message;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.bean.MessageUserBean;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFFloatUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.meg7.widget.CustomShapeImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageBaseAdapter extends BaseAdapter {

	public static final String TAG = MessageBaseAdapter.class.getName();

	/**
	 * Message codes sent to the handler: location, image and user messages carry the bean in obj,
	 * and voice also carries isSelf in arg1 and the row position in arg2.
	 */
	public static final int WHAT_VOICE = 10;
	public static final int WHAT_IMAGE = 11;
	public static final int WHAT_LOCATION = 12;
	public static final int WHAT_USER = 20;

	private MApplication app;

	private LayoutInflater inflater;
	private Context context;
	private ContentResolver cr;

	private Handler handler;
	private ListView listview;
	private List<MessageBean> messages;

	private String selfImagePath;

	private Typeface tf;

	private Picasso p;

	/**
	 * Largest box for image messages, and the bounds used for inline faces and avatars.
	 */
	private int w, h;

	private int w76, h76;

	private int w80, h80;

	public MessageBaseAdapter(MApplication app, Context context, Handler handler, ListView listview,
			List<MessageBean> messages, String selfImagePath, Typeface tf) {
		this.app = app;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		cr = context.getContentResolver();
		this.handler = handler;
		this.listview = listview;
		this.messages = messages;
		this.selfImagePath = selfImagePath;
		this.tf = tf;
		p = Picasso.with(context.getApplicationContext());
		w = BFViewUtil.getWidthOrHeight(context, R.dimen.w_304);
		h = BFViewUtil.getWidthOrHeight(context, R.dimen.h_304);
		w76 = BFViewUtil.getWidthOrHeight(context, R.dimen.w_76);
		h76 = BFViewUtil.getWidthOrHeight(context, R.dimen.h_76);
		w80 = BFViewUtil.getWidthOrHeight(context, R.dimen.w_80);
		h80 = BFViewUtil.getWidthOrHeight(context, R.dimen.h_80);
	}

	@Override
	public int getCount() {
		// A null or empty list shows no rows.
		if (messages != null) {
			if (messages.size() > 0) {
				return messages.size();
			}
		}

		return 0;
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
		// Starts as the recycled view, but every handled format inflates a new layout instead of
		// reusing it.
		View v = convertView;

		final MessageBean msg = getItem(position);

		final String format = msg.getFormat();
		final int isSelf = msg.getIsSelf();
		String type = msg.getType();

		// Format "1": text. For other senders, types "2.1" and "2.2" use the remind layout instead
		// of the chat bubble.
		if (format.equals("1")) {
			if (isSelf == 0) {
				if (type.equals("2.1") || type.equals("2.2")) {
					v = inflater.inflate(R.layout.messagebase_info_remind, parent, false);
				} else {
					v = inflater.inflate(R.layout.messagebase_info_character_self_0, parent, false);
				}
			} else {
				v = inflater.inflate(R.layout.messagebase_info_character_self_1, parent, false);
			}
			TextView content = (TextView) v.findViewById(R.id.content);
			content.setTypeface(tf);

			String html = msg.getContent();

			// Scans each "<...>" token. Tokens containing "df_" and ".png" become img tags and all
			// others are escaped, e.g. "hi<df_1.png><b>" becomes "hi<img
			// src='df_1.png'/>&lt;b&gt;".
			Pattern p = Pattern.compile("<(.*?)>");
			Matcher m = p.matcher(html);
			String img = "img src='";
			while (m.find()) {
				String face;
				if (m.group(1).indexOf("df_") != -1 && m.group(1).lastIndexOf(".png") != -1) {
					face = m.group(1);
					html = html.replace("<" + face + ">", "<" + img + face + "'/>");
				} else {
					face = m.group(1);
					html = html.replace("<" + face + ">", "&lt;" + face + "&gt;");
				}
			}

			Html.ImageGetter imageGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					// Loads the face from the assets folder "dfaces" and sizes it to the w76 by
					// h76 bounds; when the asset cannot be opened it returns null.
					Drawable drawable = null;
					InputStream is = null;
					try {
						is = context.getAssets().open("dfaces" + File.separator + source);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (is != null) {

						drawable = Drawable.createFromStream(is, source);

						drawable.setBounds(0, 0, w76, h76);
						drawable.setCallback(null);
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return drawable;
				}
			};

			content.setText(Html.fromHtml(html, imageGetter, null));

		} else if (format.equals("2")) {
			if (isSelf == 0) {
				v = inflater.inflate(R.layout.messagebase_info_location_self_0, parent, false);
			} else {
				v = inflater.inflate(R.layout.messagebase_info_location_self_1, parent, false);
			}
			ImageView content = (ImageView) v.findViewById(R.id.content);
			p.load(R.drawable.bt_map_style).into(content);

			final MessageBean message = msg;
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = WHAT_LOCATION;
					msg.obj = message;
					handler.sendMessage(msg);
				}
			});
		} else if (format.equals("3")) {
			if (isSelf == 0) {
				v = inflater.inflate(R.layout.messagebase_info_image_self_0, parent, false);
			} else {
				v = inflater.inflate(R.layout.messagebase_info_image_self_1, parent, false);
			}
			ImageView content = (ImageView) v.findViewById(R.id.content);

			String co = msg.getContent();

			BaseLog.log(TAG, "content:" + co);

			int ww = w;
			int hh = h;

			if (co != null && !co.equals("")) {
				int width = Integer.parseInt(co.split("#")[0]);
				int height = Integer.parseInt(co.split("#")[1]);

				BaseLog.log(TAG, "width:" + width + ",height:" + height);

				if (width < w && height < h) {
					ww = width;
					hh = height;
				}
			}

			if (isSelf == 0) {
				// Images from others load through BFFileUtil.getSmallImage, and own images load
				// straight from the local file path.
				p.load(BFFileUtil.getSmallImage(msg.getFile())).resize(ww, hh)
						.centerCrop().placeholder(app.getBigSquareBg()).noFade()
						.into(content);
			} else {
				p.load(Uri.parse("file://" + msg.getFile())).resize(ww, hh)
						.centerCrop().placeholder(app.getBigSquareBg()).noFade()
						.into(content);
			}

			final MessageBean message = msg;
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = WHAT_IMAGE;
					msg.obj = message;
					handler.sendMessage(msg);
				}
			});
		} else if (format.equals("4")) {
			if (isSelf == 0) {
				v = inflater.inflate(R.layout.messagebase_info_voice_self_0, parent, false);
				ImageView readState = (ImageView) v.findViewById(R.id.readState);
				String fileReadState = msg.getFileReadState();
				if (fileReadState != null && fileReadState.equals("0")) {
					readState.setVisibility(View.VISIBLE);
				} else {
					readState.setVisibility(View.GONE);
				}
			} else {
				v = inflater.inflate(R.layout.messagebase_info_voice_self_1, parent, false);
			}
			// The content image is tagged with its list position, the same value sent as arg2 when
			// the bubble is tapped.
			final ImageView content = (ImageView) v.findViewById(R.id.content);
			content.setTag(position);
			final MessageBean message = msg;
			LinearLayout bubble = (LinearLayout) v.findViewById(R.id.bubble);
			bubble.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = WHAT_VOICE;
					msg.arg1 = isSelf;
					msg.arg2 = position;
					msg.obj = message;
					handler.sendMessage(msg);
				}
			});
			TextView second = (TextView) v.findViewById(R.id.second);
			second.setTypeface(tf);
			// The content holds the clip length and is shown followed by two apostrophes.
			second.setText(msg.getContent() + "''");
		}

		// Second pass over the row, using the view built above.
		if (isSelf == 0) {
			if (type.equals("2.1") || type.equals("2.2")) {
				// Format "-1" replaces the whole row with a small timestamp line.
				if (format.equals("-1")) {
					v = inflater.inflate(R.layout.messagebase_info_remind, parent, false);
					TextView content = (TextView) v.findViewById(R.id.content);
					content.setTypeface(tf);
					content.setBackgroundResource(context.getResources().getColor(R.color.trans));
					content.setText(BFTimeUtil.formatMonthDayTime(msg.getTimeStamp()));
					content.setTextColor(context.getResources().getColor(R.color.c_69));
					content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
				}
			} else {
				if (!format.equals("-1")) {
					CustomShapeImageView headPortrait = (CustomShapeImageView) v.findViewById(R.id.headPortrait);
					// Other senders get their own avatar, which reports taps as WHAT_USER with the
					// user bean.
					p.load(msg.getUser().getImages()).resize(w80, h80)
							.centerCrop().placeholder(app.getSmallRoundnessBg())
							.noFade().error(app.getSmallRoundnessBg())
							.into(headPortrait);
					final MessageUserBean mub = msg.getUser();
					headPortrait.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Message msg = new Message();
							msg.what = WHAT_USER;
							msg.obj = mub;
							handler.sendMessage(msg);
						}
					});
					TextView name = (TextView) v.findViewById(R.id.name);
					name.setTypeface(tf);
					name.setText(msg.getUser().getName());

					LinearLayout distanceLayout = (LinearLayout) v.findViewById(R.id.distanceLayout);
					TextView distance = (TextView) v.findViewById(R.id.distance);
					distance.setTypeface(tf);
					// Distance is shown only when present and the message is not a location; the
					// string is parsed as a long before formatting.
					if (msg.getDist() == null) {
						distanceLayout.setVisibility(View.GONE);
					} else {
						if (format.equals("2")) {// 如果是位置信息就不显示距离
							distanceLayout.setVisibility(View.GONE);
						} else {
							distanceLayout.setVisibility(View.VISIBLE);
							distance.setText(BFFloatUtil.floatPreciseTw(Long.parseLong(msg.getDist())));
						}
					}
				} else {
					v = inflater.inflate(R.layout.messagebase_info_remind, parent, false);
					TextView content = (TextView) v.findViewById(R.id.content);
					content.setTypeface(tf);
					content.setBackgroundResource(context.getResources().getColor(R.color.trans));
					content.setText(BFTimeUtil.formatMonthDayTime(msg.getTimeStamp()));
					content.setTextColor(context.getResources().getColor(R.color.c_69));
					content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
				}
			}
		} else {
			// Own messages always show the avatar from selfImagePath.
			CustomShapeImageView headPortrait = (CustomShapeImageView) v.findViewById(R.id.headPortrait);
			p.load(selfImagePath).resize(w80, h80).centerCrop()
					.placeholder(app.getSmallRoundnessBg()).noFade()
					.error(app.getSmallRoundnessBg()).into(headPortrait);
		}

		return v;
	}
}
