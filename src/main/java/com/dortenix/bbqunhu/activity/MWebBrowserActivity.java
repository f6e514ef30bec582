/*
 * Shows a web page described by a WebBrowserBean passed in the intent, with its title drawn in the
 * app's typeface. How link taps are handled depends on the bean's type. For type "0" the link
 * opens inside the WebView. For any other type the link is handed to another app through a VIEW
 * intent. The back key first steps back through the WebView's history before the usual handling
 * applies. The activity registers itself with addActivity on create and removes itself with
 * removeActivity on destroy.
 */
package com.dortenix.bbqunhu.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.WebBrowserBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Result;

/**
 * 网页展示类
 */
public class MWebBrowserActivity extends BaseActivity implements
		View.OnClickListener {

	// 常量

	/** TAG */
	public static final String TAG = MWebBrowserActivity.class.getName();

	// 全局变量
	/** title */
	private TextView topTitle;
	/** 返回 */
	private ImageView back;
	/** mWebView **/
	private WebView mWebView;
	/** 字体 */
	private Typeface tf;
	/** 获取Intent参数 */
	private String title, url, type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		MApplication app = (MApplication) getApplication();
		// The typeface comes from the running service if there is one, and otherwise from the
		// application.
		if (app.getService() == null) {
			tf = app.getTf();
		} else {
			tf = app.getService().getTf();
		}
		WebBrowserBean wb = (WebBrowserBean) getIntent()
				.getSerializableExtra(WebBrowserBean.TAG);
		// Without the extra, title, url and type stay null, so the title is empty and no page is
		// loaded.
		if (wb != null) {
			title = wb.getTitle();
			url = wb.getUrl();
			type = wb.getType();
		}
		initView();
	}

	/** 初始化界面 */
	private void initView() {
		setContentView(R.layout.mwebbrowser_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		topTitle.setText(title);
		mWebView = (WebView) findViewById(R.id.mWebView);
		BFViewUtil.setOverScrollMode(this, mWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A null or empty url leaves the WebView blank.
		if (url != null && !url.equals("")) {
			mWebView.loadUrl(url);
		}
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (type.equals("0")) {
					mWebView.loadUrl(url);
				} else {
					download(url);
				}
				return true;
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the app handles every link itself. Type "0" loads the link
				// in place, and any other type sends it to download.
				if (type.equals("0")) {
					mWebView.loadUrl(url);
				} else {
					download(url);
				}
				return true;
			}
		});
	}

	/** 下载 */
	private void download(String url) {
		// ACTION_VIEW with the link's Uri lets the system choose an app to open it. startActivity
		// throws if no app can handle it.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		startActivity(intent);
	}

	/** 重载物理按键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		BaseLog.log(TAG, "back:" + mWebView.canGoBack());
		// Back is consumed here only while the WebView has history. Otherwise, and for every other
		// key, the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onClick(View view) {
		// Only the top-bar back icon closes the page.
		if (back != null && back.equals(view)) {
			finish();
		}
	}

	/** Handler **/
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
	}

	/** OnRecevie **/
	@Override
	public void overloadOnReceive(String action, Result result, String code,
			String errorMsg, Object obj, Intent intent) {
	}

	/** 返回 */
	@Override
	public void back() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the addActivity registration made in onCreate.
		removeActivity(this);
	}
}
