/*
 * Runs the second step of creating a group: the user picks group photos, enters a name and an
 * introduction, and submits them with an Address passed in through the launching intent. Photos
 * live in images, which is shared with PhotoAdapter and normally ends with an "add" placeholder of
 * type 0. Tapping the placeholder opens a camera or gallery sheet, and the picked picture goes
 * through the system crop screen. That result is written into a freshly generated file and
 * inserted at the front of the grid. The create button validates the input and sends a request
 * whose reply comes back through overloadOnReceive under the same action name.
 */
package com.dortenix.bbqunhu.activity.group;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.adapter.PhotoAdapter;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.customview.CustomGridView;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFBitmapUtil;
import com.dortenix.bbqunhu.util.BFBroadcastUtil;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFMD5Util;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.Result;
import com.zf.iosdialog.widget.ActionSheetDialog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CreateGroup_2_Activity extends BaseActivity implements
		OnItemClickListener, OnClickListener {
	/**
	 * Used as the log tag, and also as the broadcast action sent after a group is created.
	 */
	public final static String TAG = CreateGroup_2_Activity.class.getName();
	/**
	 * Request codes that onActivityResult switches on to tell camera, gallery and crop results
	 * apart.
	 */
	private final static int TAKE_BIG_PICTURE = 1;
	private final static int CROP_BIG_PICTURE = 3;
	private final static int CHOOSE_BIG_PICTURE = 5;

	private ImageView back;
	private CustomGridView photoWall;
	private PhotoAdapter photoWallAdapter;
	private EditText name, introduce;
	private LinearLayout lastLayout, createGroupLayout;
	private Typeface tf;
	/**
	 * Square crop size chosen in onCreate from the screen width.
	 */
	private int outputX, outputY;

	/**
	 * Entries of type 0 are the add placeholder; any other type carries a file path. With the
	 * placeholder the list holds at most 8 entries.
	 */
	private List<Image> images;

	private String createGroupAction = "createGroup";
	/**
	 * Set by onItemClick and read only when the delete dialog's confirm button is pressed.
	 */
	private int delPosition;
	private Dialog dialog;
	private Button confirm, cancel;
	private Address address;

	/**
	 * Both are set by createImageFile before each camera or gallery request and read back in
	 * onActivityResult, so only one pick can be in flight at a time.
	 */
	private Uri imageUri;
	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy.
		addActivity(this);
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		address = (Address) getIntent().getSerializableExtra(Address.TAG);
		initView();

		// Screens narrower than 640 pixels crop to 320x320, others to 640x640; for example a
		// 720-wide display gives 640x640.
		int displayW = BFDeviceUtil.getDisplayW2H(this)[0];
		if (displayW < 640) {
			outputX = 320;
			outputY = 320;
		} else {
			outputX = 640;
			outputY = 640;
		}
	}

	private void initView() {
		setContentView(R.layout.cg_2_groupname_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		TextView ignoreNotRead = (TextView) findViewById(R.id.ignoreNotRead);
		ignoreNotRead.setTypeface(tf);

		photoWall = (CustomGridView) findViewById(R.id.photoWall);
		photoWall.setOnItemClickListener(this);
		photoWall.setSelector(new ColorDrawable(Color.TRANSPARENT));
		images = new ArrayList<>();
		// The placeholder is added before the adapter is built, so the grid starts showing only
		// the add icon.
		behindAddIcon(true);
		photoWallAdapter = new PhotoAdapter(this, images);
		photoWall.setAdapter(photoWallAdapter);
		photoWall.setNumColumns(4);
		TextView remind = (TextView) findViewById(R.id.remind);
		remind.setTypeface(tf);

		name = (EditText) findViewById(R.id.name);
		name.setTypeface(tf);
		introduce = (EditText) findViewById(R.id.introduce);
		introduce.setTypeface(tf);
		lastLayout = (LinearLayout) findViewById(R.id.lastLayout);
		lastLayout.setOnClickListener(this);
		TextView lastStr = (TextView) findViewById(R.id.lastStr);
		lastStr.setTypeface(tf);
		createGroupLayout = (LinearLayout) findViewById(R.id.createGroupLayout);
		createGroupLayout.setOnClickListener(this);
		TextView createGroupStr = (TextView) findViewById(R.id.createGroupStr);
		createGroupStr.setTypeface(tf);
	}

	/**
	 * 在所有照片的末尾加一个添加的图标
	 */
	private void behindAddIcon(boolean isAdd) {
		// Appends a placeholder only when asked and when fewer than 8 entries exist; with 8 photos
		// nothing is added.
		if (images.size() < 8 && isAdd) {
			Image image = new Image();
			image.setType(0);
			images.add(images.size(), image);
		}
	}

	private boolean validate() {
		boolean result = false;
		// The size includes the placeholder, so a size of 1 means no photo yet, and a size of 0
		// falls to the next branch. At least 2 entries are needed, for example one photo plus the
		// add icon.
		if (images.size() == 1) {
			showCustomShortToast(null, R.string.uploadGroupImage, true);
		} else if (images.size() < 2) {
			showCustomShortToast(null, R.string.uploadGroupImageMax, true);
		} else if (name.getText().toString().trim().equals("")) {
			showCustomShortToast(null, R.string.groupName, true);
		} else if (name.getText().toString().trim().length() > 20) {
			showCustomShortToast(null, R.string.groupNameMax, true);
		} else if (introduce.getText().toString().trim().length() < 40) {
			showCustomShortToast(null, R.string.groupIntroduceMinMax, true);
		} else if (introduce.getText().toString().trim().length() > 300) {
			showCustomShortToast(null, R.string.groupIntroduceManMax, true);
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back() finishes the activity, and the key event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The placeholder opens the photo source sheet; a real photo is remembered and asks for
		// delete confirmation.
		int type = images.get(position).getType();
		if (type == 0) {
			showActionSheetDialog();
		} else {
			delPosition = position;
			showDialog();
		}
	}

	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			back();
		} else if (lastLayout != null && lastLayout.equals(v)) {
			finish();
		} else if (createGroupLayout != null && createGroupLayout.equals(v)) {
			if (validate()) {
				requestData();
			}
		} else if (confirm != null && confirm.equals(v)) {
			closeDialog();
			boolean hadAddIcon;
			// Records whether the placeholder existed before the removal. If the grid held 8
			// photos and no icon, removing one makes room, so an icon is appended; if the icon was
			// already there it stays last and no second one is added.
			if (images.get(images.size() - 1).getType() == 0) {
				hadAddIcon = true;
			} else {
				hadAddIcon = false;
			}
			// The photo's file on disk is deleted along with its grid entry.
			new File(images.get(delPosition).getPath()).delete();
			images.remove(delPosition);
			behindAddIcon(hadAddIcon ? false : true);
			photoWallAdapter.notifyDataSetChanged();
		} else if (cancel != null && cancel.equals(v)) {
			closeDialog();
		}
	}

	private void showDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.custom_dialog,
				null);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setTypeface(tf);
		TextView content = (TextView) view.findViewById(R.id.content);
		content.setText("确定要删除照片？");
		content.setTypeface(tf);
		confirm = (Button) view.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		confirm.setTypeface(tf);
		cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		cancel.setTypeface(tf);
		dialog = new Dialog(this, R.style.dialogWindowAnim);
		dialog.setContentView(view);
		dialog.show();
	}

	private void closeDialog() {
		// Clearing the reference means a second closeDialog without a new showDialog would hit
		// null.
		dialog.dismiss();
		dialog.cancel();
		dialog = null;
	}

	private void showActionSheetDialog() {
		new ActionSheetDialog(this, tf).builder().setCancelable(false)
				.setCanceledOnTouchOutside(false).addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						takePicture();
					}
				}).addSheetItem("从相册选择", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {

					@Override
					public void onClick(int which) {
						choosePicture();
					}
				}).show();
	}

	private void createImageFile() {
		// The file name is the MD5 of the current timestamp plus ".jpg", placed in a directory
		// named after the package under the storage path.
		File file = BFFileUtil.createDirAndFile(BFFileUtil.getSDPath() + File.separator + getApplicationContext().getPackageName() + File.separator, BFMD5Util.Md5(BFTimeUtil.getTimestamp()) + ".jpg");
		filePath = "file://" + file.toString();
		BaseLog.log(TAG, "filePath:" + filePath);
		imageUri = Uri.parse(filePath);
	}

	/**
	 * 拍照
	 */
	private void takePicture() {
		BaseLog.log(TAG, "takePicture()");
		createImageFile();
		Intent imageCaptureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes straight into imageUri, so the result intent's data is not needed.
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(imageCaptureIntent, TAKE_BIG_PICTURE);
	}

	/**
	 * 选择照片
	 */
	private void choosePicture() {
		// The target file is made first so the gallery result can be copied into it and then
		// cropped in place.
		createImageFile();
		Intent choosePicture = new Intent(Intent.ACTION_GET_CONTENT, null);
		choosePicture.setType("image/*");
		startActivityForResult(choosePicture, CHOOSE_BIG_PICTURE);
	}

	/**
	 * 添加图片
	 * 
	 * @param path
	 * @param type
	 *            0为添加图标
	 */
	private void addImage(String path, int type) {
		// When the list already has 8 entries, the last one is dropped. With 7 photos plus the
		// icon, that last entry is the icon, so the grid ends up with 8 photos and no add slot.
		if (images.size() == 8) {
			images.remove(7);
		}
		BaseLog.log(TAG, "addImage()");
		BaseLog.log(TAG, "path:" + path + ",type:" + type);
		Image image = new Image();
		image.setType(type);
		image.setPath(path);
		// New photos go to index 0, which keeps the placeholder at the end.
		images.add(0, image);
		photoWallAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			BaseLog.log(TAG, "onActivityResult(),requestCode:" + requestCode);
			switch (requestCode) {
			case TAKE_BIG_PICTURE:
				cropImageUri(imageUri, outputX, outputY, CROP_BIG_PICTURE);
				break;
			case CHOOSE_BIG_PICTURE:
				// If no bitmap can be read from the target file, the picked content URI is copied
				// into it. If that copy fails, a toast is shown and cropping is skipped.
				Bitmap bitmap = BFBitmapUtil.getBitmap(this, imageUri);
				if (bitmap == null) {
					boolean result = BFBitmapUtil.createFile(this, data.getData(), new File(filePath.replace("file://", "")));
					if (!result) {
						showCustomShortToast("获取图片失败,请再试", 0, true);
						break;
					}
				}
				cropImageUri(imageUri, outputX, outputY, CROP_BIG_PICTURE);
				// The bitmap serves only as a readability check, so it is recycled once cropping
				// has been launched.
				if (null != bitmap && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				break;
			case CROP_BIG_PICTURE:
				// The crop overwrote the file behind imageUri, so that path becomes a new photo
				// entry of type 1.
				addImage(imageUri.getPath(), 1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 裁剪图片
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		// Crops to a 1:1 square of outputX by outputY and writes the JPEG back to the same URI it
		// read. With return-data set to false, the image arrives in the file rather than in the
		// result intent.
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

	private void requestData() {
		// The action name registered here is the one overloadOnReceive compares to route the
		// reply.
		addAction(createGroupAction);
		showLoading(null, R.string.createGrouping);
		HessianDataBean data = new HessianDataBean();
		data.setAddress(address);
		String bbid = "";
		try {
			// The user number is read from the user row with id 1. On SQLException bbid stays
			// empty and is still sent.
			bbid = getHelper().getUserDao()
					.queryForId(1).getUserNum();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		BaseLog.log(TAG, "bbid:" + bbid);
		data.setUserBBNumber(bbid);
		data.setGroupName(name.getText().toString());
		data.setIntroduce(introduce.getText().toString());
		List<String> uriPaths = new ArrayList<String>();
		// Placeholders are skipped, so only real photo paths are sent, in grid order with the
		// newest first.
		for (int i = 0; i < images.size(); i++) {
			Image img = images.get(i);
			if (img.getType() != 0) {
				uriPaths.add(img.getPath());
			}
		}
		data.setImgCode("0");
		data.setUriPaths(uriPaths);
		HessianBean bean = new HessianBean(createGroupAction, true,
				HessianBean.createSessionId(), data);
		addRequest(bean);
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
	}

	@Override
	public void overloadOnReceive(String action, Result result,
			String errcode, String errorMsg, Object obj, Intent broadIntent) {
		// Replies for other actions are ignored. For this action the loading view is closed first,
		// and error codes other than the four handled ones show nothing further.
		if (createGroupAction.equals(action)) {
			closeLoading();
			// On success, the returned Group is handed to AddGroupFriendActivity, the TAG
			// broadcast is sent, and this screen finishes.
			if (errcode.equals("1")) {
				showCustomShortToast("群创建成功,快快添加群伙伴", 0, true);
				BFStartActionUtil.startActivity(this,
						AddGroupFriendActivity.class, false,
						R.anim.push_right_in, R.anim.push_right_out,
						Group.TAG, (Group) result.getResult());
				BFBroadcastUtil.sendBroadcast(this, CreateGroup_2_Activity.TAG);
				back();
			} else if (errcode.equals("-1")) {
				showCustomShortToast(errorMsg, 0, true);
			} else if (errcode.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (errcode.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		}
	}

	@Override
	public void back() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the activity that onCreate added with addActivity.
		removeActivity(this);
	}
}
