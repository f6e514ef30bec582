/*
 * Binds User objects to talist_adapter rows in a ListView while also acting as that list's scroll
 * listener and as the pull-to-refresh view's listener for finished header and footer refreshes.
 * getView shows an avatar only from an LruCache, falling back to a placeholder from the
 * application object; network loading through Picasso happens in loadImage, which finds each
 * visible row's avatar by the position tag getView sets. Loading is posted to the handler when
 * scrolling goes idle, or once from onScroll while isScrolled is false; setDefaultScrolled and
 * both refresh callbacks clear that flag. The "more" button in a row sends the handler a Message
 * carrying WHAT, the position and the user.
 */
package com.dortenix.bbqunhu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pulltorefresh.PullToRefreshView;
import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFViewFactory;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.User;
import com.meg7.widget.CustomShapeImageView;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * ListView适配器
 */
public class TaListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, PullToRefreshView.OnHeaderRefreshCompleteListener, PullToRefreshView.OnFooterRefreshCompleteListener{
	private LayoutInflater inflater;
	private List<User> users;
	public static final String TAG = TaListAdapter.class.getName();
	private Typeface tf;
	/**
	 * Overwritten on every getView call with the holder of the row being bound.
	 */
	private ViewHolder viewHolder;
	/**
	 * Code put in msg.what for "more" clicks so the handler's owner can tell these messages apart.
	 */
	public static final int WHAT = 0x65;
	private Handler handler;
	/**
	 * Only assigned in the constructor, so the visibility set at inflation stays right for
	 * recycled rows.
	 */
	private boolean isMore;
	private ListView listview;
	private Picasso p;
    private LruCache cache;
    
	/**
	 * Registers this adapter as the list's scroll listener and as the pull view's refresh-complete
	 * listener, and reads w and h from dimension resources as the target size for Picasso
	 * resizing.
	 */
	public TaListAdapter(MApplication app, Context context, Handler handler, PullToRefreshView mPullToRefreshView, ListView listview, List<User> users, Typeface tf, boolean isMore) { 
		this.app = app;
		this.inflater = LayoutInflater.from(context);
		this.users = users;
		this.tf = tf;
		this.handler = handler;
		this.mPullToRefreshView = mPullToRefreshView;
		this.mPullToRefreshView.setOnHeaderRefreshCompleteListener(this);
		this.mPullToRefreshView.setOnFooterRefreshCompleteListener(this);
		this.listview = listview;
		this.listview.setOnScrollListener(this);
		this.isMore = isMore;						
		this.p = Picasso.with(context.getApplicationContext());
		this.cache = new LruCache(context.getApplicationContext());
		this.w = BFViewUtil.getWidthOrHeight(context, R.dimen.w_136);
		this.h = BFViewUtil.getWidthOrHeight(context, R.dimen.h_136);
	}
	@Override
	public int getCount() {
		// A null or empty list counts as 0 rows.
		return (users != null && users.size() > 0)?users.size():0;
	}

	@Override
	public User getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.talist_adapter, parent, false);
			viewHolder = new ViewHolder();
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
			if(isMore){
				viewHolder.moreLayout.setVisibility(View.VISIBLE);
			}else{
				viewHolder.moreLayout.setVisibility(View.GONE);	
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The separator line is hidden only on the first row; both branches are needed because
		// recycled rows keep their last state.
		if(position == 0){
			viewHolder.line.setVisibility(View.GONE);
		}else{
			viewHolder.line.setVisibility(View.VISIBLE);
		}
		User user = getItem(position);
		List<Image> images = user.getImages();
		// Only the cache, keyed by the small-image path of the first image, is checked here; on a
		// miss the placeholder is shown until loadImage fills the view.
		if(images != null && images.size() > 0){
			Bitmap bm = cache.get(BFFileUtil.getSmallImage(images.get(0).getPath()));
			if(bm != null){
				viewHolder.headPortrait.setImageBitmap(bm);
			}else{
				viewHolder.headPortrait.setImageDrawable(app.getBigRoundnessBg());
			}
		}else{
			viewHolder.headPortrait.setImageDrawable(app.getBigRoundnessBg());
		}
		// loadImage finds avatars with findViewWithTag(position), so a recycled view must be
		// retagged with its new position.
		viewHolder.headPortrait.setTag(position);
		viewHolder.name.setText(user.getName());
		BFViewFactory.setCloakingLayout(Integer.parseInt(user.getStatus()), viewHolder.notCloakingLayout, viewHolder.cloakingLayout,  viewHolder.distance, viewHolder.time, user.getDist(), user.getUpdateDate());
		BFViewFactory.setSACLayout(Integer.parseInt(user.getGender()), viewHolder.sacLayout, viewHolder.sex, viewHolder.age, viewHolder.constellation, user.getAge(), user.getConstellation());
		String professional = user.getProfessional();
		if(professional != null && !professional.equals("")){ 
			viewHolder.professional.setVisibility(View.VISIBLE);
			BFViewFactory.setProfessionalBg(viewHolder.professional, Integer.parseInt(professional));
		}else{
			viewHolder.professional.setVisibility(View.GONE);
		}
		// A null group number counts as 0, which hides the group icon.
		int groupNumber = 0;
		if(user.getGroupNumber() != null) groupNumber = Integer.parseInt(user.getGroupNumber());
		if(groupNumber > 0){ 
			viewHolder.isGroup.setVisibility(View.VISIBLE);
		}else{
			viewHolder.isGroup.setVisibility(View.GONE);
		}
		BFViewFactory.setUserGrade(user.getGender(), user.getLevel(), viewHolder.level);
		viewHolder.introduce.setText(user.getSignature());
		// A new listener is set on every bind so the click reports this row's current position and
		// user, not those of the row the view was first built for.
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
		return convertView;
	}
	
	static final class ViewHolder {
    	private CustomShapeImageView headPortrait;
    	private TextView name;
    	private LinearLayout  notCloakingLayout;
    	private LinearLayout  cloakingLayout;
    	private TextView distance;
    	private TextView km;
    	private TextView cutOffRule;
    	private TextView time;
    	private TextView cloaking;
    	private RelativeLayout sacLayout;
    	private ImageView  sex;
    	private TextView age;
    	private TextView constellation;
    	private ImageView professional;
    	private ImageView isGroup;
    	private ImageView level;
    	private TextView introduce;
    	private LinearLayout  moreLayout;
    	private LinearLayout line;
    }
	
	/**
     * 加载图片
     * @param startIndex 起始位置
     * @param endIndex 结束位置（不含）
     */
    private void loadImage(int startIndex, int endIndex) {
    	// endIndex is exclusive. With firstVisibleItem 3 and 5 visible rows, rows 3 to 7 load.
    	for (int i = startIndex; i < endIndex; i++) {
			// Only rows currently attached to the list carry a matching tag; rows scrolled away
			// give null and are skipped.
			CustomShapeImageView iv =  (CustomShapeImageView) listview.findViewWithTag(i);
			if(iv != null){
				List<Image> images = getItem(i).getImages();
				if(images != null && images.size() > 0){
					// The view is handed the cache and the key before Picasso loads the resized
					// small image into the view's target.
					iv.setLruCache(cache, iv, BFFileUtil.getSmallImage(images.get(0).getPath()));
					p.load(BFFileUtil.getSmallImage(images.get(0).getPath())).resize(w, h).into(iv.getTarget());
				}
			}
		}
	}
  	   
	/**
	 * Written by onScroll and read by the runnables loadImage runs in, so a posted load uses the
	 * range current when it runs, not when it was posted.
	 */
	private int startIndex, endIndex, w, h;
    private boolean isScrolled = false;
    private PullToRefreshView mPullToRefreshView;
    private MApplication app;
    
    @Override
    public void onScrollStateChanged(AbsListView absListView,int scrollState) {
    	 // Fling and touch scrolling only mark the list as scrolled; loading waits for the idle
    	 // state, which posts a load of the current visible range.
    	 if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
    		 isScrolled = true;
		 }else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ){
			 isScrolled = true;
		 }else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			 handler.post(new Runnable() {  
                 @Override  
                 public void run() {  
                	    loadImage(startIndex, endIndex); 
                 }  
              });  
		 }
    }
    
    /**
     * Lets the next onScroll with visible rows trigger one load again.
     */
    public void setDefaultScrolled(){
    	isScrolled = false;
    } 
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
          int visibleItemCount, int totalItemCount) {
    	startIndex = firstVisibleItem;
    	endIndex =  firstVisibleItem + visibleItemCount;
        // Clamps to the item count; with firstVisibleItem 18, visibleItemCount 5 and 20 items, 23
        // becomes 20.
        if(endIndex >= totalItemCount){
        	endIndex = totalItemCount;
        }	       
        // While the flag is false, the first onScroll with at least one row posts a load and sets
        // the flag, so later onScroll calls load nothing until it is reset.
        if((!isScrolled) && endIndex > 0){
        	handler.post(new Runnable() {  
                @Override  
                public void run() {  
                	   loadImage(startIndex, endIndex); 
                }  
             });  
        	isScrolled = true;
        }
    }
    
    //上拉加载完成后重置滚动状态
    @Override 
    public void onFooterRefreshCompleteListener() {
    	// After new items arrive, the next onScroll can post a load for them.
    	isScrolled = false;
    }
    
    //下拉刷新完成后重置滚动状态
    @Override
    public void onHeaderRefreshCompleteListener() {   
    	isScrolled = false;
    }
    
}
