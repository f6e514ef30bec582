/*
 * Shows a set of images full-screen in a ViewPager, starting at the position given in the intent's
 * PhotosBean. One view per image is inflated up front, and every page is kept offscreen. Each time
 * a page is selected, loadBigImage fetches its full image with Picasso once, then sets the image's
 * type to -1 so it is skipped the next time. The save button runs BFDownloadThread on a new
 * thread, and its result comes back as a handler message in overloadHandleMessage. The "current /
 * count" counter is both what the user sees and the source of the index that save uses.
 */
package com.dortenix.bbqunhu.activity.group;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.adapter.PhotosAdapter;
import com.dortenix.bbqunhu.bean.PhotosBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFDownloadThread;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.Result;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

/**
 * 照片查看
 */
public class PhotosActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	public static final String TAG = PhotosActivity.class.getName();
	// 字体
	private Typeface tf;
	//返回
	private ImageButton back;
	//保存
	private ImageButton save;
	//当前位置
	private TextView current;
	//图片总数量
	private TextView count;
	// 内容布局
	private ViewPager viewPager;
	// 适配器
	private PhotosAdapter viewAdapter;
	// 视图
	private View[] views;
	//点击位置
	private int clickPosition;
	//点击次数
	private int clickTime = 0;
	//图片列表
	private List<Image> images;
	//图片加载工具类
	private Picasso picasso;

    /**
     * 初始化数据
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		// The starting intent must carry a PhotosBean. Its position must be a valid index into its
		// image list, because initData loads that image at once.
		PhotosBean photosBean = (PhotosBean) getIntent().getSerializableExtra(PhotosBean.TAG);
		clickPosition = photosBean.getPosition();
		images = photosBean.getImages();
		picasso = Picasso.with(getApplicationContext());
		initView();
		initData();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		setContentView(R.layout.guidance_activity);

		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		back.setVisibility(View.VISIBLE);

		save = (ImageButton) findViewById(R.id.save);
		save.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// 设置OverScrollMode-去除发光
		BFViewUtil.setOverScrollMode(PhotosActivity.this, viewPager);

		LinearLayout pagePointLayout = (LinearLayout) findViewById(R.id.pagePointLayout);
		pagePointLayout.setVisibility(View.VISIBLE);
		current = (TextView) findViewById(R.id.current);
		current.setTypeface(tf);
		TextView slash = (TextView) findViewById(R.id.slash);
		slash.setTypeface(tf);
		count = (TextView) findViewById(R.id.count);
		count.setTypeface(tf);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// One inflated view per image, in the same order as images.
		views = new View[images.size()];
		for (int i = 0; i < images.size(); i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.photo_adapter, null, false);
			views[i] = view;
		}
		// 设置预加载数量
		viewPager.setOffscreenPageLimit(views.length);
		viewAdapter = new PhotosAdapter(getMApplication(), this, views, images);
		viewPager.setAdapter(viewAdapter);
		viewPager.setOnPageChangeListener(this);
		// The counter is one-based: clickPosition 2 shows "3".
		setCurrent(String.valueOf(clickPosition + 1));
		viewPager.setCurrentItem(clickPosition);
		loadBigImage(clickPosition);
	}

	/**
	 * 设置当前滚动位置
	 * @param value
	 */
	private void setCurrent(String value) {
		current.setText(value);
		count.setText(String.valueOf(images.size()));
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * 切换页面-位置改变后调用
	 */
	@Override
	public void onPageSelected(int position) {
		setCurrent(String.valueOf(position + 1));
		loadBigImage(position);
		//设置点击次数为0
		clickTime = 0;
	}

	/**
	 * 加载大图-如果图片还没有加载过,则进行加载
	 */
	private void loadBigImage(final int position) {
		BaseLog.log(TAG, "type:" + images.get(position).getType() + ",code:" + images.get(position).getImgCode().equals("0"));
		// Loads only images whose type is not -1 and whose code is "0". Any other image shows the
		// save button straight away. The button stays hidden while a load is in progress.
		if (images.get(position).getType() != -1 && images.get(position).getImgCode().equals("0")) {
			save.setVisibility(View.GONE);
			BaseLog.log(TAG, "loadBigImage(),start...");
			final View view = views[position];
			ImageView img = (ImageView) view.findViewById(R.id.bgImg);
			// The tag identifies this image view in onClick.
			img.setTag(PhotosAdapter.TAG);
			img.setOnClickListener(this);
			final ImageView smallBgImg = (ImageView) view.findViewById(R.id.smallBgImg);
			final ProgressBar bgPb = (ProgressBar) view.findViewById(R.id.bgPb);
			RequestCreator reqCreator = null;
			if(images.get(position).getSize()!=null && images.get(position).getSize().equals("1")){
				reqCreator = picasso.load(Uri.parse("file://" + images.get(position).getPath()));
			}else{
				BaseLog.log(TAG, "url:"+images.get(position).getPath());
				reqCreator = picasso.load(images.get(position).getPath());
			}
			reqCreator.into(img, new Callback() {
				
				@Override
				public void onSuccess() {
					// On success the placeholder and spinner are hidden, the view is recorded in
					// the adapter's map, and the image is marked -1 so it is not loaded again.
					// Save is then shown.
					smallBgImg.setVisibility(View.GONE);
					bgPb.setVisibility(View.GONE);
					if (viewAdapter.getViewMap() != null) {
						viewAdapter.getViewMap().put(position, view);
					}
					images.get(position).setType(-1);
					save.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onError() {
					// Failure also marks the image -1, so it is not fetched again. Save stays
					// hidden until the page is selected again, which takes the else branch.
					bgPb.setVisibility(View.GONE);
					if (viewAdapter.getViewMap() != null) {
						viewAdapter.getViewMap().put(position, view);
					}
					images.get(position).setType(-1);
				}
			});
		}else{
			save.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		BaseLog.log(TAG, "onClick()");
		if (back != null && back.equals(v)) {
			back();
		} else if (save != null && save.equals(v)) {
			showLoading("照片保存中，请稍后", 0);
			// The index is read back from the one-based counter: "3" gives 2.
			int position = Integer.parseInt(current.getText().toString()) - 1;
			// The download runs off the UI thread and reports through the base handler. The
			// loading view is closed when that message arrives.
			BFDownloadThread downLoad = new BFDownloadThread(this, getBaseHandler(), images.get(position).getPath(),images.get(position).getName());
			Thread t = new Thread(downLoad);
			t.start();
		} else if (v != null && v.getTag().equals(PhotosAdapter.TAG)) {//点击大图片

		}
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		// 1111: 图片下载完成的消息
		if (what == BFDownloadThread.WHAT) {
			closeLoading();
			if (arg1 == 1) {
				showCustomShortToast("保存成功", 0, true);
			} else {
				showCustomShortToast("保存失败", 0, true);
			}
		}
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String message, Object data, Intent intent) {
	}

	/**
	 * 返回
	 */
	@Override
	public void back() {
		// Releases the adapter's pages and the view array before finishing.
		viewAdapter.destroyAllItem();
		views = null;
		finish();
	}

	/**
	 * 重写OnKeyDown按键后退
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		removeActivity(this);
	}
}
