/*
 * Binds Group records to rows showing avatar, name, level badge, member counts, introduction and
 * an owner mark, and fills remote avatars lazily. getView sets all text at once and picks the
 * avatar from the group's first image. The three built-in codes load bundled drawables. Any other
 * image comes from a private LruCache, or else the square placeholder is shown. The avatar is
 * tagged with its position, so loadImage can find on-screen avatars and fetch their small remote
 * images through Picasso into the view's own target. isScrolled and the startIndex/endIndex range
 * decide when loadImage is posted to the handler: on the first onScroll after a reset and whenever
 * scrolling goes idle.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pulltorefresh.PullToRefreshView;
import com.example.pulltorefresh.PullToRefreshView.OnFooterRefreshCompleteListener;
import com.example.pulltorefresh.PullToRefreshView.OnHeaderRefreshCompleteListener;
import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.customview.RoundCornerImageView;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFViewFactory;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Image;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 群列表适配器
 */
public class GroupAdapter extends BaseAdapter implements OnScrollListener,
		OnHeaderRefreshCompleteListener, OnFooterRefreshCompleteListener {

	public static final String TAG = GroupAdapter.class.getName();

	private MApplication app;
	private LayoutInflater inflater;
	private Handler handler;
	private PullToRefreshView mPullToRefreshView;
	private ListView listview;
	private List<Group> groups;
	private Typeface tf;
	private Picasso p;
	/**
	 * A cache instance apart from Picasso's own; getView reads remote avatars from it by their
	 * small-image path, and loadImage hands it to each avatar view.
	 */
	private LruCache cache;
	/**
	 * Set by any scroll movement and by each load posted from onScroll, so only the first onScroll
	 * after a reset loads; refresh callbacks and setDefaultScrolled clear it.
	 */
	private boolean isScrolled = false;
	/**
	 * Half-open visible range from onScroll; the posted runnables read these fields when they run.
	 */
	private int startIndex;
	private int endIndex;
	private int w;
	private int h;

	public GroupAdapter(MApplication app, Context context, Handler handler,
			PullToRefreshView mPullToRefreshView, ListView listview,
			List<Group> groups, Typeface tf) {
		this.app = app;
		this.inflater = LayoutInflater.from(context);
		this.handler = handler;
		this.mPullToRefreshView = mPullToRefreshView;
		this.mPullToRefreshView.setOnHeaderRefreshCompleteListener(this);
		this.mPullToRefreshView.setOnFooterRefreshCompleteListener(this);
		this.listview = listview;
		this.listview.setOnScrollListener(this);
		this.groups = groups;
		this.tf = tf;

		p = Picasso.with(context.getApplicationContext());
		cache = new LruCache(context.getApplicationContext());
		// Resize target for remote avatars fetched in loadImage; bundled drawables load without
		// resizing.
		w = BFViewUtil.getWidthOrHeight(context, R.dimen.w_152);
		h = BFViewUtil.getWidthOrHeight(context, R.dimen.h_152);
	}

	@Override
	public int getCount() {
		return (null != groups && groups.size() > 0) ? groups.size() : 0;
	}

	@Override
	public Group getItem(int position) {
		// Expects a non-null list and a position below its size.
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.group_adapter, parent,
					false);
			viewHolder = new ViewHolder();

			// 占坑
			viewHolder.addRessLayout = (RelativeLayout) convertView
					.findViewById(R.id.addRessLayout);
			// Hidden once at inflation and never shown again by this adapter, so reused rows keep
			// it hidden.
			viewHolder.addRessLayout.setVisibility(View.GONE);

			// 群头像
			viewHolder.headPortrait = (RoundCornerImageView) convertView
					.findViewById(R.id.headPortrait);

			// 群名称
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.name.setTypeface(tf);

			// 群级别图片
			viewHolder.grade = (ImageView) convertView.findViewById(R.id.grade);

			// 已加入的人数
			viewHolder.peopleCount = (TextView) convertView
					.findViewById(R.id.peopleCount);
			viewHolder.peopleCount.setTypeface(tf);
			viewHolder.slash = (TextView) convertView.findViewById(R.id.slash);
			viewHolder.slash.setTypeface(tf);

			// 最大加入人数
			viewHolder.maxpeopleCount = (TextView) convertView
					.findViewById(R.id.maxpeopleCount);
			viewHolder.maxpeopleCount.setTypeface(tf);

			// 群介绍
			viewHolder.introduce = (TextView) convertView
					.findViewById(R.id.introduce);
			viewHolder.introduce.setTypeface(tf);

			// 群组长标识
			viewHolder.groupMaster = (ImageView) convertView
					.findViewById(R.id.groupMaster);

			viewHolder.line = (LinearLayout) convertView.findViewById(R.id.line);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Group group = getItem(position);

		// 群名称
		viewHolder.name.setText(group.getName());

		// 群头像
		List<Image> images;
		Image img;
		String imageCode;
		images = group.getImages();

		// The first image decides the avatar. Codes "1", "2" and "3" map to bundled drawables, and
		// any other code uses the image path. A group without images shows the placeholder.
		if (null != images && images.size() > 0) {
			img = images.get(0);
			imageCode = img.getImgCode();
			if (imageCode.equals("1")) {
				p.load(R.drawable.ic_qun_home_building).into(viewHolder.headPortrait);
			} else if (imageCode.equals("2")) {
				p.load(R.drawable.ic_qun_office_building).into(viewHolder.headPortrait);
			} else if (imageCode.equals("3")) {
				p.load(R.drawable.ic_qun_school_building).into(viewHolder.headPortrait);
			} else {
				// Only a bitmap already cached under the small-image key is shown; on a miss the
				// placeholder stays until loadImage runs after a scroll event.
				Bitmap bm = cache.get(BFFileUtil.getSmallImage(img.getPath()));
				if (null != bm) {
					viewHolder.headPortrait.setImageBitmap(bm);
				} else {
					viewHolder.headPortrait.setImageDrawable(app.getBigSquareBg());
				}
			}
		} else {
			viewHolder.headPortrait.setImageDrawable(app.getBigSquareBg());
		}
		// Set whichever avatar branch ran, so loadImage also visits rows with bundled drawables
		// and loads them again.
		viewHolder.headPortrait.setTag(position);

		// 群级别图片
		BFViewFactory.setGroupGrade(group.getLevel(), viewHolder.grade);

		// 设置人数，最大加入人数和介绍
		BFViewFactory.setPeopleCountAndIntroduce(group.getMemberNum(), group.getCapacity(),
				group.getIntroduce(), viewHolder.peopleCount,
				viewHolder.maxpeopleCount, viewHolder.introduce);

		String relations = group.getRelations();

		// Only the exact relations value "2" shows the owner mark; null or any other value hides
		// it, and both branches run so a recycled row cannot keep the previous group's mark.
		if (null != relations && relations.equals("2")) {
			viewHolder.groupMaster.setVisibility(View.VISIBLE);
		} else {
			viewHolder.groupMaster.setVisibility(View.GONE);
		}
		
		// The divider under the final row is hidden; the else branch restores it when that view is
		// reused for another position.
		if (position == getCount() - 1) {
			viewHolder.line.setVisibility(View.GONE);
		} else {
			viewHolder.line.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Repeats getView's avatar choice for each attached avatar in the half-open range, skipping
	 * positions with no attached view and groups without images, which keep getView's placeholder.
	 * For a remote image the view gets the cache, itself and the small-image key through
	 * setLruCache. Picasso then loads that image, resized to w by h, into the target the view
	 * returns. getView looks up the cache with the same key string.
	 */
	private void loadImage(int startIndex, int endIndex) {
		for (int i = startIndex; i < endIndex; i++) {
			RoundCornerImageView view = (RoundCornerImageView) listview
					.findViewWithTag(i);
			if (null != view) {
				List<Image> images;
				Image img;
				String imageCode;
				images = getItem(i).getImages();
				if (null != images && images.size() > 0) {
					img = images.get(0);
					imageCode = img.getImgCode();
					if (imageCode.equals("1")) {
						p.load(R.drawable.ic_qun_home_building).into(view);
					} else if (imageCode.equals("2")) {
						p.load(R.drawable.ic_qun_office_building).into(view);
					} else if (imageCode.equals("3")) {
						p.load(R.drawable.ic_qun_school_building).into(view);
					} else {
						view.setLruCache(
								cache,
								view,
								BFFileUtil.getSmallImage(img.getPath()));
						p.load(BFFileUtil.getSmallImage(img.getPath()))
								.resize(w, h).into(view.getTarget());
					}
				}
			}
			
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Drag and fling only mark the list as scrolled; idle posts a load for the range onScroll
		// last stored and leaves the flag set, so each later stop loads again.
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
		// Example: firstVisibleItem 8, visibleItemCount 4 and totalItemCount 10 give endIndex 12,
		// clamped to 10, so positions 8 and 9 load.
		startIndex = firstVisibleItem;
		endIndex = firstVisibleItem + visibleItemCount;
		if (endIndex >= totalItemCount)
			endIndex = totalItemCount;
		// The endIndex check skips an empty list; setting the flag right after posting stops later
		// onScroll calls from posting until a refresh callback or setDefaultScrolled clears it.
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
		// Finishing either refresh lets the next onScroll post a load again.
		this.isScrolled = false;
	}

	@Override
	public void onHeaderRefreshCompleteListener() {
		this.isScrolled = false;
	}

	/**
	 * Scratch holder reassigned by every getView call before use.
	 */
	private ViewHolder viewHolder;

	static final class ViewHolder {
		// 占坑
		private RelativeLayout addRessLayout;
		// 群头像
		private RoundCornerImageView headPortrait;
		// 群名称
		private TextView name;
		// 群等级
		private ImageView grade;
		// 加入人数
		private TextView peopleCount;
		// /
		private TextView slash;
		// 最大加入人数
		private TextView maxpeopleCount;
		// 群介绍
		private TextView introduce;
		// 群组长
		private ImageView groupMaster;
		// 线
		private LinearLayout line;
	}

}
