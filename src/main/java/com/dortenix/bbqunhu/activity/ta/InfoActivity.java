/*
 * Android screen for editing the signed-in user's profile. It reads a User from the launching
 * intent and fills the text fields and a drag-enabled photo wall of at most eight tiles. It also
 * opens pickers for birthday, emotion and hometown, and hands profession selection to PPActivity,
 * whose answer comes back through overloadOnReceive. Adding a photo runs a fixed chain:
 * createImageFile sets filePath and imageUri, the camera or gallery fills that file, the crop
 * screen writes back into it, and addOrRemoveImageBean puts it on the wall. Saving validates the
 * fields, builds a fresh User whose image list marks kept, new and removed photos, and queues a
 * modify request; a success code broadcasts TAG and closes the screen.
 */
package com.dortenix.bbqunhu.activity.ta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.city.CityPicker;
import com.example.framework.DragAdapter;
import com.example.framework.DragGridView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.ImageBean;
import com.dortenix.bbqunhu.bean.PPBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.customview.PersonalScrollView;
import com.dortenix.bbqunhu.customview.PersonalScrollView.onTurnListener;
import com.dortenix.bbqunhu.customview.RotateAnimation.InterpolatedTimeListener;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFBitmapUtil;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFInputStreamUtil;
import com.dortenix.bbqunhu.util.BFMD5Util;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewFactory;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;
import com.widget.time.JudgeDate;
import com.widget.time.ScreenInfo;
import com.widget.time.WheelMain;
import com.zf.iosdialog.widget.ActionSheetDialog;
import com.zf.iosdialog.widget.ActionSheetDialog.OnSheetItemClickListener;
import com.zf.iosdialog.widget.ActionSheetDialog.SheetItemColor;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Handles its own view clicks and photo-wall taps; the rotation and turn callbacks are implemented
 * empty.
 */
public class InfoActivity extends BaseActivity implements InterpolatedTimeListener, onTurnListener,
		OnClickListener, OnItemClickListener {
	/**
	 * Also used as the broadcast action sent after a successful save.
	 */
	public static final String TAG = InfoActivity.class.getName();
	/**
	 * Key shared by addAction, the queued HessianBean and the match in overloadOnReceive; all
	 * three must agree for the reply to be handled.
	 */
	private String modifyUserInfoAction = "modifyUserInfo";
	/**
	 * Request codes told apart in onActivityResult: camera, crop, then gallery.
	 */
	private final static int TAKE_BIG_PICTURE = 1;
	private final static int CROP_BIG_PICTURE = 3;
	private final static int CHOOSE_BIG_PICTURE = 5;
	private Typeface tf;
	private ImageView back;
	private LinearLayout saveLayout;
	private ImageView homeBg;
	private View topLine;
	private PersonalScrollView personalScrollView;
	private DragGridView photoWall;
	private DragAdapter photoWallAdapter;
	/**
	 * Tiles in wall order: type "0" is an existing image indexed into images, "1" is a new local
	 * file, "2" is the add tile, which is kept last; the list never grows past eight entries.
	 */
	private List<ImageBean> imageBeans;
	private Dialog dialog;
	private Button confirm;
	private Button cancel;
	/**
	 * Set when a photo tile is tapped and read when the delete dialog's confirm button is pressed.
	 */
	private int delPosition;
	private String filePath;
	private Uri imageUri;
	private LinearLayout birthdayLayout;
	private LinearLayout emotionStateLayout;
	private LinearLayout professionalLayout;
	private LinearLayout hometownLayout;
	/**
	 * Must be present in the intent extra, since initView reads its images straight away.
	 */
	private User user;
	private EditText userName;
	private TextView birthday;
	/**
	 * Picked values that are not held in an EditText; createUser reads them from these fields.
	 */
	private String userBirthday;
	private TextView emotionState;
	private String userEmotion;
	private EditText signature;
	private TextView professionalVal;
	private TextView position;
	private EditText company;
	private ImageView professional;
	private String userProfessiona;
	private String userPosition;
	private EditText school;
	private TextView hometown;
	private String userHometown;
	private EditText interests;
	private EditText appearPlace;
	private EditText introduce;
	@SuppressLint("SimpleDateFormat")
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Dialog dateDialog;
	private LinearLayout dateConfirm;
	private WheelMain wheelMain;
	private CityPicker provincepicker;
	private LinearLayout confirmProvince;
	private LinearLayout cancelProvince;
	private Dialog provinceDialog;
	/**
	 * The user's existing images; images() changes their type in place when building the save
	 * request.
	 */
	private List<Image> images;
	/**
	 * Square crop size, chosen in onCreate from the display size.
	 */
	private int outputX;
	private int outputY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		// Cast straight from the extra; a missing extra leaves user null and initView then fails
		// on getImages.
		user = (User) getIntent().getSerializableExtra(User.TAG);
		// Typeface comes from the application when no service is available, otherwise from the
		// service.
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		initView();
		// Example: a first value of 540 gives a 320x320 crop, and 720 gives 640x640.
		int[] sizes = BFDeviceUtil.getDisplayW2H(this);
		if (sizes[0] < 640) {
			outputX = 320;
			outputY = 320;
		} else {
			outputX = 640;
			outputY = 640;
		}
	}

	/**
	 * Builds the layout, turns the user's images into type "0" tiles, appends the add tile and
	 * only then creates the adapter, so the adapter sees the full list.
	 */
	protected void initView() {
		setContentView(R.layout.ta_info_activity);
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		mainLayout.setBackgroundDrawable(getMApplication().getUserBg());
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		saveLayout = (LinearLayout) findViewById(R.id.saveLayout);
		saveLayout.setOnClickListener(this);
		TextView saveStr = (TextView) findViewById(R.id.saveStr);
		saveStr.setTypeface(tf);
		homeBg = (ImageView) findViewById(R.id.homeBg);
		topLine = findViewById(R.id.topLine);
		personalScrollView = (PersonalScrollView) findViewById(R.id.personalScrollView);
		BFViewUtil.setOverScrollMode(this, personalScrollView);
		personalScrollView.setTurnListener(this);
		personalScrollView.setImageView(homeBg);
		personalScrollView.setLine_up(topLine);
		photoWall = (DragGridView) findViewById(R.id.photoWall);
		photoWall.setOnItemClickListener(this);
		photoWall.setSelector(new ColorDrawable(Color.TRANSPARENT));
		images = user.getImages();
		imageBeans = new ArrayList<ImageBean>();
		// Each tile keeps its index and Image object; images() uses the index to find the entry
		// again and the object to spot deleted ones.
		for (int i = 0; i < images.size(); i++) {
			ImageBean object = new ImageBean();
			object.setType("0");
			// The wall shows a small-image path derived from the stored path.
			object.setPath(BFFileUtil.getSmallImage(images.get(i).getPath()));
			object.setIndex(i);
			object.setImg(images.get(i));
			imageBeans.add(object);
		}
		adjustHeight();
		behindAddIcon(true);
		photoWallAdapter = new DragAdapter(getMApplication(), this, personalScrollView, photoWall, imageBeans);
		photoWall.setAdapter(photoWallAdapter);
		// Four columns, so a fifth tile starts a second row; adjustHeight relies on this.
		photoWall.setNumColumns(4);
		initUserInfoView();
	}

	/**
	 * Example: three photos plus the add tile is four tiles and wraps content; four photos plus
	 * the add tile is five and gets the fixed w_320 height.
	 */
	private void adjustHeight() {
		if (imageBeans.size() > 4) {
			photoWall.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					(int) getResources().getDimension(R.dimen.w_320)));
		} else {
			photoWall.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Appends the add tile only when isAdd is true and the wall holds fewer than eight tiles, so a
	 * wall of eight photos has none; the height is recalculated in every case.
	 */
	private void behindAddIcon(boolean isAdd) {
		if (imageBeans.size() < 8 && isAdd) {
			ImageBean object = new ImageBean();
			object.setType("2");
			object.setResId(R.drawable.bg_addphoto_press);
			imageBeans.add(imageBeans.size(), object);
		}
		adjustHeight();
	}

	/**
	 * Copies the user's values into the views; optional texts are set only when non-empty so the
	 * layout hint stays visible.
	 */
	private void initUserInfoView() {
		TextView reminder = (TextView) findViewById(R.id.reminder);
		reminder.setTypeface(tf);
		TextView userNameTitle = (TextView) findViewById(R.id.userNameTitle);
		userNameTitle.setTypeface(tf);
		userName = (EditText) findViewById(R.id.userName);
		userName.setText(user.getName());
		userName.setTypeface(tf);
		birthdayLayout = (LinearLayout) findViewById(R.id.birthdayLayout);
		birthdayLayout.setOnClickListener(this);
		TextView birthdayTitle = (TextView) findViewById(R.id.birthdayTitle);
		birthdayTitle.setTypeface(tf);
		birthday = (TextView) findViewById(R.id.birthday);
		birthday.setTypeface(tf);
		userBirthday = user.getBirthday();
		birthday.setText(userBirthday);
		TextView signatureStr = (TextView) findViewById(R.id.signatureStr);
		signatureStr.setTypeface(tf);
		signature = (EditText) findViewById(R.id.signature);
		signature.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		signature.setGravity(Gravity.TOP);
		signature.setSingleLine(false);
		signature.setHorizontallyScrolling(false);
		if (user.getSignature() != null && !user.getSignature().equals("")) {
			signature.setText(user.getSignature());
			BaseLog.log(TAG, "signature:" + user.getSignature());
		}
		signature.setTypeface(tf);
		emotionStateLayout = (LinearLayout) findViewById(R.id.emotionStateLayout);
		emotionStateLayout.setOnClickListener(this);
		TextView emotionStateStr = (TextView) findViewById(R.id.emotionStateStr);
		emotionStateStr.setTypeface(tf);
		emotionState = (TextView) findViewById(R.id.emotionState);
		userEmotion = user.getEmotion();
		if (userEmotion == null || userEmotion.equals("")) {
			// A missing emotion falls back to the first option offered by showEmotionDialog, so a
			// value is always sent on save.
			userEmotion = "保密";
		}
		emotionState.setText(userEmotion);
		emotionState.setTypeface(tf);
		professionalLayout = (LinearLayout) findViewById(R.id.professionalLayout);
		professionalLayout.setOnClickListener(this);
		TextView professionalStr = (TextView) findViewById(R.id.professionalStr);
		professionalStr.setTypeface(tf);
		professional = (ImageView) findViewById(R.id.professional);
		professionalVal = (TextView) findViewById(R.id.professionalVal);
		professionalVal.setTypeface(tf);
		position = (TextView) findViewById(R.id.position);
		position.setTypeface(tf);
		userProfessiona = user.getProfessional();
		userPosition = user.getPosition();
		setPPLayout();
		TextView companyTitle = (TextView) findViewById(R.id.companyTitle);
		companyTitle.setTypeface(tf);
		company = (EditText) findViewById(R.id.company);
		if (user.getCompany() != null && !user.getCompany().equals("")) {
			company.setText(user.getCompany());
		}
		company.setTypeface(tf);
		TextView schoolTitle = (TextView) findViewById(R.id.schoolTitle);
		schoolTitle.setTypeface(tf);
		school = (EditText) findViewById(R.id.school);
		if (user.getSchool() != null && !user.getSchool().equals("")) {
			school.setText(user.getSchool());
		}
		school.setTypeface(tf);
		hometownLayout = (LinearLayout) findViewById(R.id.hometownLayout);
		hometownLayout.setOnClickListener(this);
		TextView hometownTitle = (TextView) findViewById(R.id.hometownTitle);
		hometownTitle.setTypeface(tf);
		hometown = (TextView) findViewById(R.id.hometown);
		hometown.setTypeface(tf);
		userHometown = user.getHometown();
		if (userHometown != null && !userHometown.equals("")) {
			hometown.setText(userHometown);
		} else {
			// Only the label shows the grey prompt; userHometown stays null or empty, so the
			// prompt text is never saved.
			Spanned html = Html.fromHtml("<font color=\"#cccccc\">" + "填写家乡，快速找到老乡" + "</font>");
			hometown.setText(html);
		}
		TextView interestsTitle = (TextView) findViewById(R.id.interestsTitle);
		interestsTitle.setTypeface(tf);
		interests = (EditText) findViewById(R.id.interests);
		String interestsVal = user.getInterests();
		if (interestsVal != null && !interestsVal.equals("")) {
			interests.setText(interestsVal);
		}
		interests.setTypeface(tf);
		TextView appearPlaceTitle = (TextView) findViewById(R.id.appearPlaceTitle);
		appearPlaceTitle.setTypeface(tf);
		appearPlace = (EditText) findViewById(R.id.appearPlace);
		String appearPlaceVal = user.getCommonGroup();
		if (appearPlaceVal != null && !appearPlaceVal.equals("")) {
			appearPlace.setText(appearPlaceVal);
		}
		appearPlace.setTypeface(tf);
		TextView introduceTitle = (TextView) findViewById(R.id.introduceTitle);
		introduceTitle.setTypeface(tf);
		introduce = (EditText) findViewById(R.id.introduce);
		introduce.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		introduce.setGravity(Gravity.TOP);
		introduce.setSingleLine(false);
		introduce.setHorizontallyScrolling(false);
		String introduceVal = user.getNote();
		if (introduceVal != null && !introduceVal.equals("")) {
			introduce.setText(introduceVal);
		}
		introduce.setTypeface(tf);
	}

	/**
	 * Null, empty or "0" count as no industry: the icon is hidden and a grey prompt is shown. Any
	 * other value must parse as a decimal int. The position label is hidden when empty.
	 */
	private void setPPLayout() {
		if (userProfessiona == null || userProfessiona.equals("") || userProfessiona.equals("0")) {
			professional.setVisibility(View.GONE);
			Spanned html = Html.fromHtml("<font color=\"#cccccc\">" + "请选择你的行业" + "</font>");
			professionalVal.setText(html);
		} else {
			professional.setVisibility(View.VISIBLE);
			BFViewFactory.setProfessionalBg(professional, Integer.parseInt(userProfessiona));
			BFViewFactory.setProfessionalVal(professionalVal, Integer.parseInt(userProfessiona));
		}
		if (userPosition == null || userPosition.equals("")) {
			position.setVisibility(View.GONE);
		} else {
			position.setVisibility(View.VISIBLE);
			position.setText(userPosition);
		}
	}

	@Override
	public void interpolatedTime(float interpolatedTime) {
	}

	@Override
	public void onTurn() {
	}

	/**
	 * position indexes imageBeans directly because the adapter was built on the same list; the add
	 * tile opens the photo source sheet and any other tile asks to delete.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseLog.log(TAG, "onItemClick(),position:" + position);
		ImageBean imageBean = imageBeans.get(position);
		if (imageBean.getType().equals("2")) {
			showActionSheetDialog();
		} else {
			delPosition = position;
			showDialog();
		}
	}

	/**
	 * Width is two-thirds of the display, divided first: 1080 / 3 * 2 = 720. The confirm and
	 * cancel fields are replaced each time so onClick can match them.
	 */
	private void showDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);
		LinearLayout mainLayout = (LinearLayout) dialogView.findViewById(R.id.mainLayout);
		int width = BFDeviceUtil.getDisplayWidth(this) / 3 * 2;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		mainLayout.setLayoutParams(params);
		TextView title = (TextView) dialogView.findViewById(R.id.title);
		title.setTypeface(tf);
		TextView content = (TextView) dialogView.findViewById(R.id.content);
		content.setText("确定要删除照片？");
		content.setTypeface(tf);
		confirm = (Button) dialogView.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		confirm.setTypeface(tf);
		cancel = (Button) dialogView.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		cancel.setTypeface(tf);
		dialog = new Dialog(this, R.style.dialogWindowAnim);
		dialog.setContentView(dialogView);
		dialog.show();
	}

	/**
	 * Expects a dialog to be open; the field is cleared afterwards.
	 */
	private void closeDialog() {
		dialog.dismiss();
		dialog.cancel();
		dialog = null;
	}

	/**
	 * Checks run in order and only the first failure is shown. One tile means only the add tile is
	 * left, so no photo. Limits: name 1 to 20, signature 200, company 50, school 100, interests
	 * 200, place 100, introduction 300 characters.
	 */
	private boolean validate() {
		boolean result = false;
		if (imageBeans.size() == 1) {
			showCustomShortToast(null, R.string.mustUploadHeadportrait, true);
		} else if (userName.getText().toString().equals("")) {
			showCustomShortToast(null, R.string.mustWriteName, true);
		} else if (userName.getText().toString().length() < 1) {
			showCustomShortToast(null, R.string.nameMinLength, true);
		} else if (userName.getText().toString().length() > 20) {
			showCustomShortToast(null, R.string.nameMaxLength, true);
		} else if (signature.getText().toString().length() > 200) {
			showCustomShortToast(null, R.string.signatureMaxLength, true);
		} else if (company.getText().toString().length() > 50) {
			showCustomShortToast(null, R.string.companyMaxLength, true);
		} else if (school.getText().toString().length() > 100) {
			showCustomShortToast(null, R.string.schoolMaxLength, true);
		} else if (interests.getText().toString().length() > 200) {
			showCustomShortToast(null, R.string.interestsMaxLength, true);
		} else if (appearPlace.getText().toString().length() > 100) {
			showCustomShortToast(null, R.string.appearPlaceMaxLength, true);
		} else if (introduce.getText().toString().length() > 300) {
			showCustomShortToast(null, R.string.introduceMaxLength, true);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Dispatches by comparing v with stored views; the null checks are needed because dialog
	 * buttons exist only after their dialog has been shown once.
	 */
	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			back();
		} else if (saveLayout != null && saveLayout.equals(v)) {
			if (validate()) {
				createUser();
			}
		} else if (confirm != null && confirm.equals(v)) {
			// If the add tile was already last it stays after removal; if the wall was full
			// without it, the freed slot gets it back. Example: eight photos, delete one, giving
			// seven photos and the add tile.
			boolean isAdd = false;
			if (imageBeans.get(imageBeans.size() - 1).getType().equals("2")) {
				isAdd = true;
			}
			imageBeans.remove(delPosition);
			behindAddIcon(isAdd ? false : true);
			photoWallAdapter.notifyDataSetChanged();
			closeDialog();
		} else if (cancel != null && cancel.equals(v)) {
			closeDialog();
		} else if (birthdayLayout != null && birthdayLayout.equals(v)) {
			showSelectDate();
		} else if (dateConfirm != null && dateConfirm.equals(v)) {
			// The wheel value is formatted and kept only when compare2Date against today returns
			// true; otherwise a toast is shown and userBirthday is left as it was.
			closeSelectDate();
			String birthdayVal = wheelMain.getTime();
			birthdayVal = BFTimeUtil.formatDate(birthdayVal);
			BaseLog.log(TAG, "birthdayVal:" + birthdayVal);
			String nowDay = BFTimeUtil.getYearMonthDay();
			boolean compareResult = BFTimeUtil.compare2Date(nowDay, birthdayVal);
			if (compareResult) {
				birthday.setText(birthdayVal);
				userBirthday = birthdayVal;
			} else {
				showCustomShortToast("日期不对", 0, true);
			}
		} else if (emotionStateLayout != null && emotionStateLayout.equals(v)) {
			showEmotionDialog();
		} else if (professionalLayout != null && professionalLayout.equals(v)) {
			// Registering PPActivity.TAG makes that screen's result arrive in overloadOnReceive;
			// an unset industry is sent as pId 0.
			addAction(PPActivity.TAG);
			PPBean pp = new PPBean();
			int pId = 0;
			if (userProfessiona != null && !userProfessiona.equals("")) {
				pId = Integer.parseInt(userProfessiona);
			}
			pp.setpId(pId);
			pp.setSpName(userPosition);
			BFStartActionUtil.startActivity(this, PPActivity.class, false, R.anim.push_right_in,
					R.anim.push_right_out, PPBean.TAG, pp);
		} else if (hometownLayout != null && hometownLayout.equals(v)) {
			showProvinceDialog();
		} else if (confirmProvince != null && confirmProvince.equals(v)) {
			closeProvinceDialog();
			// The hometown picked in the province dialog replaces both the label and the value
			// that will be saved.
			userHometown = provincepicker.getCity_string();
			hometown.setText(userHometown);
		} else if (cancelProvince != null && cancelProvince.equals(v)) {
			closeProvinceDialog();
		}
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
	}

	/**
	 * Builds a new User rather than changing the one passed in. Age and constellation are sent as
	 * "0" and userNum is copied from the original. Unlike onCreate, this code requires
	 * getMService() to be non-null.
	 */
	private void createUser() {
		User u = new User();
		u.setName(userName.getText().toString());
		u.setBirthday(userBirthday);
		u.setAge("0");
		u.setConstellation("0");
		u.setSignature(signature.getText().toString());
		u.setEmotion(userEmotion);
		u.setProfessional(userProfessiona);
		u.setPosition(userPosition);
		u.setCompany(company.getText().toString());
		u.setSchool(school.getText().toString());
		u.setHometown(userHometown);
		u.setInterests(interests.getText().toString());
		u.setCommonGroup(appearPlace.getText().toString());
		u.setNote(introduce.getText().toString());
		u.setImages(images());
		u.setUserNum(user.getUserNum());
		// The token is taken from getUb first. getCurrentUser is used only when that token is null.
		String token = getMService().getUb().getUserToken();
		if (token == null) {
			token = getMService().getCurrentUser().getUserToken();
		}
		u.setUserToken(token);
		requestModifyUserInfo(u);
	}

	/**
	 * First pass walks the tiles in wall order and skips the add tile. Kept images get type 1, new
	 * files are read into bytes with type 0, and each gets sort = tile position + 1. Example:
	 * tiles [new, A, add] give new with sort "1" and A with sort "2".
	 */
	private List<Image> images() {
		List<Image> is = new ArrayList<Image>();
		int i = 0;
		for (i = 0; i < imageBeans.size(); i++) {
			ImageBean imageBean = imageBeans.get(i);
			String type = imageBean.getType();
			if (!type.equals("2")) {
				String path = imageBean.getPath();
				Image img = null;
				if (type.equals("0")) {
					img = images.get(imageBean.getIndex());
					img.setType(1);
				} else if (type.equals("1")) {
					img = new Image();
					// Reads through the content resolver with the parsed URI first; on IOException
					// it retries with the path-based reader, and on a second failure the image has
					// no data.
					try {
						img.setData(BFInputStreamUtil.Uri2Bytes(this, Uri.parse(path)));
						BFInputStreamUtil.Uri2Bytes(path);
					} catch (IOException e) {
						e.printStackTrace();
						try {
							img.setData(BFInputStreamUtil.Uri2Bytes(path));
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					img.setType(0);
				}
				img.setSort(String.valueOf(i + 1));
				is.add(img);
			}
		}
		// Second pass: any original image that no tile refers to any more is appended with type 2.
		// Example: originals A and B with only B left on the wall gives [B type 1, A type 2].
		for (i = 0; i < images.size(); i++) {
			boolean isHave = false;
			for (int j = 0; j < imageBeans.size(); j++) {
				if (imageBeans.get(j).getImg() != null) {
					if (imageBeans.get(j).getImg().equals(images.get(i))) {
						isHave = true;
					}
				}
			}
			if (!isHave) {
				Image img = images.get(i);
				img.setType(2);
				is.add(img);
			}
		}
		return is;
	}

	/**
	 * Hides the keyboard, registers the action so the reply is delivered, shows a loading view and
	 * queues the request with a new session id.
	 */
	private void requestModifyUserInfo(User u) {
		hiddenKeyboard(introduce);
		addAction(modifyUserInfoAction);
		showLoading(null, R.string.updateUserInfoing);
		HessianDataBean data = new HessianDataBean();
		data.setUser(u);
		HessianBean bean = new HessianBean(modifyUserInfoAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
	}

	/**
	 * For the save reply, loading is always closed. "1" broadcasts and leaves, "-1" shows the
	 * server's text, "-9" reports a timeout and "sos" a network failure; any other code only
	 * closes loading. code must be non-null.
	 */
	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
		if (modifyUserInfoAction.equals(action)) {
			closeLoading();
			if (code.equals("1")) {
				sendBroadcast(TAG);
				back();
			} else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			} else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		} else if (PPActivity.TAG.equals(action)) {
			// A pId of 0 becomes "0", which setPPLayout treats as no industry.
			PPBean pp = (PPBean) intent.getSerializableExtra(PPBean.TAG);
			userProfessiona = String.valueOf(pp.getpId());
			BaseLog.log(TAG, "userProfessiona:" + userProfessiona);
			userPosition = pp.getSpName();
			BaseLog.log(TAG, "userPosition:" + userPosition);
			setPPLayout();
		}
	}

	@Override
	public void back() {
		finish();
	}

	/**
	 * Makes a file named by the MD5 of the current timestamp plus ".jpg" inside a folder named
	 * after the package. Called before each camera or gallery request, so each new photo gets its
	 * own file.
	 */
	private void createImageFile() {
		File f = BFFileUtil.createDirAndFile(BFFileUtil.getSDPath() + File.separator
				+ getApplicationContext().getPackageName() + File.separator, BFMD5Util.Md5(BFTimeUtil.getTimestamp())
				+ ".jpg");
		filePath = "file://" + f.toString();
		BaseLog.log(TAG, "filePath:" + filePath);
		imageUri = Uri.parse(filePath);
	}

	/**
	 * The sheet cannot be closed by an outside touch; only its two items or its own controls close
	 * it.
	 */
	private void showActionSheetDialog() {
		new ActionSheetDialog(this, tf).builder().setCancelable(false).setCanceledOnTouchOutside(false)
				.addSheetItem("拍照", SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						BaseLog.log(TAG, "拍照:" + imageUri);
						takePicture();
					}
				}).addSheetItem("从相册选择", SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						choosePicture();
					}
				}).show();

	}

	/**
	 * The camera writes the full-size photo into imageUri, which is then cropped in place.
	 */
	private void takePicture() {
		createImageFile();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, TAKE_BIG_PICTURE);
	}

	/**
	 * The gallery is not given an output URI; the chosen image is copied into filePath in
	 * onActivityResult when needed.
	 */
	private void choosePicture() {
		createImageFile();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, CHOOSE_BIG_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = null;
		BaseLog.log(TAG, "requestCode:" + requestCode);
		// Results other than RESULT_OK are ignored, so a cancelled camera, gallery or crop leaves
		// the wall unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TAKE_BIG_PICTURE:
				cropImageUri(imageUri, outputX, outputY, CROP_BIG_PICTURE);
				break;
			case CHOOSE_BIG_PICTURE:
				// First tries to decode imageUri; if that gives null, the picked content is copied
				// into the file. If the copy fails, a toast is shown and the crop is skipped.
				bitmap = BFBitmapUtil.getBitmap(this, imageUri);
				if (bitmap == null) {
					File newFile = new File(filePath.replace("file://", ""));
					boolean createResult = BFBitmapUtil.createFile(this, data.getData(), newFile);
					if (!createResult) {
						showCustomShortToast("获取图片失败,请再试", 0, true);
						break;
					}
				}
				cropImageUri(imageUri, outputX, outputY, CROP_BIG_PICTURE);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				break;
			// The crop wrote into the same URI, so filePath now holds the cropped JPEG and is
			// added as a type "1" tile.
			case CROP_BIG_PICTURE:
				BaseLog.log(TAG, "剪切了大图");
				addOrRemoveImageBean("1", filePath);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Keeps the wall at eight tiles: when full, index 7 is dropped, which is the add tile or the
	 * last photo, and the new photo goes to the front. Example: seven photos plus the add tile
	 * become eight photos. The filePath parameter hides the field of the same name.
	 */
	private void addOrRemoveImageBean(String type, String filePath) {
		if (imageBeans.size() == 8) {
			imageBeans.remove(7);
		}
		ImageBean object = new ImageBean();
		object.setType(type);
		object.setPath(filePath);
		imageBeans.add(0, object);
		photoWallAdapter.notifyDataSetChanged();
		adjustHeight();
	}

	/**
	 * Asks for a 1:1 crop scaled to outputX by outputY, written as JPEG back into the same URI
	 * with no bitmap returned in the result.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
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
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("scaleUpIfNeeded", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Starts the wheel at the stored birthday when it matches yyyy-MM-dd, otherwise at today.
	 * Calendar months start at 0: "1990-05-17" gives 1990, 4, 17.
	 */
	private void showSelectDate() {
		View v = LayoutInflater.from(this).inflate(R.layout.timepicker, null);
		LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.whellLayout);
		int width = BFDeviceUtil.getDisplayWidth(this) / 3 * 2;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		mainLayout.setLayoutParams(params);
		dateConfirm = (LinearLayout) v.findViewById(R.id.confirm);
		dateConfirm.setOnClickListener(this);
		TextView confirmStr = (TextView) v.findViewById(R.id.confirmStr);
		confirmStr.setTypeface(tf);
		ScreenInfo screenInfo = new ScreenInfo(this);
		wheelMain = new WheelMain(v, this);
		wheelMain.screenheight = screenInfo.getHeight();
		Calendar calendar = Calendar.getInstance();
		if (JudgeDate.isDate(userBirthday, "yyyy-MM-dd")) {
			try {
				calendar.setTime(dateFormat.parse(userBirthday));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		wheelMain.initDateTimePicker(year, month, day);
		dateDialog = new Dialog(this, R.style.loading_dialog);
		dateDialog.setContentView(v);
		dateDialog.show();
	}

	/**
	 * Safe to call when no date dialog is open.
	 */
	private void closeSelectDate() {
		if (dateDialog != null) {
			dateDialog.dismiss();
			dateDialog.cancel();
			dateDialog = null;
		}
	}

	/**
	 * Each item stores its own label as the emotion value, so the text sent on save is exactly the
	 * shown option.
	 */
	private void showEmotionDialog() {
		new ActionSheetDialog(this, tf).builder().setTitle("情感状态").setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.addSheetItem("保密", SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						userEmotion = "保密";
						emotionState.setText(userEmotion);
					}
				}).addSheetItem("单身", SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						userEmotion = "单身";
						emotionState.setText(userEmotion);
					}
				}).addSheetItem("恋爱中", SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						userEmotion = "恋爱中";
						emotionState.setText(userEmotion);
					}
				}).addSheetItem("已婚", SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						userEmotion = "已婚";
						emotionState.setText(userEmotion);
					}
				}).addSheetItem("同性", SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						userEmotion = "同性";
						emotionState.setText(userEmotion);
					}
				}).show();
	}

	/**
	 * Picker width is two-thirds of the display; confirm and cancel are kept in fields so onClick
	 * can recognise them.
	 */
	private void showProvinceDialog() {
		View v = LayoutInflater.from(this).inflate(R.layout.province_dialog, null);
		provincepicker = (CityPicker) v.findViewById(R.id.provincepicker);
		provincepicker.setTypeface(tf);
		int width = BFDeviceUtil.getDisplayWidth(this) / 3 * 2;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		provincepicker.setLayoutParams(params);
		cancelProvince = (LinearLayout) v.findViewById(R.id.cancelLayout);
		cancelProvince.setOnClickListener(this);
		TextView cancelStr = (TextView) v.findViewById(R.id.cancelStr);
		cancelStr.setTypeface(tf);
		confirmProvince = (LinearLayout) v.findViewById(R.id.confirmLayout);
		confirmProvince.setOnClickListener(this);
		TextView confirmStr = (TextView) v.findViewById(R.id.confirmStr);
		confirmStr.setTypeface(tf);
		provinceDialog = new Dialog(this, R.style.loading_dialog);
		provinceDialog.setContentView(v);
		provinceDialog.show();
	}

	/**
	 * Safe to call when no province dialog is open.
	 */
	private void closeProvinceDialog() {
		if (provinceDialog != null) {
			provinceDialog.cancel();
			provinceDialog.dismiss();
			provinceDialog = null;
		}
	}

	/**
	 * Removes the activity registered by addActivity in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}
}
