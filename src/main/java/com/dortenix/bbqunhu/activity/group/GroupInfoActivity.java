/*
 * Edits an existing group's photos, place type, place, name and introduction, then sends the whole
 * group back as a modifyGroupInfo request. The Group comes from the launching intent; its images
 * become ImageBean entries in a four-column draggable grid, with an add tile (type "2") kept at
 * the end while there are fewer than 8 entries. Tapping the add tile leads through camera or
 * gallery to a crop, whose result is inserted at the front as a type "1" entry; tapping any other
 * entry asks to delete it. Place results and the save response both arrive through
 * overloadOnReceive, matched by the action names registered with addAction.
 */
package com.dortenix.bbqunhu.activity.group;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.framework.DragAdapter;
import com.example.framework.DragGridView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.ImageBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.customview.PersonalScrollView;
import com.dortenix.bbqunhu.customview.RotateAnimation;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFBitmapUtil;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFInputStreamUtil;
import com.dortenix.bbqunhu.util.BFMD5Util;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.Result;
import com.zf.iosdialog.widget.ActionSheetDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		RotateAnimation.InterpolatedTimeListener, PersonalScrollView.onTurnListener, View.OnClickListener {

	public static final String TAG = GroupInfoActivity.class.getName();
	
	/**
	 * Distinct request codes let onActivityResult tell the camera, crop and gallery results apart.
	 */
	private static final int TAKE_BIG_PICTURE = 1;
	private static final int CROP_BIG_PICTURE = 3;
	private static final int CHOOSE_BIG_PICTURE = 5;

	/**
	 * Used both as the registered action and as the HessianBean action, so the save response can
	 * be matched in overloadOnReceive.
	 */
	private String modifyGroupInfoAction = "modifyGroupInfo";
	
	private Typeface tf;
	
	private ImageView back;
	
	private ImageView homeBg;
	private View topLine;
	private PersonalScrollView personalScrollView;
	
	private LinearLayout saveLayout;
	
	private DragGridView photoWall;
	private DragAdapter photoWallAdapter;
	
	/**
	 * Grid position chosen in onItemClick, read later when the delete dialog is confirmed.
	 */
	private int delPosition;
	
	
	private LinearLayout placeTypeLayout;
	private LinearLayout placeLayout;
	private TextView placeType;
	private TextView place;
	
	private EditText name;
	private EditText introduce;
	
	private Uri imageUri;
	private String filePath;
	
	private Group group;
	
	/**
	 * images holds the group's original Image objects; imageBeans is the editable grid model that
	 * save compares against them.
	 */
	private List<Image> images;
	private List<ImageBean> imageBeans;
	
	/**
	 * Place sent on save; replaced whenever a place activity returns a non-null Address.
	 */
	private Address address;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addActivity(this);
		
		// Prefers the service's typeface and falls back to the application's when the service is
		// not available.
		if(getMService() == null){
			tf = getMApplication().getTf();
		}else{
			tf = getMService().getTf();
		}
		
		group = (Group) getIntent().getSerializableExtra(Group.TAG);
		
		initView();
		
		//根据屏幕宽度确定裁剪输出尺寸
		int displayW = BFDeviceUtil.getDisplayW2H(this)[0];
		if(displayW < 640){
			outputX = 320;
			outputY = 320;
		}else{
			outputX = 640;
			outputY = 640;
		}
	}
	
	protected void initView() {
		
		setContentView(R.layout.group_info_activity);

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		mainLayout.setBackgroundDrawable(getMApplication().getGroupBg());
		
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		TextView topTitle = (TextView)findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		
		homeBg = (ImageView) findViewById(R.id.homeBg);
		topLine = findViewById(R.id.topLine);
		
		personalScrollView = (PersonalScrollView) findViewById(R.id.personalScrollView);
		BFViewUtil.setOverScrollMode(this, personalScrollView);
		personalScrollView.setImageView(homeBg);
		personalScrollView.setLine_up(topLine);
		personalScrollView.setTurnListener(this);
		
		saveLayout = (LinearLayout) findViewById(R.id.saveLayout);
		saveLayout.setOnClickListener(this);
		
		TextView save = (TextView)findViewById(R.id.save);
		save.setTypeface(tf);
		
		photoWall = (DragGridView) findViewById(R.id.photoWall);
		photoWall.setOnItemClickListener(this);
		photoWall.setSelector(new ColorDrawable(Color.TRANSPARENT));

		images = group.getImages();
		
		imageBeans = new ArrayList<ImageBean>();
		
		// Maps each original image to a grid entry: imgCode "0" is a stored photo shown from its
		// small-image path as type "0", while codes "1" to "3" are built-in building icons shown
		// as type "3". Each entry keeps its index into images and the Image itself, which save
		// uses to reuse kept originals and detect removed ones.
		for(int i=0;i<images.size();i++){
			
			ImageBean object = new ImageBean();
			
			if(images.get(i).getImgCode().equals("0")){
				
				object.setType("0");
				object.setPath(BFFileUtil.getSmallImage(images.get(i).getPath()));
				
			}else if(images.get(i).getImgCode().equals("1")){
				
				object.setType("3");
				object.setResId(R.drawable.ic_qun_home_building);
			
			}else if(images.get(i).getImgCode().equals("2")){
				
				object.setType("3");
				object.setResId(R.drawable.ic_qun_office_building);
			
			}else if(images.get(i).getImgCode().equals("3")){
				
				object.setType("3");
				object.setResId(R.drawable.ic_qun_school_building);
			}
			
			object.setIndex(i);
			object.setImg(images.get(i));
			imageBeans.add(object);
		}
		
		// Must run before adjustHeight so that the add tile is counted when the row count is
		// chosen.
		behindAddIcon(true);
		
		adjustHeight();
		
		photoWallAdapter = new DragAdapter(getMApplication(),this,personalScrollView,photoWall, imageBeans);
		photoWall.setAdapter(photoWallAdapter);
		photoWall.setNumColumns(4);
		
		TextView photoWallHint = (TextView) findViewById(R.id.photoWallHint);
		photoWallHint.setTypeface(tf);
		
		placeTypeLayout = (LinearLayout) findViewById(R.id.placeTypeLayout);
		placeTypeLayout.setOnClickListener(this);
		
		placeLayout = (LinearLayout) findViewById(R.id.placeLayout);
		placeLayout.setOnClickListener(this);
		
		TextView addressTypeTitle = (TextView)findViewById(R.id.addressTypeTitle);
		addressTypeTitle.setTypeface(tf);
		
		placeType = (TextView) findViewById(R.id.addressType);
		placeType.setTypeface(tf);
		
		TextView addressTitle = (TextView)findViewById(R.id.addressTitle);
		addressTitle.setTypeface(tf);
		
		place = (TextView) findViewById(R.id.address);
		place.setTypeface(tf);
		
		address = group.getAddress();
		String atype = address.getIsHave();
		// isHave on the address holds the place type as a number, 0 for nearby and 1 for a
		// specified place.
		type = Integer.parseInt(atype);
		// An empty string, not null, makes initPlaceType show the current address name instead of
		// the placeholder.
		initPlaceType("");
		
		TextView nameTile = (TextView)findViewById(R.id.nameTile);
		nameTile.setTypeface(tf);
		
		name = (EditText) findViewById(R.id.name);
		name.setText(group.getName());
		name.setTypeface(tf);
		
		TextView introduceTitle = (TextView)findViewById(R.id.introduceTitle);
		introduceTitle.setTypeface(tf);
		
		introduce = (EditText) findViewById(R.id.introduce);
		introduce.setText(group.getIntroduce());
		introduce.setTypeface(tf);
	}
	
	/**
	 * Picks one or two grid rows from the entry count: up to 4 entries (for example 3 photos plus
	 * the add tile) use w_160, while 5 or more use w_320.
	 */
	private void adjustHeight(){
		int h;
		if(imageBeans.size() > 4){
			h = (int) getResources().getDimension(R.dimen.w_320);
		}else{
			h = (int) getResources().getDimension(R.dimen.w_160);
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, h);
		photoWall.setLayoutParams(params);
	}
	
	private int type;
	
	/**
	 * Sets the type label from type, where 0 means a nearby place and 1 a specified place. A null
	 * argument shows the "select place" placeholder that validate rejects, and any non-null
	 * argument shows the current address name.
	 */
	private void initPlaceType(String placeVal){
		
		String placeTypeVal = "";
		if(type == 0){
			placeTypeVal = "附近地点";
		}else if(type == 1){
			placeTypeVal = "指定地点";
		}
		placeType.setText(placeTypeVal);
		if(placeVal == null){
			place.setText("选择地点");
		}else{
			place.setText(address.getName());
		}
		
	}
	
	@Override
	public void onTurn() {
		BaseLog.log(TAG, "onTurn()");
	}

	@Override
	public void interpolatedTime(float interpolatedTime) {
		BaseLog.log(TAG, "interpolatedTime()");
	}
	
	private boolean validate(){
		
		BaseLog.log(TAG, "validate()");
		
		// A single entry of type "2" means only the add tile is left, so no photo is present.
		if(imageBeans.size() == 1 && imageBeans.get(0).getType().equals("2")){
			showCustomShortToast(null, R.string.selectGroupImage, true);
			return false;
		}
		
		if(imageBeans.size() < 2){
			showCustomShortToast(null, R.string.uploadGroupImageMax, true);
			return false;
		}
		
		// Rejects both empty text and the placeholder that initPlaceType writes after a type
		// switch.
		if(place.getText().toString().equals("") || place.getText().toString().equals("选择地点")){
			showCustomShortToast(null, R.string.selectPlace, true);
			return false;
		}
		
		// Name must have 1 to 20 characters after trimming, and the introduction 40 to 300, so for
		// example a 35-character introduction is refused.
		if(name.getText().toString().trim().equals("")){
			showCustomShortToast(null, R.string.groupName, true);
			return false;
		}else if(name.getText().toString().trim().length() > 20){
			showCustomShortToast(null, R.string.groupNameMax, true);
			return false;
		}
		
		if(introduce.getText().toString().trim().equals("")){
			showCustomShortToast(null, R.string.groupIntroduce, true);
			return false;
		}else if(introduce.getText().toString().trim().length() < 40){
			showCustomShortToast(null, R.string.groupIntroduceMinMax, true);
			return false;
		}else if(introduce.getText().toString().trim().length() > 300){
			showCustomShortToast(null, R.string.groupIntroduceManMax, true);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Appends the add tile only when isAdd is true and the list has room, so the grid shows at
	 * most 8 tiles.
	 */
	private void behindAddIcon(boolean isAdd){
		//如果还能再上传照片,在末尾添加add图层
		if((imageBeans.size() < 8) && isAdd){
			ImageBean object = new ImageBean();
			object.setType("2");
			object.setResId(R.drawable.bg_addphoto_press);
			imageBeans.add(imageBeans.size(),object);
		}
	}
	
	/**
	 * Buttons of the delete dialog, recreated on each showDialog and handled in onClick.
	 */
	private Button confirm,cancel;
	
	@Override
	public void onClick(View v) {

		if(back != null && back.equals(v)){
			back();
		}else if(saveLayout != null && saveLayout.equals(v)){
			if(validate()){
				save();
			}
		}else if(confirm != null && confirm.equals(v)){
			
			// The add tile's presence is checked before removal. If it was there, removal leaves
			// it in place and nothing is added. If the grid was full, for example 8 photos,
			// removal leaves 7 and a new add tile is appended.
			boolean hadAddIcon = imageBeans.get(imageBeans.size()-1).getType().equals("2")?true:false;
			imageBeans.remove(delPosition);
			behindAddIcon(hadAddIcon?false:true);
			adjustHeight();
			photoWallAdapter.notifyDataSetChanged();
			closeDialog();
			
		}else if(cancel != null && cancel.equals(v)){
			closeDialog();
		}else if(placeTypeLayout != null && placeTypeLayout.equals(v)){
			showPlaceType();
		}else if(placeLayout != null && placeLayout.equals(v)){
			toSelectGroupPlaceActivity();
		}
	}

	/**
	 * Registers the chosen activity's TAG with addAction, matching the branches in
	 * overloadOnReceive that read the returned Address. Only the nearby activity receives type as
	 * an extra, under the Group.TAG key.
	 */
	private void toSelectGroupPlaceActivity(){
		
		if(type == 0){
			addAction(NearbyGroupPlaceActivity.TAG);
			BFStartActionUtil.startActivity(this, NearbyGroupPlaceActivity.class, false, R.anim.push_right_in, R.anim.push_right_out,
					Group.TAG, type);
		}else if(type == 1){
			addAction(AssignGroupPlaceActivity.TAG);
			BFStartActionUtil.startActivity(this, AssignGroupPlaceActivity.class,
					false, R.anim.push_right_in, R.anim.push_right_out);
		}
	}
	
	private void showPlaceType(){
		ActionSheetDialog dialog = new ActionSheetDialog(this,tf).builder()
			.setCancelable(false)
			.setCanceledOnTouchOutside(false);
		dialog.addSheetItem("附近地点", ActionSheetDialog.SheetItemColor.Blue,
			new ActionSheetDialog.OnSheetItemClickListener() {
				
				@Override
				public void onClick(int which) {
					
					// Choosing the current type again does nothing. Switching resets the place
					// text to the placeholder and opens the matching selector, so a place of the
					// new type must be picked before validate passes.
					if(type != 0){
						type = 0;
						initPlaceType(null);
						toSelectGroupPlaceActivity();
					}
				}
			});
		dialog.addSheetItem("指定地点", ActionSheetDialog.SheetItemColor.Blue,
				new ActionSheetDialog.OnSheetItemClickListener() {
					
					@Override
					public void onClick(int which) {
						
						if(type != 1){
							type = 1;
							initPlaceType(null);
							toSelectGroupPlaceActivity();
						}
					}
				});
		dialog.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		BaseLog.log(TAG, "onItemClick(),position:"+position);
		
		ImageBean imageBean = imageBeans.get(position);
		
		// The add tile opens the photo-source sheet, and every other tile opens the delete
		// confirmation.
		if(imageBean.getType().equals("2")){
			
			showActionSheetDialog();
		}else{
			
			delPosition = position;
			showDialog();
		}
		
	}
	
	private Dialog dialog;
	
	private void showDialog(){
		
		View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);
		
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
	 * Clears the field so that each dialog is shown and closed once; showDialog builds a fresh one
	 * every time.
	 */
	private void closeDialog(){
		dialog.dismiss();
		dialog.cancel();
		dialog = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}
	
	private void save(){
		
		addAction(modifyGroupInfoAction);
		showLoading(null, R.string.updateGroupInfoing);
	
		// The group object from the intent is changed in place before it is sent.
		group.setName(name.getText().toString());
		group.setIntroduce(introduce.getText().toString());
		group.setAddress(address);
		
		HessianDataBean data = new HessianDataBean();
		
		List<Image> sentImages = new ArrayList<Image>();
		// Builds the outgoing image list in grid order, skipping the add tile. Image type 1 marks
		// a kept original, reused through the stored index, and type 0 marks a new photo carrying
		// its bytes. Sort is the 1-based grid position, so a new photo inserted at the front gets
		// sort "1".
		for(int i=0;i<imageBeans.size();i++){
			ImageBean imageBean = imageBeans.get(i);
			String type = imageBean.getType();
			if(!type.equals("2")){//type为0、1或3
				String path = imageBean.getPath();
				Image img = null;
				if(type.equals("0")){
					img = images.get(imageBean.getIndex());
					img.setType(1);
				}else if(type.equals("1")){
					img = new Image();
					byte[] b = null;
					try {
						b = BFInputStreamUtil.Uri2Bytes(this, Uri.parse(path));
					} catch (IOException e1) {
						e1.printStackTrace();
						try {
							b = BFInputStreamUtil.Uri2Bytes(path);
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
					img.setData(b);
					img.setType(0);
				}else if(type.equals("3")){
					img = images.get(imageBean.getIndex());
					img.setType(1);
				}
				img.setSort(String.valueOf(i+1));
				sentImages.add(img);
			}
		}
		
		//原有但已被移除的图片,标记为删除
		for(int i=0;i<images.size();i++){
			boolean isHave = false;
			for(int j=0;j<imageBeans.size();j++){
				if((imageBeans.get(j).getImg() != null) && imageBeans.get(j).getImg().equals(images.get(i))){
					isHave = true;
				}
			}
			
			if(!isHave){
				Image img = images.get(i);
				img.setType(2);
				sentImages.add(img);
			}
		}
		
		group.setImages(sentImages);
		data.setGroup(group);
		
		// Sent with the action name so that the reply reaches the modifyGroupInfoAction branch
		// below.
		HessianBean bean = new HessianBean(modifyGroupInfoAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
		
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
		// Both place activities return an Address under Address.TAG, and its isHave value resets
		// type so that the label matches the place actually chosen.
		if(NearbyGroupPlaceActivity.TAG.equals(action)){
			address = (Address) intent.getSerializableExtra(Address.TAG);
			if(address != null){
				type = Integer.parseInt(address.getIsHave());
				initPlaceType("");
			}
		}else if(AssignGroupPlaceActivity.TAG.equals(action)){
			address = (Address) intent.getSerializableExtra(Address.TAG);
			if(address != null){
				type = Integer.parseInt(address.getIsHave());
				initPlaceType("");
			}
		}else if(modifyGroupInfoAction.equals(action)){
			closeLoading();
			// Result codes: "1" broadcasts the change and closes the screen, "-1" shows the
			// server's description, "-9" reports a timeout and "sos" a network failure.
			if(code.equals("1")){
				
				sendBroadcast(TAG);
				showCustomShortToast(null, R.string.updateGroupinfoSucceed, true);
				
				sendBroadcast(TAG);
				
				back();
			}else if(code.equals("-1")){
				showCustomShortToast(desc, 0, true);
			}else if(code.equals("-9")){
				showCustomShortToast(null, R.string.netTimeOut, true);
			}else if(code.equals("sos")){
				showCustomShortToast(null, R.string.netFail, true);
			}
		}
	}
	
	@Override
	public void back() {
		finish();
	}
	
	private void createImageFile(){
		String saveDir = BFFileUtil.getSDPath()+File.separator+getApplicationContext().getPackageName()+File.separator;
		File f = BFFileUtil.createDirAndFile(saveDir, BFMD5Util.Md5(BFTimeUtil.getTimestamp())+".jpg");
		filePath = "file://"+f.toString();
		BaseLog.log(TAG, "filePath:"+filePath);
		imageUri = Uri.parse(filePath);
	}
	
	private void showActionSheetDialog(){
		ActionSheetDialog dialog = new ActionSheetDialog(this,tf).builder()
			.setCancelable(false)
			.setCanceledOnTouchOutside(false);
		dialog.addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue,
			new ActionSheetDialog.OnSheetItemClickListener() {
				
				@Override
				public void onClick(int which) {
					BaseLog.log(TAG, "拍照:"+String.valueOf(imageUri));
					takePicture();
				}
			});
		dialog.addSheetItem("从相册选择", ActionSheetDialog.SheetItemColor.Blue,
				new ActionSheetDialog.OnSheetItemClickListener() {
					
					@Override
					public void onClick(int which) {
						choosePicture();
					}
				});
		dialog.show();
	}
	
	/**拍照**/
	private void takePicture(){
		
		BaseLog.log(TAG, "takePicture()");
		
		// The output file must exist before the camera starts, because the camera writes straight
		// into imageUri.
		createImageFile();
		
		Intent intent;
		intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, TAKE_BIG_PICTURE);
	}

	/**选照片**/
	private void choosePicture(){
		// Prepares the file that the gallery result is copied into and that the crop then
		// overwrites.
		createImageFile();
		
		Intent intent;
		intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, CHOOSE_BIG_PICTURE);
	}
	
	private int outputX,outputY;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case TAKE_BIG_PICTURE:
				
				// Camera shots are always cropped to 640x640, whatever the screen width. The crop
				// writes back into the same uri, so filePath ends up holding the cropped image.
				cropImageUri(imageUri, 640, 640, CROP_BIG_PICTURE);
				break;
			case CROP_BIG_PICTURE:
				addOrRemoveImageBean("1",filePath);
				break;
			case CHOOSE_BIG_PICTURE:
				// The freshly created file normally has no decodable image, so the picked content
				// is copied into it. If that copy fails the crop is skipped. The bitmap is only a
				// presence check and is recycled after the crop starts.
				Bitmap bitmap = BFBitmapUtil.getBitmap(this, imageUri);
				if(bitmap == null){
					boolean createResult = BFBitmapUtil.createFile(this, data.getData(),new File(filePath.replace("file://", "")));
					if(!createResult){
						showCustomShortToast("获取图片失败,请再试", 0, true);
						break;
					}
				}
				
				cropImageUri(imageUri, outputX, outputY, CROP_BIG_PICTURE);

				if(bitmap != null && !bitmap.isRecycled()){
					bitmap.recycle();
				}
				
				break;
			}
		}
	}
	
	/**
	 * At 8 entries the last one is dropped before the new photo goes in front. With 7 photos plus
	 * the add tile, the tile goes and the grid becomes 8 photos. With 8 photos, the last photo is
	 * replaced.
	 */
	private void addOrRemoveImageBean(String type,String filePath){
		if(imageBeans.size() == 8){
			imageBeans.remove(7);
		}
		
		ImageBean object = new ImageBean();
		object.setType(type);
		object.setPath(filePath);
		imageBeans.add(0, object);
		
		adjustHeight();
		
		photoWallAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Asks a crop activity for a square (1:1) JPEG scaled to outputX by outputY, written to
	 * EXTRA_OUTPUT rather than returned as data, so the result is read back from the uri.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
	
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
		intent.putExtra("scaleUpIfNeeded", true);
		startActivityForResult(intent, requestCode);
	}
	
}
