/*
 * Shows a message passed in the "DESC" intent extra in a modal dialog that can only be left
 * through its confirm button. The dialog's typeface comes from the service when available,
 * otherwise from the application. Pressing confirm closes the dialog, finishes the activity and
 * sends a broadcast named by TAG, and onDestroy closes any dialog still showing.
 */
package com.dortenix.bbqunhu.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.calnotia.modules.hessian.entity.Result;

/**
 * 设备错误
 * 
 */
public class DeviceErrorActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = DeviceErrorActivity.class.getName();

	private Typeface tf;
	private Dialog dialog;
	private Button confirm;
	
	private String desc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}

		// desc is null when the extra is absent; it must be read before showDialog, which puts it
		// into the content view.
		desc = getIntent().getStringExtra("DESC");
		
		showDialog();
	}

	public void showDialog() {
		View layout = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);

		LinearLayout mainLayout = (LinearLayout) layout.findViewById(R.id.mainLayout);
		int displayWidth = BFDeviceUtil.getDisplayWidth(this);
		// Divides before multiplying, so a 1000-pixel display gives 333 * 2 = 666 pixels of width.
		int width = (displayWidth / 3) * 2;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);

		mainLayout.setLayoutParams(lp);

		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText("提示");
		title.setTypeface(tf);

		TextView content = (TextView) layout.findViewById(R.id.content);
		content.setText(desc);
		content.setTypeface(tf);
		confirm = (Button) layout.findViewById(R.id.confirm);
		confirm.setText("确定");
		confirm.setTypeface(tf);
		confirm.setOnClickListener(this);
		confirm.setVisibility(View.VISIBLE);

		LinearLayout line = (LinearLayout) layout.findViewById(R.id.line);
		// Hides the cancel button and its divider line so only the confirm button remains.
		line.setVisibility(View.GONE);
		Button cancel = (Button) layout.findViewById(R.id.cancel);
		cancel.setTypeface(tf);
		cancel.setVisibility(View.GONE);

		dialog = new Dialog(this, R.style.dialogWindowAnim);
		// Not cancelable, so the back key or an outside touch cannot dismiss it.
		dialog.setCancelable(false);
		dialog.setContentView(layout);
		dialog.show();
	}

	public void closeDialog() {
		// dialog is cleared to null so that repeated calls do nothing.
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}

	@Override
	public void overloadOnReceive(String action, Result result, String resultCode, String desc, Object obj, Intent intent) {

	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {

	}

	@Override
	public void onClick(View v) {
		// Reacts only to the confirm button; clicks from any other view are ignored.
		if (confirm != null && confirm.equals(v)) {
			closeDialog();
			back();
			sendBroadcast(TAG);
		}
	}

	@Override
	public void back() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Dismisses any dialog still showing before the activity's window goes away.
		closeDialog();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽所有按键，只能通过确定按钮关闭
		return true;
	}

}
