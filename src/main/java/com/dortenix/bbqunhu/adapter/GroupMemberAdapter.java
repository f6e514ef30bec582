/*
 * Shows group members as a sectioned list in which each UserType is one section and its users are
 * the rows, laid end to end in list order. Positions map to a section and an in-section index by
 * walking the sections and summing their sizes. getItem stamps that mapping onto the User as an
 * Address, and bindSectionHeader and getAmazingView then read it to draw headers, pick the more
 * button and hide the last divider. Bind shows head portraits only from the LruCache; Picasso
 * loading is posted through the shared handler when scrolling goes idle, or on the first onScroll
 * after a refresh or setDefaultScrolled clears isScrolled.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pulltorefresh.PullToRefreshView;
import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.UserType;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFViewFactory;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.User;
import com.meg7.widget.CustomShapeImageView;
import com.miss.sos.widget.SosUniversalAdapter;
import com.miss.sos.widget.SosUniversalListView;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 群成员Adapter类
 */
public class GroupMemberAdapter extends SosUniversalAdapter implements Runnable,
		AbsListView.OnScrollListener, PullToRefreshView.OnHeaderRefreshCompleteListener,
		PullToRefreshView.OnFooterRefreshCompleteListener {

	public static final String TAG = GroupMemberAdapter.class.getName();

	private MApplication app;
	private LayoutInflater inflater;
	private Context context;
	private Handler handler;
	/**
	 * Message code sent to the handler when a row's more button is clicked; arg1 is the flat
	 * position and obj is the User.
	 */
	public static final int WHAT = 101;
	/**
	 * Message code sent by run(), carrying the visible range as arg1 (start) and arg2 (exclusive
	 * end).
	 */
	public static final int WHAT_SCROLL = 222;

	private SosUniversalListView listview;

	private PullToRefreshView mPullToRefreshView;
	/**
	 * Sections held by reference; their order and sizes define every flat position used by
	 * getCount, getItem and the section lookups.
	 */
	private List<UserType> userTypes;
	/**
	 * Compared with "1" in getAmazingView to hide the more button for the section whose id is 1.
	 */
	private String relations;

	/**
	 * One holder field shared by all binds; it is reassigned from the row's tag on every call, so
	 * it only refers to the row being bound.
	 */
	private ViewHolder viewHolder;
	private Typeface tf;
	/**
	 * When 0, the more button is hidden on every row.
	 */
	private int type;// 0查看

	private Picasso p;
	/**
	 * Holds small head portraits by their small-image path; bind reads it and loadImage hands it
	 * to each image view so loaded bitmaps are kept.
	 */
	private LruCache cache;
	private int w, h;

	static final class ViewHolder {
		private LinearLayout identityLayout;
		private TextView identity;
		private CustomShapeImageView headPortrait;
		private TextView name;

		private LinearLayout notCloakingLayout;
		private LinearLayout cloakingLayout;
		private TextView distance;
		private TextView km;
		private TextView cutOffRule;
		private TextView time;
		private TextView cloaking;

		private RelativeLayout sacLayout;
		private ImageView sex;
		private TextView age;
		private TextView constellation;

		private ImageView professional;
		private ImageView isGroup;
		private ImageView level;

		private TextView introduce;
		private LinearLayout moreLayout;
		private LinearLayout line;
	}

	/**
	 * Registers itself as the pull-to-refresh completion listener and as the list's scroll
	 * listener, so refresh and scroll events drive image loading.
	 */
	public GroupMemberAdapter(MApplication app, Context context,
			Handler handler, PullToRefreshView mPullToRefreshView,
			SosUniversalListView listview, List<UserType> userTypes,
			Typeface tf, int type,String relations) {
		this.app = app;
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.handler = handler;

		this.mPullToRefreshView = mPullToRefreshView;
		this.mPullToRefreshView.setOnHeaderRefreshCompleteListener(this);
		this.mPullToRefreshView.setOnFooterRefreshCompleteListener(this);

		this.listview = listview;
		this.listview.setOnScrollListener(this);

		this.userTypes = userTypes;
		this.tf = tf;
		this.type = type;
		this.relations = relations;

		// Picasso and the cache are built on the application context, so they are not tied to the
		// caller's lifetime.
		this.p = Picasso.with(context.getApplicationContext());
		this.cache = new LruCache(context.getApplicationContext());
		this.w = BFViewUtil.getWidthOrHeight(context, R.dimen.w_136);
		this.h = BFViewUtil.getWidthOrHeight(context, R.dimen.h_136);
	}

	@Override
	public int getCount() {
		// Total rows is the sum of section sizes; sections of 3 and 2 users give 5.
		int res = 0;
		for (int i = 0; i < userTypes.size(); i++) {
			res += userTypes.get(i).getUsers().size();
		}
		return res;
	}

	@Override
	public User getItem(int position) {
		// Walks the sections with c as the first position of the current one. With sizes [3, 2]
		// and position 4, section 0 covers 0–2, c becomes 3, section 1 covers 3–4, giving index 1.
		// Returns null when the position is past the end.
		int c = 0;
		User user = null;
		for (int i = 0; i < userTypes.size(); i++) {
			if (position >= c && position < c + userTypes.get(i).getUsers().size()) {
				user = userTypes.get(i).getUsers().get(position - c);

				// Position data is stored as strings (section index, in-section index, section
				// name, section size, UserType id) and is parsed back with Integer.parseInt during
				// bind.
				Address address = new Address();
				address.setCode(String.valueOf(i));// 分组
				address.setType(String.valueOf(position - c));// 位置
				address.setName(userTypes.get(i).getName());
				address.setIsHave(String.valueOf(userTypes.get(i).getUsers().size()));// 本组总数
				address.setDescr(String.valueOf(userTypes.get(i).getId()));// 用户类型
				// The shared User object is changed in place, so its Address reflects the most
				// recent getItem call for that user.
				user.setAddress(address);
				user = userTypes.get(i).getUsers().get(position - c);
				break;
			}
			c += userTypes.get(i).getUsers().size();
		}
		return user;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected void onNextPageRequested(int page) {

	}

	@Override
	protected void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {
		// The holder comes from the tag set in getAmazingView, so the view must already have been
		// built there.
		viewHolder = (ViewHolder) view.getTag();
		if (displaySectionHeader) {
			viewHolder.identityLayout = (LinearLayout) view.findViewById(R.id.identityLayout);
			viewHolder.identityLayout.setVisibility(View.VISIBLE);
			viewHolder.identity = (TextView) view.findViewById(R.id.identity);
			viewHolder.identity.setTypeface(tf);
			// The header shows the section name in gray with the member count in lighter gray, for
			// example a name followed by "(3)".
			User user = getItem(position);
			String html = "<font color='" + "#929292" + "'>"
					+ user.getAddress().getName() + "</font>";
			html += "<font color='" + "#b5b5b5" + "'>" + "("
					+ user.getAddress().getIsHave() + ")" + "</font>";
			viewHolder.identity.setText(Html.fromHtml(html));
		} else {
			viewHolder.identityLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		// Inflation and the view lookups happen only for a new row; recycled rows reuse the holder
		// from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.groupmember_adapter,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.identityLayout = (LinearLayout) convertView.findViewById(R.id.identityLayout);
			viewHolder.identity = (TextView) convertView.findViewById(R.id.identity);
			viewHolder.identity.setTypeface(tf);

			viewHolder.headPortrait = (CustomShapeImageView) convertView.findViewById(R.id.headPortrait);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.name.setTypeface(tf);

			viewHolder.notCloakingLayout = (LinearLayout) convertView.findViewById(R.id.notCloakingLayout);
			viewHolder.cloakingLayout = (LinearLayout) convertView.findViewById(R.id.cloakingLayout);
			viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
			viewHolder.km = (TextView) convertView.findViewById(R.id.km);
			viewHolder.cutOffRule = (TextView) convertView.findViewById(R.id.cutOffRule);
			viewHolder.distance.setTypeface(tf);
			viewHolder.km.setTypeface(tf);
			viewHolder.cutOffRule.setTypeface(tf);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.cloaking = (TextView) convertView.findViewById(R.id.cloaking);
			viewHolder.time.setTypeface(tf);
			viewHolder.cloaking.setTypeface(tf);

			viewHolder.sacLayout = (RelativeLayout) convertView.findViewById(R.id.sacLayout);
			viewHolder.sex = (ImageView) convertView.findViewById(R.id.sex);
			viewHolder.age = (TextView) convertView.findViewById(R.id.age);
			viewHolder.constellation = (TextView) convertView.findViewById(R.id.constellation);
			viewHolder.age.setTypeface(tf);
			viewHolder.constellation.setTypeface(tf);

			viewHolder.professional = (ImageView) convertView.findViewById(R.id.professional);
			viewHolder.isGroup = (ImageView) convertView.findViewById(R.id.isGroup);
			viewHolder.level = (ImageView) convertView.findViewById(R.id.level);
			viewHolder.introduce = (TextView) convertView.findViewById(R.id.introduce);
			viewHolder.introduce.setTypeface(tf);
			viewHolder.line = (LinearLayout) convertView.findViewById(R.id.line);
			viewHolder.moreLayout = (LinearLayout) convertView.findViewById(R.id.moreLayout);
			viewHolder.line = (LinearLayout) convertView.findViewById(R.id.line);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// This call also refreshes the Address that is read later to find the section id and the
		// row's place in its section.
		final User user = getItem(position);

		// 头像路径
		List<Image> images = user.getImages();
		// A cache hit shows the small image at once. A miss, or a member with no images, shows the
		// default background (loadImage fills a miss after scrolling settles).
		if (images != null && images.size() > 0) {
			// 先从缓存中取小图,没有则显示默认背景
			Bitmap bm = cache.get(BFFileUtil.getSmallImage(images.get(0).getPath()));
			if (bm != null) {
				viewHolder.headPortrait.setImageBitmap(bm);
			} else {
				viewHolder.headPortrait.setImageDrawable(app.getBigRoundnessBg());
			}
		} else {
			viewHolder.headPortrait.setImageDrawable(app.getBigRoundnessBg());
		}
		// The position tag lets loadImage find this image view with findViewWithTag.
		viewHolder.headPortrait.setTag(position);

		// 用户昵称
		viewHolder.name.setText(user.getName());

		// 隐身
		BFViewFactory.setCloakingLayout(Integer.parseInt(user.getStatus()),
				viewHolder.notCloakingLayout, viewHolder.cloakingLayout,
				viewHolder.distance, viewHolder.time, user.getDist(),
				user.getUpdateDate());

		// 角色 属性 星座
		BFViewFactory.setSACLayout(Integer.parseInt(user.getGender()),
				viewHolder.sacLayout, viewHolder.sex, viewHolder.age,
				viewHolder.constellation, user.getAge(),
				user.getConstellation());

		// 职业
		String professional = user.getProfessional();
		// A null or empty professional value hides the icon.
		if (professional != null && !professional.equals("")) {
			viewHolder.professional.setVisibility(View.VISIBLE);
			BFViewFactory.setProfessionalBg(viewHolder.professional, Integer.parseInt(professional));
		} else {
			viewHolder.professional.setVisibility(View.GONE);
		}

		// 是否建群
		int groupNumber = 0;
		// A missing group number counts as 0; the icon shows only for values above 0.
		if (user.getGroupNumber() == null) {
			groupNumber = 0;
		} else {
			groupNumber = Integer.parseInt(user.getGroupNumber());
		}
		if (groupNumber > 0) {
			viewHolder.isGroup.setVisibility(View.VISIBLE);
		} else {
			viewHolder.isGroup.setVisibility(View.GONE);
		}

		// 设置用户等级
		BFViewFactory.setUserGrade(user.getGender(), user.getLevel(),
				viewHolder.level);

		// 用户签名
		viewHolder.introduce.setText(user.getSignature());

		// The Address's descr field holds the UserType id of this row's section.
		final int id = Integer.parseInt(user.getAddress().getDescr());
		// The more button is hidden in view mode (type 0), in section 1 when relations is "1", and
		// in section 2. Otherwise a click sends WHAT with the position in arg1 and the user in
		// obj. relations must be non-null whenever type is not 0 and a section with id 1 is shown.
		if (type == 0) {
			viewHolder.moreLayout.setVisibility(View.GONE);
		} else if (id == 1 && relations.equals("1")) {
			viewHolder.moreLayout.setVisibility(View.GONE);
		} else if (id == 2) {
			viewHolder.moreLayout.setVisibility(View.GONE);
		} else {
			viewHolder.moreLayout.setVisibility(View.VISIBLE);
			viewHolder.moreLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = WHAT;
					msg.arg1 = position;
					msg.obj = user;
					handler.sendMessage(msg);
				}
			});
		}

		// The divider is hidden on a section's last row; with a section size of 3 and an index of
		// 2, 3-1 == 2, so it is hidden.
		int size = Integer.parseInt(user.getAddress().getIsHave());
		int index = Integer.parseInt(user.getAddress().getType());
		if (size-1 == index) {
			viewHolder.line.setVisibility(View.GONE);
		} else {
			viewHolder.line.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {

	}

	@Override
	public int getPositionForSection(int section) {
		// Clamps the section into range. With 2 sections, 5 becomes 1 and returns the size of
		// section 0; with no sections, the loop does not run and the method returns 0.
		if (section < 0) {
			section = 0;
		}
		if (section >= userTypes.size()) {
			section = userTypes.size() - 1;
		}
		int c = 0;
		for (int i = 0; i < userTypes.size(); i++) {
			if (section == i) {
				return c;
			}
			c += userTypes.get(i).getUsers().size();
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Inverse of getPositionForSection; it returns -1 for a position outside every section.
		int c = 0;
		for (int i = 0; i < userTypes.size(); i++) {
			if (position >= c && position < c + userTypes.get(i).getUsers().size()) {
				return i;
			}
			c += userTypes.get(i).getUsers().size();
		}
		return -1;
	}

	@Override
	public UserType[] getSections() {
		// Copies the sections into a new array in list order.
		UserType[] sections = new UserType[userTypes.size()];
		for (int i = 0; i < userTypes.size(); i++) {
			sections[i] = userTypes.get(i);
		}
		return sections;
	}

	/**
	 * Loads the small head portraits of the visible rows in the given range
	 * into their views through Picasso, backed by the LruCache.
	 */
	private void loadImage(int startIndex, int endIndex) {
		// endIndex is exclusive. Rows whose image view is not currently attached are skipped, as
		// are users with no images; each found view gets the cache key, and Picasso loads into its
		// target at w×h.
		for (int index = startIndex; index < endIndex; index++) {
			CustomShapeImageView cacheView = (CustomShapeImageView) listview.findViewWithTag(index);
			if (cacheView != null) {
				List<Image> images = getItem(index).getImages();
				if (images != null && images.size() > 0) {
					cacheView.setLruCache(cache, cacheView, BFFileUtil.getSmallImage(images.get(0).getPath()));
					p.load(BFFileUtil.getSmallImage(images.get(0).getPath()))
							.resize(w, h)
							.into(cacheView.getTarget());
				}
			}
		}
	}

	private boolean isScrolled = false;
	private int startIndex;
	private int endIndex;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling and flinging set isScrolled so that onScroll stops posting loads; idle
		// posts one load for the last reported range.
		if (scrollState == SCROLL_STATE_FLING) {
			isScrolled = true;
		} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			isScrolled = true;
		} else if (scrollState == SCROLL_STATE_IDLE) {
			handler.post(new Runnable() {
				public void run() {
					loadImage(startIndex, endIndex);
				}
			});
		}
	}

	/**
	 * Lets the next onScroll post an image load, for example after the data changes.
	 */
	public void setDefaultScrolled() {
		isScrolled = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The end is clamped to the item count; first 10 with 6 visible and a total of 14 gives
		// 16, clamped to 14.
		startIndex = firstVisibleItem;
		endIndex = firstVisibleItem + visibleItemCount;
		if (endIndex >= totalItemCount) {
			endIndex = totalItemCount;
		}
		// Only the first onScroll after a reset posts a load, and only when rows exist; later
		// loads wait for the idle state.
		if (isScrolled == false && endIndex > 0) {
			handler.post(new Runnable() {
				public void run() {
					loadImage(startIndex, endIndex);
				}
			});
			isScrolled = true;
		}
	}

	@Override
	public void onFooterRefreshCompleteListener() {
		// After a footer refresh, the next onScroll loads the visible images.
		isScrolled = false;
	}

	@Override
	public void onHeaderRefreshCompleteListener() {
		// After a header refresh, the next onScroll loads the visible images.
		isScrolled = false;
	}

	@Override
	public void run() {
		// Drops any pending post of this Runnable, then reports the current range as WHAT_SCROLL.
		handler.removeCallbacks(this);// 移除尚未执行的相同回调
		Message msg = new Message();
		msg.what = WHAT_SCROLL;
		msg.arg1 = startIndex;
		msg.arg2 = endIndex;
		handler.sendMessage(msg);
	}
}
