/*
 * Turns a list of addresses, each holding its own list of groups, into one sectioned list: each
 * address is a section and each group is a row. getItem maps a flat position back to its address
 * and group, and stamps a fresh Address onto the group. That Address carries the section index,
 * the in-section index and the section size, which bindSectionHeader and getAmazingView read to
 * draw the header and to hide the divider on a section's last row. Images are deferred: onScroll
 * records the visible range, and loadImage fills those rows when scrolling stops. The isScrolled
 * flag gates the first load, and refresh completion clears it again.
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
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.customview.RoundCornerImageView;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFFloatUtil;
import com.dortenix.bbqunhu.util.BFViewFactory;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Image;
import com.miss.sos.widget.SosUniversalAdapter;
import com.miss.sos.widget.SosUniversalListView;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AddressGroupAdapter extends SosUniversalAdapter implements Runnable, AbsListView.OnScrollListener, PullToRefreshView.OnHeaderRefreshCompleteListener, PullToRefreshView.OnFooterRefreshCompleteListener
{
	public static final String TAG = AddressGroupAdapter.class.getName();
	public static final int WHAT_SCROLL = 111;

	/**
	 * First visible flat position, written by onScroll and read by the posted loadImage calls and
	 * by run.
	 */
	private int startIndex;
	/**
	 * Exclusive end of the visible range, clamped by onScroll to the list's total item count.
	 */
	private int endIndex;
	private List<Address> addresss;
	private Handler handler;
	/**
	 * While false, the next onScroll loads the visible rows at once, so a new or refreshed list
	 * gets images without waiting for a scroll to stop.
	 */
	private boolean isScrolled;
	private MApplication app;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Reassigned on every bind, so it holds only the holder of the view currently being bound.
	 */
	private ViewHolder viewHolder;
	private Picasso picasso;
	/**
	 * Bitmaps keyed by small-image path; loadImage fills it through the image view, and
	 * getAmazingView reads it so recycled rows show an already loaded image at once.
	 */
	private LruCache cache;
	private Typeface tf;
	/**
	 * Pixel size from the w_152 and h_152 dimensions, used to resize downloaded images.
	 */
	private int itemWidth;
	private int itemHeight;
	private PullToRefreshView mPullToRefreshView;
	private SosUniversalListView listview;

	/**
	 * Child views of one row; the section header views and the group row views live in the same
	 * inflated layout.
	 */
	static final class ViewHolder
	{
		private RelativeLayout addRessLayout;
		private TextView place;
		private TextView distance;

		private RoundCornerImageView headPortrait;
		private TextView name;
		private ImageView grade;
		private TextView peopleCount;
		private TextView slash;
		private TextView maxpeopleCount;
		private TextView introduce;
		private LinearLayout line;

	}

	/**
	 * Registers this adapter as the list's scroll listener and as both refresh-completion
	 * listeners, which is how isScrolled gets set and cleared.
	 */
	public AddressGroupAdapter(MApplication app, Context context, Handler handler, PullToRefreshView mPullToRefreshView, SosUniversalListView listview,
			List<Address> addresss, Typeface tf)
	{
		isScrolled = false;
		this.app = app;
		this.context = context;
		this.handler = handler;
		this.inflater = LayoutInflater.from(context);
		this.mPullToRefreshView = mPullToRefreshView;
		this.mPullToRefreshView.setOnHeaderRefreshCompleteListener(this);
		this.mPullToRefreshView.setOnFooterRefreshCompleteListener(this);
		this.listview = listview;
		this.listview.setOnScrollListener(this);
		this.addresss = addresss;
		this.tf = tf;
		this.picasso = Picasso.with(context.getApplicationContext());
		this.cache = new LruCache(context.getApplicationContext());
		this.itemWidth = BFViewUtil.getWidthOrHeight(context, R.dimen.w_152);
		this.itemHeight = BFViewUtil.getWidthOrHeight(context, R.dimen.h_152);
	}

	/**
	 * Sums the group counts of every address, and a null or empty address list gives 0. For
	 * addresses with 2, 0 and 3 groups, the count is 5.
	 */
	@Override
	public int getCount()
	{
		int res = 0;
		if (addresss != null && addresss.size() > 0)
		{
			for (int i = 0; i < addresss.size(); i++)
			{
				res = res + addresss.get(i).getGroups().size();
			}
		}
		return res;
	}

	/**
	 * Walks the addresses, keeping c as the flat position of each address's first group, and picks
	 * the group whose range [c, c + size) holds position. With sizes 2, 0 and 3, position 3 is
	 * found at the third address with c = 2, giving group index 1. A position past the total
	 * returns null.
	 */
	@Override
	public Group getItem(int position)
	{
		Group group = null;
		for (int i = 0, c = 0; i < addresss.size(); c += addresss.get(i).getGroups().size(), i++)
		{
			if (position >= c && position < (addresss.get(i).getGroups().size() + c))
			{
				group = addresss.get(i).getGroups().get(position - c);
				Address address = new Address();
				address.setName(addresss.get(i).getName());
				address.setDist(addresss.get(i).getDist());
				address.setCode(String.valueOf(i));// 记录的是所属地址的索引
				address.setType(String.valueOf(position - c));// 记录的是寻找当前group时的索引
				// The section's group count, shown in the header and used by getAmazingView to
				// spot the last row.
				address.setIsHave(String.valueOf(addresss.get(i).getGroups().size()));
				group.setAddress(address);
				break;
			}
		}
		return group;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	protected void onNextPageRequested(int page)
	{
	}

	/**
	 * Reads the holder that getAmazingView stored as the view's tag. When the header is shown, it
	 * finds the header views again, writes the address name in one grey and the group count in a
	 * lighter grey as HTML, and adds the distance.
	 */
	@Override
	protected void bindSectionHeader(View view, int position, boolean displaySectionHeader)
	{
		viewHolder = (ViewHolder) view.getTag();
		if (displaySectionHeader)
		{
			viewHolder.addRessLayout = (RelativeLayout) view.findViewById(R.id.addRessLayout);
			viewHolder.addRessLayout.setVisibility(View.VISIBLE);
			viewHolder.place = (TextView) view.findViewById(R.id.place);
			viewHolder.distance = (TextView) view.findViewById(R.id.distance);
			viewHolder.place.setTypeface(tf);
			viewHolder.distance.setTypeface(tf);
			Group group = this.getItem(position);
			String name = "<font color='#929292'" + ">" + group.getAddress().getName() + "</font>";
			String count = "<font color='#b5b5b5'" + ">(" + group.getAddress().getIsHave() + ")</font>";
			viewHolder.place.setText(Html.fromHtml(name + count));
			// The distance string is parsed as an int, so a non-integer value throws
			// NumberFormatException; the number is formatted by floatPreciseTw and the km string
			// is appended.
			String dist = BFFloatUtil.floatPreciseTw(Integer.parseInt(group.getAddress().getDist())) + context.getResources().getString(R.string.km);
			viewHolder.distance.setText(dist);
		}
		else
		{
			viewHolder.addRessLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Inflates a row and applies the typeface once per new view, then binds the group on every
	 * call.
	 */
	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.group_adapter, parent, false);
			viewHolder.addRessLayout = (RelativeLayout) convertView.findViewById(R.id.addRessLayout);
			viewHolder.place = (TextView) convertView.findViewById(R.id.place);
			viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
			viewHolder.headPortrait = (RoundCornerImageView) convertView.findViewById(R.id.headPortrait);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.grade = (ImageView) convertView.findViewById(R.id.grade);
			viewHolder.peopleCount = (TextView) convertView.findViewById(R.id.peopleCount);
			viewHolder.slash = (TextView) convertView.findViewById(R.id.slash);
			viewHolder.maxpeopleCount = (TextView) convertView.findViewById(R.id.maxpeopleCount);
			viewHolder.introduce = (TextView) convertView.findViewById(R.id.introduce);
			viewHolder.line = (LinearLayout) convertView.findViewById(R.id.line);
			viewHolder.place.setTypeface(tf);
			viewHolder.distance.setTypeface(tf);
			viewHolder.name.setTypeface(tf);
			viewHolder.peopleCount.setTypeface(tf);
			viewHolder.slash.setTypeface(tf);
			viewHolder.maxpeopleCount.setTypeface(tf);
			viewHolder.introduce.setTypeface(tf);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Group group = this.getItem(position);
		// A group without images shows the placeholder, as loadImage leaves it.
		List<Image> images = group.getImages();
		Image img = images != null && images.size() > 0 ? images.get(0) : null;
		String imageCode = img != null ? img.getImgCode() : "";
		// Codes "1", "2" and "3" pick bundled building icons; any other code shows the cached
		// small image for the path, or the app's square background until loadImage fills it.
		if (imageCode.equals("1"))
		{
			picasso.load(R.drawable.ic_qun_home_building).into(viewHolder.headPortrait);
		}
		else if (imageCode.equals("2"))
		{
			picasso.load(R.drawable.ic_qun_office_building).into(viewHolder.headPortrait);
		}
		else if (imageCode.equals("3"))
		{
			picasso.load(R.drawable.ic_qun_school_building).into(viewHolder.headPortrait);
		}
		else
		{
			Bitmap bm = img != null ? cache.get(BFFileUtil.getSmallImage(img.getPath())) : null;
			if (bm != null)
			{
				viewHolder.headPortrait.setImageBitmap(bm);
			}
			else
			{
				viewHolder.headPortrait.setImageDrawable(app.getBigSquareBg());
			}
		}
		// loadImage finds this row's image view through findViewWithTag on this position after
		// scrolling stops.
		viewHolder.headPortrait.setTag(position);
		viewHolder.name.setText(group.getName());
		BFViewFactory.setGroupGrade(group.getLevel(), viewHolder.grade);
		BFViewFactory.setPeopleCountAndIntroduce(group.getMemberNum(), group.getCapacity(), group.getIntroduce(), viewHolder.peopleCount, viewHolder.maxpeopleCount,
				viewHolder.introduce);
		// For a section of 3 groups, the row with in-section index 2 hides its divider and indexes
		// 0 and 1 show it.
		int size = Integer.parseInt(group.getAddress().getIsHave());
		int index = Integer.parseInt(group.getAddress().getType());
		if ((size - 1) == index)
		{
			viewHolder.line.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.line.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Clamps section into [0, size - 1], then returns the flat position of that section's first
	 * group; with sizes 2, 0 and 3, section 2 gives 2. An empty address list clamps section to -1
	 * and returns 0.
	 */
	@Override
	public int getPositionForSection(int section)
	{
		if (section < 0)
			section = 0;
		if (section >= addresss.size())
			section = addresss.size() - 1;
		int c = 0;
		for (int i = 0; i < addresss.size(); i++)
		{
			if (section == i)
			{
				return c;
			}
			c = c + addresss.get(i).getGroups().size();
		}
		return 0;
	}

	/**
	 * Uses the same range walk as getItem but returns the address index, or -1 when the position
	 * lies past the last group. Sections with no groups have an empty range and never match.
	 */
	@Override
	public int getSectionForPosition(int position)
	{
		int c = 0;
		for (int i = 0; i < addresss.size(); i++)
		{
			if (position >= c && position < (addresss.get(i).getGroups().size() + c))
			{
				return i;
			}
			c = c + addresss.get(i).getGroups().size();
		}
		return -1;
	}

	@Override
	public Address[] getSections()
	{
		return null;
	}

	@Override
	public void configurePinnedHeader(View view, int position, int alpha)
	{
	}

	/**
	 * Loads images for flat positions from start up to end, exclusive, skipping positions whose
	 * tagged image view is not found in the list. The three icon codes load bundled drawables.
	 * Other images are fetched by their small-image path, resized to the item size, and tied to
	 * the cache through the view so getAmazingView can reuse them.
	 */
	private void loadImage(int start, int end)
	{
		BaseLog.log(TAG, "loadImage()");
		for (; start < end; start++)
		{
			RoundCornerImageView view = (RoundCornerImageView) listview.findViewWithTag(start);
			if ((view != null))
			{
				List<Image> images = this.getItem(start).getImages();
				if (images != null && images.size() > 0)
				{
					Image img = images.get(0);
					String imageCode = img.getImgCode();
					if (imageCode.equals("1"))
					{
						picasso.load(R.drawable.ic_qun_home_building).into(view);
					}
					else if (imageCode.equals("2"))
					{
						picasso.load(R.drawable.ic_qun_office_building).into(view);
					}
					else if (imageCode.equals("3"))
					{
						picasso.load(R.drawable.ic_qun_school_building).into(view);
					}
					else
					{
						view.setLruCache(cache, view, BFFileUtil.getSmallImage(img.getPath()));
						picasso.load(BFFileUtil.getSmallImage(img.getPath())).resize(itemWidth, itemHeight).into(view.getTarget());
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Touch scrolling and flinging only mark the list as scrolled; the idle branch posts a
		// load of the range most recently recorded by onScroll.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
		{
			isScrolled = true;
		}
		else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
		{
			isScrolled = true;
		}
		else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					loadImage(startIndex, endIndex);
				}
			});
		}
	}

	/**
	 * Lets the next onScroll load the visible rows immediately.
	 */
	public void setDefaultScrolled()
	{
		isScrolled = false;
	}

	/**
	 * Records the visible range: a first row of 4 with 6 visible in 8 rows clamps the end from 10
	 * to 8. The first call with at least one row after isScrolled is cleared posts a load and sets
	 * the flag, so later calls only record the range until the list goes idle.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		startIndex = firstVisibleItem;
		endIndex = firstVisibleItem + visibleItemCount;
		if (endIndex >= totalItemCount)
		{
			endIndex = totalItemCount;
		}
		if (isScrolled == false && endIndex > 0)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					loadImage(startIndex, endIndex);
				}
			});
			isScrolled = true;
		}
	}

	/**
	 * Refresh completion clears isScrolled, so the reloaded rows get images on the next onScroll.
	 */
	@Override
	public void onFooterRefreshCompleteListener()
	{
		isScrolled = false;
	}

	@Override
	public void onHeaderRefreshCompleteListener()
	{
		isScrolled = false;
	}

	/**
	 * When posted as a Runnable, cancels its own pending posts and sends the handler a WHAT_SCROLL
	 * message whose arg1 and arg2 carry the visible range.
	 */
	@Override
	public void run()
	{
		handler.removeCallbacks(this);
		Message msg = new Message();
		msg.what = WHAT_SCROLL;
		msg.arg1 = startIndex;
		msg.arg2 = endIndex;
		handler.sendMessage(msg);
	}
}
