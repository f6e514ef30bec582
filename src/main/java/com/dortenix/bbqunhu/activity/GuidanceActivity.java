/*
 * Shows a four-page swipeable introduction made of full-screen images read from the assets folder,
 * choosing larger images on screens above 240 dpi. Tapping the last page writes a device record,
 * opens ShowActivity and finishes. LaunchActivity looks up the device row with id 1 to decide
 * whether this introduction is needed. The showActivityStatus flag records whether the user moved
 * on to ShowActivity, so that onDestroy stops MService only when the user left the introduction
 * without going on. back() must run after initView has built the adapter, because it destroys the
 * pages and releases the four drawables.
 */
package com.dortenix.bbqunhu.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.adapter.GuidaceAdapter;
import com.dortenix.bbqunhu.bean.DeviceBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Result;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * 引导页面
 */
public class GuidanceActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/** 当前类名 */
	public static final String TAG = GuidanceActivity.class.getName();

	private ViewPager viewPager;
	/** ViewPager适配器 */
	private GuidaceAdapter viewAdapter;
	/** 切换View **/
	private View[] views;
	/** 图片背景 */
	private Drawable main1, main2, main3, main4;
	/** 记录信息，回收资源 **/
	private boolean showActivityStatus = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the MService.TAG action so that overloadOnReceive can restart the service when
		// that action arrives.
		addAction(MService.TAG);
		initView();
	}

	/** 每次使用后回收资源 **/
	private void clearDrawable() {
		// Detaching the callback drops each drawable's link to the view it was set on, and nulling
		// the field lets its bitmap be collected. The null checks make a second call harmless.
		if (main1 != null) {
			main1.setCallback(null);
			main1 = null;
		}
		if (main2 != null) {
			main2.setCallback(null);
			main2 = null;
		}
		if (main3 != null) {
			main3.setCallback(null);
			main3 = null;
		}
		if (main4 != null) {
			main4.setCallback(null);
			main4 = null;
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		setContentView(R.layout.guidance_activity);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		BFViewUtil.setOverScrollMode(this, viewPager);
		try {
			// A screen at 320 dpi takes main1.jpg through main4.jpg, while one at exactly 240 dpi
			// takes the main1_.jpg set, since the test is strictly greater than 240.
			int dpi = BFDeviceUtil.getDpi(GuidanceActivity.this);
			BaseLog.log(TAG, "dpi:" + dpi);
			String str1, str2, str3, str4;
			if (dpi > 240) {// 高密度屏幕使用大图
				str1 = "main1.jpg";
				str2 = "main2.jpg";
				str3 = "main3.jpg";
				str4 = "main4.jpg";
			} else {// 低密度屏幕使用小图
				str1 = "main1_.jpg";
				str2 = "main2_.jpg";
				str3 = "main3_.jpg";
				str4 = "main4_.jpg";
			}
			BaseLog.log(TAG, "str1:" + str1 + ",str2:" + str2 + ",str3:" + str3
					+ ",str4:" + str4);
			// Builds an asset path such as "main/main1.jpg". Each stream is closed before the same
			// variable is reused for the next image.
			InputStream is = getAssets().open("main" + File.separator + str1);
			// If the file cannot be decoded, decodeStream returns null and the page gets an empty
			// background.
			main1 = new BitmapDrawable(BitmapFactory.decodeStream(is));
			is.close();
			is = getAssets().open("main" + File.separator + str2);
			main2 = new BitmapDrawable(BitmapFactory.decodeStream(is));
			is.close();
			is = getAssets().open("main" + File.separator + str3);
			main3 = new BitmapDrawable(BitmapFactory.decodeStream(is));
			is.close();
			is = getAssets().open("main" + File.separator + str4);
			main4 = new BitmapDrawable(BitmapFactory.decodeStream(is));
			is.close();
			LinearLayout pagePointLayout = (LinearLayout) findViewById(R.id.pagePointLayout);
			// The page indicator dots are hidden for this screen.
			pagePointLayout.setVisibility(View.GONE);
			View view;
			ImageView bgImg;
			views = new View[4];

			view = LayoutInflater.from(GuidanceActivity.this).inflate(
					R.layout.guidace_adapter, null, false);
			bgImg = (ImageView) view.findViewById(R.id.bgImg);
			// The tag holds the page index that onClick parses to find the last page. It must
			// match the view's slot in views.
			bgImg.setTag(0);
			bgImg.setOnClickListener(this);
			bgImg.setBackgroundDrawable(main1);
			views[0] = view;

			view = LayoutInflater.from(GuidanceActivity.this).inflate(
					R.layout.guidace_adapter, null, false);
			bgImg = (ImageView) view.findViewById(R.id.bgImg);
			bgImg.setTag(1);
			bgImg.setOnClickListener(GuidanceActivity.this);
			bgImg.setBackgroundDrawable(main2);
			views[1] = view;

			view = LayoutInflater.from(GuidanceActivity.this).inflate(
					R.layout.guidace_adapter, null, false);
			bgImg = (ImageView) view.findViewById(R.id.bgImg);
			bgImg.setTag(2);
			bgImg.setOnClickListener(GuidanceActivity.this);
			bgImg.setBackgroundDrawable(main3);
			views[2] = view;

			view = LayoutInflater.from(GuidanceActivity.this).inflate(
					R.layout.guidace_adapter, null, false);
			bgImg = (ImageView) view.findViewById(R.id.bgImg);
			bgImg.setTag(3);
			bgImg.setOnClickListener(GuidanceActivity.this);
			bgImg.setBackgroundDrawable(main4);
			views[3] = view;

			// A limit equal to the page count keeps all four pages alive, so the adapter never has
			// to rebuild them while swiping.
			viewPager.setOffscreenPageLimit(views.length);
			viewAdapter = new GuidaceAdapter(views);
			viewPager.setAdapter(viewAdapter);
			viewPager.setOnPageChangeListener(this);
			viewPager.setOnClickListener(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 滑动状态改变的处理
	 * 
	 * @param state
	 *            状态
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * 当在一个页面，按住屏幕右滑，页面没有发生改变，但该方法依旧被执行而且返回的position也是当前页面下标
	 * 
	 * @param position
	 *            页面下标
	 * @param positionOffset
	 *            页面在屏幕上的百分比
	 * @param positionOffsetPixels
	 *            页面在屏幕上的像素宽度
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	/**
	 * 当某个页面完全显示完毕，会调用该方法，并传入当前页面的下标
	 * 
	 * @param position
	 *            页面下标
	 */
	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// With four pages, only a tap on the image tagged 3 continues past this check.
			int index = Integer.parseInt(view.getTag().toString());
			if (index == (views.length - 1)) {// 最后一页
				try {
					// createOrUpdate inserts the row, or updates it if its id already exists, so
					// repeated runs do not add duplicates.
					Dao<DeviceBean, Integer> d = getHelper()
							.getDeviceDao();
					DeviceBean deviceBean = DeviceBean.getDeviceBean(1, false,
							"");
					d.createOrUpdate(deviceBean);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Must be set before back() calls finish, so that onDestroy keeps MService
				// running.
				showActivityStatus = true;
				// Uses the same arguments LaunchActivity passes when no user is logged in.
				BFStartActionUtil.startActivity(GuidanceActivity.this,
						ShowActivity.class, true, R.anim.push_right_in,
						R.anim.push_right_out, ShowActivity.TAG, "0");
				back();
			}
		}
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {

	}

	@Override
	public void overloadOnReceive(String action, Result result, String code,
			String errorMsg, Object obj, Intent intent) {

		if (MService.TAG.equals(action)) {// 重新启动服务
			BFStartActionUtil.startService(this, MService.class, false);
		}
	}

	/** 回退 */
	@Override
	public void back() {
		// The adapter pages are destroyed before the drawables they display are released, and
		// finish comes last.
		viewAdapter.destroyAllItem();
		viewAdapter = null;
		clearDrawable();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key stops MService and finishes here, then still passes the event to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.stopService(new Intent(GuidanceActivity.this, MService.class));
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs for every exit except the hand-off to ShowActivity.
		if (!showActivityStatus) {// 当前不是Show页面，停止服务
			this.stopService(new Intent(GuidanceActivity.this, MService.class));
		}
	}
}
