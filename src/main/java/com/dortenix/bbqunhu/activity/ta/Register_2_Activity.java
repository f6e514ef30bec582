/*
 * Second registration screen: it collects a verification code, head portrait, nickname, gender and
 * birthday, then sends registBB. The HessianDataBean from the intent carries a User with either a
 * phone number or an email, and the same bean is filled in and sent. The code request,
 * registration and countdown are separate broadcast actions, and overloadOnReceive tells them
 * apart. For the portrait, a new image file is created first, then the camera or gallery result is
 * written into it and cropped in place. Only a crop result that can be decoded sets
 * headPortraitPath. On success the returned User goes to MService, TAG is broadcast and
 * MainActivity opens.
 */
package com.dortenix.bbqunhu.activity.ta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.MainActivity;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.util.BFBitmapUtil;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFMD5Util;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;
import com.widget.time.JudgeDate;
import com.widget.time.ScreenInfo;
import com.widget.time.WheelMain;
import com.zf.iosdialog.widget.ActionSheetDialog;
import com.zf.iosdialog.widget.ActionSheetDialog.OnSheetItemClickListener;
import com.zf.iosdialog.widget.ActionSheetDialog.SheetItemColor;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 注册第二步：验证码、头像、昵称、性别、生日，然后 registBB。
 * 账号与密码由 Register_1_Activity 放在 HessianDataBean 的 user 中传入；注册成功后广播 TAG
 * （Register_1_Activity 收到后关闭），保存新用户并进入主页面。
 */
public class Register_2_Activity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = Register_2_Activity.class.getName();
	
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to run capture or
	 * gallery, then crop.
	 */
	private final static int TAKE_BIG_PICTURE = 1;
	private final static int CROP_BIG_PICTURE = 3;
	private final static int CHOOSE_BIG_PICTURE = 5;
	
	/**
	 * These names are both the request method sent through addRequest and the broadcast action of
	 * its reply, registered with addAction just before each send.
	 */
	private String validateMobilePhoneAction = "validateMobilePhone";
	private String registBBAction = "registBB";
	
	private ImageView back;
	private EditText validateCode;
	private TextView sendValidateCode;
	private LinearLayout headPortraitLayout;
	private ImageView uheadPortrait;
	private EditText userName;
	private LinearLayout sexLayout;
	private TextView sex;
	private LinearLayout birthdayLayout;
	private TextView birthday;
	private LinearLayout lastLayout;
	private LinearLayout nextLayout;
	
	private Typeface tf;
	
	/**
	 * Bean handed over by the previous step; regist writes the form values into it and sends this
	 * same object.
	 */
	private HessianDataBean data;
	private String account;
	/**
	 * True when the user has no phone number, so the account is an email. It picks the toast text
	 * and whether the resend countdown starts.
	 */
	private boolean isEmail = false;
	
	private String filePath;
	private Uri imageUri;
	/**
	 * Set only after a crop result decodes; while null, validate() refuses to register.
	 */
	private String headPortraitPath;
	/**
	 * "1" for male and "0" for female, set by the sex sheet; null until chosen.
	 */
	private String userGender;
	/**
	 * A yyyy-MM-dd string, accepted only when not later than today; it also presets the date
	 * wheel.
	 */
	private String userBirthday;
	private int outputX;
	private int outputY;
	
	@SuppressLint("SimpleDateFormat")
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Dialog dateDialog;
	private LinearLayout dateConfirm;
	private WheelMain wheelMain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getMService() == null){ tf = getMApplication().getTf(); } else { tf = getMService().getTf(); }
		
		data = (HessianDataBean) getIntent().getSerializableExtra(HessianDataBean.TAG);
		User user = data.getUser();
		isEmail = user.getPhoneNumber() == null;
		account = isEmail ? user.getEmail() : user.getPhoneNumber();
		
		int[] sizes = BFDeviceUtil.getDisplayW2H(this);
		// Crop size follows screen width: below 640 px it is 320x320, so a 720 px screen gets
		// 640x640 and a 480 px screen gets 320x320.
		if (sizes[0] < 640) { outputX = 320; outputY = 320; }
		else { outputX = 640; outputY = 640; }
		
		initView();
		
		// The countdown action is registered for the page's whole life; the other two are
		// registered only when their requests are sent.
		addAction(MService.VALIDATECODE);
	}
	
	private void initView() {
		setContentView(R.layout.r_2_userinfo_activity);
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		
		TextView step = (TextView) findViewById(R.id.step);
		step.setTypeface(tf);
		
		validateCode = (EditText) findViewById(R.id.validateCode);
		validateCode.setTypeface(tf);
		
		sendValidateCode = (TextView) findViewById(R.id.sendValidateCode);
		sendValidateCode.setTypeface(tf);
		sendValidateCode.setOnClickListener(this);
		
		headPortraitLayout = (LinearLayout) findViewById(R.id.headPortraitLayout);
		headPortraitLayout.setOnClickListener(this);
		
		uheadPortrait = (ImageView) findViewById(R.id.uheadPortrait);
		
		userName = (EditText) findViewById(R.id.userName);
		userName.setTypeface(tf);
		
		sexLayout = (LinearLayout) findViewById(R.id.sexLayout);
		sexLayout.setOnClickListener(this);
		
		sex = (TextView) findViewById(R.id.sex);
		sex.setTypeface(tf);
		
		birthdayLayout = (LinearLayout) findViewById(R.id.birthdayLayout);
		birthdayLayout.setOnClickListener(this);
		
		birthday = (TextView) findViewById(R.id.birthday);
		birthday.setTypeface(tf);
		
		lastLayout = (LinearLayout) findViewById(R.id.lastLayout);
		lastLayout.setOnClickListener(this);
		
		TextView lastStr = (TextView) findViewById(R.id.lastStr);
		lastStr.setTypeface(tf);
		
		nextLayout = (LinearLayout) findViewById(R.id.nextLayout);
		nextLayout.setOnClickListener(this);
		
		TextView nextStr = (TextView) findViewById(R.id.nextStr);
		nextStr.setTypeface(tf);
	}
	
	/**
	 * Checks run in a fixed order and only the first failure shows a toast. The name limit counts
	 * the raw text, so 21 characters are rejected and 20 pass.
	 */
	private boolean validate() {
		hiddenKeyboard(userName);
		
		if(validateCode.getText().toString().equals("")) {
			showCustomShortToast(null, R.string.mustValidateCode, true);
		} else if(headPortraitPath == null) {
			showCustomShortToast(null, R.string.mustUploadHeadportrait, true);
		} else if(userName.getText().toString().equals("")) {
			showCustomShortToast(null, R.string.mustWriteName, true);
		} else if(userName.getText().toString().length() > 20) {
			showCustomShortToast(null, R.string.nameMaxLength, true);
		} else if(userGender == null) {
			showCustomShortToast(null, R.string.mustSex, true);
		} else if(userBirthday == null) {
			showCustomShortToast(null, R.string.mustBirthday, true);
		} else {
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if(back != null && back.equals(v)) { back(); }
		else if(lastLayout != null && lastLayout.equals(v)) { back(); }
		else if(sendValidateCode != null && sendValidateCode.equals(v)) { requestValidateMobile(); }
		else if(headPortraitLayout != null && headPortraitLayout.equals(v)) { showActionSheetDialog(); }
		else if(sexLayout != null && sexLayout.equals(v)) { showSexDialog(); }
		else if(birthdayLayout != null && birthdayLayout.equals(v)) { showSelectDate(); }
		else if(dateConfirm != null && dateConfirm.equals(v)) {
			closeSelectDate();
			// The dialog is closed before the check, so a rejected date leaves userBirthday
			// unchanged and the user must open the picker again.
			String birthdayVal = BFTimeUtil.formatDate(wheelMain.getTime());
			// 生日不能晚于今天
			if(BFTimeUtil.compare2Date(BFTimeUtil.getYearMonthDay(), birthdayVal)) {
				birthday.setText(birthdayVal);
				userBirthday = birthdayVal;
			} else {
				showCustomShortToast("日期不对", 0, true);
			}
		}
		else if(nextLayout != null && nextLayout.equals(v)) {
			if(validate()) { regist(); }
		}
	}
	
	private void requestValidateMobile() {
		// While the service's countdown runs, no request is sent and the toast shows the seconds
		// left.
		if(getMService().getValidateCodeStatus()){
			showCustomShortToast(String.valueOf(getMService().getSecond()) + "秒后" + "重发" + "验证码", 0, true);
		} else {
			addAction(validateMobilePhoneAction);
			showLoading(null, R.string.validateCodeing);
			
			HessianDataBean bean = new HessianDataBean();
			// The account goes in the mobile-number field whether it is a phone number or an
			// email.
			bean.setMobileNumber(account);
			bean.setType(0);
			addRequest(new HessianBean(validateMobilePhoneAction, true, HessianBean.createSessionId(), bean));
		}
	}
	
	private void regist() {
		// The form values are written into the shared bean on every attempt, so a retry sends the
		// current values.
		User user = data.getUser();
		user.setName(userName.getText().toString());
		user.setGender(userGender);
		user.setBirthday(userBirthday);
		data.setValidateCode(validateCode.getText().toString());
		data.setUriPath(headPortraitPath);
		
		addAction(registBBAction);
		showLoading(null, R.string.registering);
		addRequest(new HessianBean(registBBAction, true, HessianBean.createSessionId(), data));
	}
	
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) { }
	
	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
		BaseLog.log(TAG, "action:" + action);
		if(validateMobilePhoneAction.equals(action)) {
			closeLoading();
			// "1" means sent, "-1" shows the server's text, "-9" is a timeout and "sos" a network
			// failure; any other code only closes the loading view. The countdown starts only for
			// phone accounts.
			if(code.equals("1")){
				if(isEmail){ showCustomShortToast("验证码已发送到邮箱中", 0, true); }
				else { showCustomShortToast("验证码已发送到手机中", 0, true); getMService().startValidateThread(); }
			} else if(code.equals("-1")){
				showCustomShortToast(desc, 0, true);
			} else if(code.equals("-9")){
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if(code.equals("sos")){
				showCustomShortToast(null, R.string.netFail, true);
			}
		} else if(registBBAction.equals(action)) {
			closeLoading();
			if(code.equals("1")){
				showCustomShortToast(null, R.string.registerSucceed, true);
				// The user is stored in the service before the broadcast and before MainActivity
				// opens.
				getMService().setUser((User) obj);
				sendBroadcast(TAG);
				BFStartActionUtil.startActivity(this, MainActivity.class, true, R.anim.push_right_in, R.anim.push_right_out);
			} else if(code.equals("-9")){
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if(code.equals("sos")){
				showCustomShortToast(null, R.string.netFail, true);
			} else if(desc != null && !desc.equals("")){
				showCustomShortToast(desc, 0, true);
			} else {
				showCustomShortToast(null, R.string.registerFail, true);
			}
		} else if(MService.VALIDATECODE.equals(action)) {
			// 倒计时，0 或 -1 时可重新获取验证码
			int second = intent.getIntExtra(MService.SECOND, 0);
			if(second == 0 || second == -1){
				sendValidateCode.setText(ResetPswd_2_Activity.RESETVALIDATECODE);
			} else {
				// A countdown of 45 shows "45秒后重发验证码", with the number in one colour and the rest
				// in another.
				sendValidateCode.setText(Html.fromHtml("<font color=\"#4bc1d2\">" + String.valueOf(second) + "</font>秒后<font color=\"#929292\">重发验证码</font>"));
			}
		}
	}
	
	private void showSexDialog() {
		// The sheet cannot be dismissed by tapping outside it.
		new ActionSheetDialog(this, tf).builder().setTitle("性别").setCancelable(false).setCanceledOnTouchOutside(false)
				.addSheetItem("男", SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) { userGender = "1"; sex.setText("男"); }
				}).addSheetItem("女", SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) { userGender = "0"; sex.setText("女"); }
				}).show();
	}
	
	private void showSelectDate() {
		View v = LayoutInflater.from(this).inflate(R.layout.timepicker, null);
		LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.whellLayout);
		int width = BFDeviceUtil.getDisplayWidth(this) / 3 * 2;
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
		dateConfirm = (LinearLayout) v.findViewById(R.id.confirm);
		dateConfirm.setOnClickListener(this);
		TextView confirmStr = (TextView) v.findViewById(R.id.confirmStr);
		confirmStr.setTypeface(tf);
		ScreenInfo screenInfo = new ScreenInfo(this);
		wheelMain = new WheelMain(v, this);
		wheelMain.screenheight = screenInfo.getHeight();
		Calendar calendar = Calendar.getInstance();
		// The wheel opens on the birthday already chosen when it parses as yyyy-MM-dd, otherwise
		// on today; Calendar.MONTH is zero-based when passed on.
		if (JudgeDate.isDate(userBirthday, "yyyy-MM-dd")) {
			try {
				calendar.setTime(dateFormat.parse(userBirthday));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		wheelMain.initDateTimePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		dateDialog = new Dialog(this, R.style.loading_dialog);
		dateDialog.setContentView(v);
		dateDialog.show();
	}
	
	private void closeSelectDate() {
		if (dateDialog != null) {
			dateDialog.dismiss();
			dateDialog.cancel();
			dateDialog = null;
		}
	}
	
	private void createImageFile() {
		// Each pick gets a new file under the SD path in a folder named after the package, named
		// by the MD5 of the current timestamp plus ".jpg".
		File f = BFFileUtil.createDirAndFile(BFFileUtil.getSDPath() + File.separator
				+ getApplicationContext().getPackageName() + File.separator, BFMD5Util.Md5(BFTimeUtil.getTimestamp()) + ".jpg");
		filePath = "file://" + f.toString();
		imageUri = Uri.parse(filePath);
	}
	
	private void showActionSheetDialog() {
		new ActionSheetDialog(this, tf).builder().setCancelable(false).setCanceledOnTouchOutside(false)
				.addSheetItem("拍照", SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						createImageFile();
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						startActivityForResult(intent, TAKE_BIG_PICTURE);
					}
				}).addSheetItem("从相册选择", SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						createImageFile();
						// Unlike the camera, the gallery intent does not write to imageUri;
						// onActivityResult copies the picked image there.
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
						intent.setType("image/*");
						startActivityForResult(intent, CHOOSE_BIG_PICTURE);
					}
				}).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled or failed result is ignored, so any earlier portrait stays.
		if (resultCode != Activity.RESULT_OK) { return; }
		if (requestCode == TAKE_BIG_PICTURE) {
			cropImageUri(imageUri, outputX, outputY, CROP_BIG_PICTURE);
		} else if (requestCode == CHOOSE_BIG_PICTURE) {
			// 选中的图片先复制到准备好的文件，再剪切该文件
			Bitmap bitmap = BFBitmapUtil.getBitmap(this, imageUri);
			if (bitmap == null && !BFBitmapUtil.createFile(this, intent.getData(), new File(filePath.replace("file://", "")))) {
				showCustomShortToast("获取图片失败,请再试", 0, true);
				return;
			}
			// The decoded bitmap serves only as an existence check, so it is recycled before
			// cropping.
			if (bitmap != null && !bitmap.isRecycled()) { bitmap.recycle(); }
			cropImageUri(imageUri, outputX, outputY, CROP_BIG_PICTURE);
		} else if (requestCode == CROP_BIG_PICTURE) {
			// 剪切结果写回同一文件
			Bitmap bitmap = BFBitmapUtil.getBitmap(this, imageUri);
			if (bitmap == null) {
				showCustomShortToast("获取图片失败,请再试", 0, true);
			} else {
				// The path is set only when the cropped file decodes, so a failed crop leaves
				// validate() blocking registration.
				headPortraitPath = filePath;
				uheadPortrait.setImageBitmap(bitmap);
			}
		}
	}
	
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		// Asks the platform crop activity for a square crop at outputX by outputY, written back to
		// the same URI as JPEG instead of being returned in the result data.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back() finishes the page; the key event is then reported as not handled.
		if(keyCode == KeyEvent.KEYCODE_BACK) { back(); return false; }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void back() { finish(); }
	
}
