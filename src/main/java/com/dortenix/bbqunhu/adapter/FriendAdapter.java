/*
 * Binds a list of User records to rows of avatar, name and check box, and loads avatars only for
 * the rows on screen. getView fills text and check state at once, puts the shared placeholder in
 * each avatar and tags it with its position. loadImage later finds those avatars by tag over the
 * visible range stored in startIndex and endIndex. The adapter registers itself as the ListView's
 * scroll listener and the pull-to-refresh view's completion listener. The isScrolled flag decides
 * when a load is posted to the handler: once on the first scroll callback after a reset, and again
 * each time scrolling goes idle.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pulltorefresh.PullToRefreshView;
import com.example.pulltorefresh.PullToRefreshView.OnFooterRefreshCompleteListener;
import com.example.pulltorefresh.PullToRefreshView.OnHeaderRefreshCompleteListener;
import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.User;
import com.meg7.widget.CustomShapeImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FriendAdapter extends BaseAdapter implements OnScrollListener,
		OnHeaderRefreshCompleteListener, OnFooterRefreshCompleteListener {

	public static final String TAG = FriendAdapter.class.getName();

	private MApplication app;
	private LayoutInflater inflater;
	private Handler handler;
	private PullToRefreshView mPullToRefreshView;
	private ListView listview;
	private List<User> users;
	private Typeface tf;
	private Picasso p;
	/**
	 * False means the next onScroll call posts a load; any scroll movement and that post set it,
	 * and only the refresh callbacks and setDefaultScrolled clear it.
	 */
	private boolean isScrolled = false;
	/**
	 * Visible range written by onScroll, startIndex inclusive and endIndex exclusive and clamped
	 * to the item count; the posted runnables read these fields when they run, not when they are
	 * posted.
	 */
	private int startIndex;
	private int endIndex;
	private int w;
	private int h;

	public FriendAdapter(MApplication app, Context context, Handler handler,
			PullToRefreshView mPullToRefreshView, ListView listview,
			List<User> users, Typeface tf) {
		this.app = app;
		this.inflater = LayoutInflater.from(context);
		this.handler = handler;
		this.mPullToRefreshView = mPullToRefreshView;
		this.mPullToRefreshView.setOnHeaderRefreshCompleteListener(this);
		this.mPullToRefreshView.setOnFooterRefreshCompleteListener(this);
		this.listview = listview;
		this.listview.setOnScrollListener(this);
		this.users = users;
		this.tf = tf;
		this.p = Picasso.with(context.getApplicationContext());

		// Target size for remote avatars in loadImage, resolved once from dimension resources.
		w = BFViewUtil.getWidthOrHeight(context, R.dimen.w_80);
		h = BFViewUtil.getWidthOrHeight(context, R.dimen.h_80);
	}

	@Override
	public int getCount() {
		return (null != users && users.size() > 0) ? users.size() : 0;
	}

	@Override
	public User getItem(int position) {
		// Returns null for a null or empty list; otherwise position must be below the list size.
		return (null != users && users.size() > 0) ? users.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.friendlist_adapter, parent,
					false);
			viewHolder = new ViewHolder();

			// 好友头像
			viewHolder.headPortrait = (CustomShapeImageView) convertView
					.findViewById(R.id.headPortrait);
			// 好友名称
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.name.setTypeface(tf);

			// 选中
			viewHolder.clicked = (CheckBox) convertView
					.findViewById(R.id.clicked);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		User user = getItem(position);

		// A recycled row may still show another user's photo, so each bind resets it to the
		// placeholder; the position tag is what loadImage matches with findViewWithTag.
		viewHolder.headPortrait.setImageDrawable(app.getSmallRoundnessBg());
		viewHolder.headPortrait.setTag(position);
		viewHolder.name.setText(user.getName());

		boolean isClicked = user.isClicked();
		// Set on every bind, so a reused row never keeps the previous user's check state.
		viewHolder.clicked.setChecked(isClicked);

		return convertView;
	}

	/**
	 * Positions whose avatar is not attached to the list give null from findViewWithTag and are
	 * skipped. Users with a userNum get the small version of their first image, cropped to w by h
	 * with the placeholder shown while loading and on error; others load the getNote string as the
	 * image location with no placeholder.
	 */
	private void loadImage(int startIndex, int endIndex) {
		for (int i = startIndex; i < endIndex; i++) {
			CustomShapeImageView view = (CustomShapeImageView) listview
					.findViewWithTag(i);
			if (null != view) {
				User user = getItem(i);
				String userNum = user.getUserNum();
				if (null != userNum) {
					p.load(BFFileUtil.getSmallImage(user.getImages().get(0)
							.getPath())).resize(w, h).centerCrop()
							.placeholder(app.getSmallRoundnessBg()).noFade()
							.error(app.getSmallRoundnessBg()).into(view);
				} else {
					p.load(user.getNote()).resize(w, h).centerCrop().noFade()
							.into(view);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Drag and fling only mark the list as scrolled; idle posts a load for the last range
		// onScroll stored but leaves isScrolled set.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {//飞速拖动
			isScrolled = true;
		} else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			isScrolled = true;
		} else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {//怠速
			handler.post(new Runnable() {

				@Override
				public void run() {
					loadImage(startIndex, endIndex);

				}
			});
		}
	}

	public void setDefaultScrolled() {
		this.isScrolled = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: firstVisibleItem 3, visibleItemCount 5 and totalItemCount 6 give endIndex 8,
		// clamped to 6, so rows 3 to 5 load.
		startIndex = firstVisibleItem;
		endIndex = firstVisibleItem + visibleItemCount;
		if (endIndex >= totalItemCount)
			endIndex = totalItemCount;
		// The endIndex check skips an empty list; setting the flag right after posting stops later
		// callbacks from posting until a reset.
		if (!isScrolled && endIndex > 0) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					loadImage(startIndex, endIndex);
				}
			});
			isScrolled = true;
		}
	}

	@Override
	public void onFooterRefreshCompleteListener() {
		this.isScrolled = false;
	}

	@Override
	public void onHeaderRefreshCompleteListener() {
		this.isScrolled = false;
	}

	/**
	 * Scratch holder shared across getView calls and reassigned by each one before use.
	 */
	private ViewHolder viewHolder;

	static final class ViewHolder {
		// 好友头像
		private CustomShapeImageView headPortrait;
		// 好友名称
		private TextView name;
		// 选中
		private CheckBox clicked;
	}

}
