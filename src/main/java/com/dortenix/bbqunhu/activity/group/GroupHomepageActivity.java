/*
 * Shows one group's home screen. The name and place come at once from the GroupIndexBean in the
 * starting intent, and the rest waits for a queryGroupInfo request sent from onCreate through
 * loadData. On a successful reply, overloadOnReceive replaces group, rebuilds the detail section
 * in initMainLayoutView and posts run(), which stores the group in ACache under "G" plus its group
 * number. On failure, loadLoalData rebuilds from that cached copy or the screen closes. The
 * relations value picks the bottom bar, and action names registered with addAction route other
 * screens' results back to overloadOnReceive, where most of them trigger loadData again.
 */
package com.dortenix.bbqunhu.activity.group;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.MWebBrowserActivity;
import com.dortenix.bbqunhu.activity.message.MessageBaseActivity;
import com.dortenix.bbqunhu.activity.ta.HomepageActivity;
import com.dortenix.bbqunhu.adapter.GroupMemberHeadportraitAdapter;
import com.dortenix.bbqunhu.adapter.PhotoWallAdapter;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.bean.MessageGroupBean;
import com.dortenix.bbqunhu.bean.MessageUserBean;
import com.dortenix.bbqunhu.bean.PhotosBean;
import com.dortenix.bbqunhu.bean.WebBrowserBean;
import com.dortenix.bbqunhu.cache.ACache;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.customview.CustomGridView;
import com.dortenix.bbqunhu.customview.PersonalScrollView;
import com.dortenix.bbqunhu.customview.RotateAnimation;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFFloatUtil;
import com.dortenix.bbqunhu.util.BFObjectAndByteUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFViewFactory;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;
import com.meg7.widget.CustomShapeImageView;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 群信息<br>
 */

public class GroupHomepageActivity extends BaseActivity implements
		RotateAnimation.InterpolatedTimeListener, PersonalScrollView.onTurnListener,
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Used for logging and also as the broadcast name sent after a successful join.
	 */
	public static final String TAG = GroupHomepageActivity.class.getName();
	private RelativeLayout bottomLayout;// 底部layout
	private TextView notRecord, maxpeopleCount, recordContent, recordCreateDate,
			createGroupDate, groupMasterName, place, distance, notJoinLayout, introduce;
	private ImageView recordImage, grade, back;
	private CustomShapeImageView groupMasterHeadPortrait;
	private LinearLayout groupMasterLayout, waitValidateLayout,
			groupMemberLayout, recordLayout, gradeLayout, placeLayout,// 动态layout,等级layout,地址layout,
			addRroupMemberLayout, addRroupMemberLine, settingsLayout,// 添加群成员layout
			joinGroupLayout, // 加入layout
			groupTalkLayout; // 群聊layout;
	private CustomGridView groupMember, photoWall;
	private ImageView groupMemberArrow;
	private PhotoWallAdapter photoWallAdapter;
	private FrameLayout mainLayout;
	private TextView groupNumber, groupPlace, groupName;
	private Typeface tf;
	private GroupMemberHeadportraitAdapter groupMemberAdapter;
	private PersonalScrollView personalScrollView;
	private View topLine;
	private ImageView homeBg;
	/**
	 * Starts as the group from the intent and is replaced by each server reply or cache read, so
	 * every handler works on the latest copy.
	 */
	private Group group;

	/**
	 * Serves both as the request name in requestJoinGroup and as the key that recognises its reply
	 * in overloadOnReceive.
	 */
	private String joinGroupAction = "joinGroup";
	/**
	 * Plays the same double role for the group-info load sent by loadData.
	 */
	private String groupHomePageAction = "queryGroupInfo";
	/**
	 * Holds the serialized group under "G" plus the group number; run() writes it and loadLoalData
	 * reads it.
	 */
	private ACache cache ;

	/**
	 * Kept from the intent so it can be passed on unchanged to JoinGroupActivity when the server
	 * asks for an application.
	 */
	private GroupIndexBean groupIndexBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		// The typeface comes from the service when one exists, and from the application otherwise.
		if (getMService() == null) {
			tf = getMApplication().getTf();
		}else{
			tf = getMService().getTf();
		}
		cache = ACache.get(getApplicationContext());
		Intent intent = getIntent();
		// The intent must carry a GroupIndexBean with a group; only its name, address and number
		// are used until the server reply arrives.
		groupIndexBean = (GroupIndexBean) intent.getSerializableExtra(GroupIndexBean.TAG);
		group = groupIndexBean.getGroup();

		// initView needs group to be set, and loadData needs its group number, so both calls come
		// after the extraction above.
		initView();
		loadData();
	}

	/**
	 * Builds only the header (name, place, back and settings) and hides the detail section and
	 * bottom bar until data has loaded.
	 */
	private void initView() {
		setContentView(R.layout.group_homepage_activity);

		RelativeLayout homeLayout = (RelativeLayout) findViewById(R.id.homeLayout);
		homeLayout.setBackgroundDrawable(getMApplication().getGroupBg());

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		groupName = (TextView) findViewById(R.id.groupName);
		groupName.setTypeface(tf);
		groupPlace = (TextView) findViewById(R.id.groupPlace);
		// Place text is white at alpha 180 of 255, dimmer than the group name.
		groupPlace.setTextColor(Color.argb(180, 255, 255, 255));
		groupPlace.setTypeface(tf);
		settingsLayout = (LinearLayout) findViewById(R.id.settingsLayout);
		TextView groupSettings = (TextView) findViewById(R.id.groupSettings);
		groupSettings.setTypeface(tf);

		mainLayout = (FrameLayout) findViewById(R.id.mainLayout);
		// Made visible again only by initMainLayoutView, so the detail section stays hidden while
		// the load is pending or if it fails.
		mainLayout.setVisibility(View.GONE);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		bottomLayout.setVisibility(View.GONE);
		
		setGroupNameAndPlace();
	}
	
	/**
	 * Called again after each load because group is replaced; when the group has no address the
	 * place text is left as it was.
	 */
	private void setGroupNameAndPlace(){
		groupName.setText(group.getName());
		if (group.getAddress() != null) {
			groupPlace.setText(group.getAddress().getName());
		}
	}

	/**
	 * Fills the detail section from the current group. It runs after every successful reply and
	 * after a cache fallback, so each call looks up the views again and installs new adapters.
	 */
	private void initMainLayoutView() {

		mainLayout.setVisibility(View.VISIBLE);
		homeBg = (ImageView) findViewById(R.id.homeBg);
		topLine = (View) findViewById(R.id.topLine);

		// PersonalScrollView
		personalScrollView = (PersonalScrollView) findViewById(R.id.personalScrollView);
		BFViewUtil.setOverScrollMode(this,personalScrollView);
		personalScrollView.setImageView(homeBg);
		personalScrollView.setLine_up(topLine);
		personalScrollView.setTurnListener(this);

		List<Image> images = group.getImages();

		photoWall = (CustomGridView) findViewById(R.id.photoWall);
		int height;
		// The wall has four columns, so more than four images need the taller height: 3 images get
		// h_160 for one row, 6 images get h_320 for two rows.
		if (images.size() > 4) {
			height = (int) getResources().getDimension(R.dimen.h_320);
		} else {
			height = (int) getResources().getDimension(R.dimen.h_160);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height);
		int left = (int) getResources().getDimension(R.dimen.w_24);
		int top = (int) getResources().getDimension(R.dimen.h_296);
		int right = (int) getResources().getDimension(R.dimen.w_24);
		int bottom = (int) getResources().getDimension(R.dimen.h_16);
		params.setMargins(left, top, right, bottom);
		params.gravity = Gravity.CENTER;
		photoWall.setLayoutParams(params);
		photoWall.setOnItemClickListener(this);
		photoWall.setSelector(new ColorDrawable(Color.TRANSPARENT));
		photoWallAdapter = new PhotoWallAdapter(getMApplication(), this, images);
		photoWall.setAdapter(photoWallAdapter);
		photoWall.setNumColumns(4);

		TextView groupNumberTitle = (TextView) findViewById(R.id.groupNumberTitle);
		groupNumberTitle.setTypeface(tf);

		groupNumber = (TextView) findViewById(R.id.groupNumber);
		groupNumber.setText(group.getGroupNumber());
		groupNumber.setTypeface(tf);

		TextView groupMemberTitle = (TextView) findViewById(R.id.groupMemberTitle);
		groupMemberTitle.setTypeface(tf);

		groupMemberLayout = (LinearLayout) findViewById(R.id.groupMemberLayout);
		groupMember = (CustomGridView) findViewById(R.id.groupMember);
		groupMember.setSelector(new ColorDrawable(Color.TRANSPARENT));
		groupMember.setOnItemClickListener(this);
		// a copy, so that the padding stays out of the group handed on and cached
		List<User> users = new ArrayList<User>(group.getUsers());
		// a single member is shown alone; otherwise exactly five slots, padded with empty users
		if (users.size() == 1 || users.size() >= 5) {
			// With 8 members only the first five are kept; subList returns a view over the copied
			// list.
			if (users.size() != 1)
				users = users.subList(0, 5);
		} else {
			// With 3 members, slots 3 and 4 get empty User objects, giving five; an empty list
			// becomes five empty users.
			int start = users.size();
			for (int i = start; i < 5; i++) {
				users.add(new User());
			}
		}
		groupMemberAdapter = new GroupMemberHeadportraitAdapter(
				getMApplication(), this, users);

		groupMember.setAdapter(groupMemberAdapter);
		// Keeps the grid to a single row by taking the column count from the adapter's item count.
		groupMember.setNumColumns(groupMemberAdapter.getCount());
		groupMemberArrow = (ImageView) findViewById(R.id.groupMemberArrow);
		groupMemberArrow.setOnClickListener(this);

		addRroupMemberLayout = (LinearLayout) findViewById(R.id.addRroupMemberLayout);
		addRroupMemberLine = (LinearLayout) findViewById(R.id.addRroupMemberLine);
		TextView addGroupMemberTitle = (TextView) findViewById(R.id.addGroupMemberTitle);
		addGroupMemberTitle.setTypeface(tf);

		// relations drives both the record section below and the bottom bar chosen in
		// showBottomLayout.
		String relations = group.getRelations();
		BaseLog.log(TAG, "relations:"+relations);
		gradeLayout = (LinearLayout) findViewById(R.id.gradeLayout);
		gradeLayout.setOnClickListener(this);
		grade = (ImageView) findViewById(R.id.grade);

		BFViewFactory.setGroupGrade(group.getLevel(), grade);

		TextView maxpeopleCountTitle = (TextView) findViewById(R.id.maxpeopleCountTitle);
		maxpeopleCountTitle.setTypeface(tf);
		maxpeopleCount = (TextView) findViewById(R.id.maxpeopleCount);
		// Shows member count over capacity: 12 members with capacity 50 give "12/50" followed by
		// the 人群 suffix.
		maxpeopleCount.setText(new StringBuilder().append(group.getMemberNum())
				.append("/").append(group.getCapacity()).append("人群")
				.toString());
		maxpeopleCount.setTypeface(tf);

		TextView recordTitle = (TextView) findViewById(R.id.recordTitle);
		recordTitle.setTypeface(tf);
		recordImage = (ImageView) findViewById(R.id.recordImage);

		recordLayout = (LinearLayout) findViewById(R.id.recordLayout);
		recordContent = (TextView) findViewById(R.id.recordContent);
		recordContent.setTypeface(tf);
		recordCreateDate = (TextView) findViewById(R.id.recordCreateDate);
		recordCreateDate.setTypeface(tf);

		notRecord = (TextView) findViewById(R.id.notRecord);
		notRecord.setTypeface(tf);
		notJoinLayout = (TextView) findViewById(R.id.notJoinLayout);
		notJoinLayout.setTypeface(tf);

		BaseLog.log(TAG, "isViewGroupRecord:"+isViewGroupRecord);
		// Only relations "0", "1" or "2" show the record area; any other value shows the
		// not-joined notice instead.
		if (!relations.equals("0")
				&& !relations.equals("1")
				&& !relations.equals("2")) {
			notJoinLayout.setVisibility(View.VISIBLE);
			recordLayout.setVisibility(View.GONE);
			notRecord.setVisibility(View.GONE);
		} else {
			notJoinLayout.setVisibility(View.GONE);
			// When the record count parses to a positive number, the first entry of getRecords()
			// is previewed, and the image icon is shown only if that record has images.
			if (group.getRecordNum() != null
					&& Integer.parseInt(group.getRecordNum()) > 0) {
				recordLayout.setVisibility(View.VISIBLE);
				notRecord.setVisibility(View.GONE);
				recordLayout.setOnClickListener(this);
				recordContent.setText(group.getRecords().get(0).getContent());
				recordCreateDate.setText(group.getRecords().get(0)
						.getCreateDate());
				List<Image> recordImage = group.getRecords().get(0).getImages();
				if (recordImage != null && recordImage.size() > 0) {
					this.recordImage.setVisibility(View.VISIBLE);
				}
			} else {
				// With no records, the empty notice itself opens GroupDynamicActivity, just as the
				// record row does.
				notRecord.setVisibility(View.VISIBLE);
				recordLayout.setVisibility(View.GONE);
				notRecord.setOnClickListener(this);
			}
		}

		TextView distanceTitle = (TextView) findViewById(R.id.distanceTitle);
		distanceTitle.setTypeface(tf);
		distance = (TextView) findViewById(R.id.distance);
		// dist is parsed as an integer and formatted by BFFloatUtil.floatPreciseTw, then "km" is
		// appended.
		distance.setText(new StringBuilder()
				.append(BFFloatUtil
						.floatPreciseTw(Integer.parseInt(group.getDist())))
				.append("km").toString());
		distance.setTypeface(tf);

		TextView placeTitle = (TextView) findViewById(R.id.placeTitle);
		placeTitle.setTypeface(tf);
		placeLayout = (LinearLayout) findViewById(R.id.placeLayout);
		placeLayout.setOnClickListener(this);

		place = (TextView) findViewById(R.id.place);
		place.setText(group.getAddress().getName());
		place.setTypeface(tf);

		groupMasterHeadPortrait = (CustomShapeImageView) findViewById(R.id.groupMasterHeadPortrait);
		int w = BFViewUtil.getWidthOrHeight(this, R.dimen.w_72);
		int h = BFViewUtil.getWidthOrHeight(this, R.dimen.h_72);
		// The first user in getUsers() is treated as the group master here, in the name below and
		// in groupMasterHomePage. Any exception while building this image request, such as get(0)
		// on an empty list, is swallowed so the rest of the section still fills.
		try {
			Picasso.with(getApplicationContext()).load(BFFileUtil.getSmallImage(group.getUsers().get(0).getImages().get(0).getPath())).resize(w, h)
			.centerCrop().placeholder(getMApplication().getSmallRoundnessBg()).noFade().error(getMApplication().getSmallRoundnessBg()).into(groupMasterHeadPortrait);
		} catch (Exception e) {
		}
		groupMasterLayout = (LinearLayout) findViewById(R.id.groupMasterLayout);
		groupMasterLayout.setOnClickListener(this);

		TextView groupMasterNameTitle = (TextView) findViewById(R.id.groupMasterNameTitle);
		groupMasterNameTitle.setTypeface(tf);
		groupMasterName = (TextView) findViewById(R.id.groupMasterName);
		groupMasterName.setText(group.getUsers().get(0).getName());
		groupMasterName.setTypeface(tf);

		TextView createGroupDateTitle = (TextView) findViewById(R.id.createGroupDateTitle);
		createGroupDateTitle.setTypeface(tf);
		createGroupDate = (TextView) findViewById(R.id.createGroupDate);
		createGroupDate.setText(group.getCreateDate());
		createGroupDate.setTypeface(tf);

		TextView introduceTitle = (TextView) findViewById(R.id.introduceTitle);
		introduceTitle.setTypeface(tf);
		introduce = (TextView) findViewById(R.id.introduce);
		introduce.setText(group.getIntroduce());
		introduce.setTypeface(tf);

		// 加入
		joinGroupLayout = (LinearLayout) findViewById(R.id.joinGroupLayout);
		TextView joinGroupStr = (TextView) findViewById(R.id.joinGroupStr);
		joinGroupStr.setTypeface(tf);

		// 等待验证
		waitValidateLayout = (LinearLayout) findViewById(R.id.waitValidateLayout);
		TextView waitValidateStr = (TextView) findViewById(R.id.waitValidateStr);
		waitValidateStr.setTypeface(tf);

		// 群聊
		groupTalkLayout = (LinearLayout) findViewById(R.id.groupTalkLayout);
		TextView groupTalkStr = (TextView) findViewById(R.id.groupTalkStr);
		groupTalkStr.setTypeface(tf);

		// The bottom bar is chosen last, after every view it toggles has been looked up.
		showBottomLayout(relations);
	}

	/**
	 * Set by showBottomLayout; within this class it is only logged.
	 */
	private boolean isViewGroupRecord = false;

	/**
	 * "0", "1" and "2" give the same bar: settings, add member and group chat. "3" offers only
	 * join, and "4" shows only the wait-for-validation notice. Null or any other value leaves
	 * every button's visibility as it was, apart from the bar itself becoming visible.
	 */
	private void showBottomLayout(String relations) {
		BaseLog.log(TAG, "showBottomLayout");
		BaseLog.log(TAG, "relations:"+relations);
		bottomLayout.setVisibility(View.VISIBLE);

				if (relations != null && relations.equals("0")) {
					settingsLayout.setVisibility(View.VISIBLE);
					settingsLayout.setOnClickListener(this);
					addRroupMemberLayout.setVisibility(View.VISIBLE);
					addRroupMemberLayout.setOnClickListener(this);
					addRroupMemberLine.setVisibility(View.VISIBLE);
					groupTalkLayout.setVisibility(View.VISIBLE);
					groupTalkLayout.setOnClickListener(this);
					joinGroupLayout.setVisibility(View.GONE);
					waitValidateLayout.setVisibility(View.GONE);
					isViewGroupRecord = true;
				} else if (relations != null && relations.equals("1")) {
					settingsLayout.setVisibility(View.VISIBLE);
					settingsLayout.setOnClickListener(this);
					addRroupMemberLayout.setVisibility(View.VISIBLE);
					addRroupMemberLayout.setOnClickListener(this);
					addRroupMemberLine.setVisibility(View.VISIBLE);
					groupTalkLayout.setVisibility(View.VISIBLE);
					groupTalkLayout.setOnClickListener(this);
					joinGroupLayout.setVisibility(View.GONE);
					waitValidateLayout.setVisibility(View.GONE);
					isViewGroupRecord = true;
				} else if (relations != null && relations.equals("2")) {
					settingsLayout.setVisibility(View.VISIBLE);
					settingsLayout.setOnClickListener(this);
					addRroupMemberLayout.setVisibility(View.VISIBLE);
					addRroupMemberLayout.setOnClickListener(this);
					addRroupMemberLine.setVisibility(View.VISIBLE);
					groupTalkLayout.setVisibility(View.VISIBLE);
					groupTalkLayout.setOnClickListener(this);
					joinGroupLayout.setVisibility(View.GONE);
					waitValidateLayout.setVisibility(View.GONE);
					isViewGroupRecord = true;
				} else if (relations != null && relations.equals("3")) {
					settingsLayout.setVisibility(View.GONE);
					addRroupMemberLayout.setVisibility(View.GONE);
					addRroupMemberLine.setVisibility(View.GONE);
					joinGroupLayout.setVisibility(View.VISIBLE);
					joinGroupLayout.setOnClickListener(this);
					groupTalkLayout.setVisibility(View.GONE);
					waitValidateLayout.setVisibility(View.GONE);
					isViewGroupRecord = false;
				} else if (relations != null && relations.equals("4")) {
					settingsLayout.setVisibility(View.GONE);
					addRroupMemberLayout.setVisibility(View.GONE);
					addRroupMemberLine.setVisibility(View.GONE);
					waitValidateLayout.setVisibility(View.VISIBLE);
					waitValidateLayout.setOnClickListener(this);
					groupTalkLayout.setVisibility(View.GONE);
					joinGroupLayout.setVisibility(View.GONE);
					isViewGroupRecord = false;
				}
	}

	/**
	 * Registers the result actions of the settings screen and of the member, info and add-friend
	 * screens, so overloadOnReceive can react to exit, disband and stealth results and to member
	 * edits by reloading or closing.
	 */
	private void groupSettingsActivity() {
		addAction(GroupSettingsActivity.GROUP_EXIT);
		addAction(GroupSettingsActivity.GROUP_DISBAND);
		addAction(GroupSettingsActivity.GROUP_STEALTH);
		addAction(GroupMemberActivity.TAG);
		addAction(GroupInfoActivity.TAG);
		addAction(AddGroupFriendActivity.TAG);
		
		BFStartActionUtil.startActivity(this, GroupSettingsActivity.class, false,
				R.anim.push_right_in, R.anim.push_right_out, Group.TAG,
				group);
	}

	/**
	 * 群等级<br>
	 */
	private void startGroupGrade() {
		// Opens the in-app browser on a fixed group-grade page with a fixed title.
		WebBrowserBean web = new WebBrowserBean();
		web.setTitle("群等级");
		web.setUrl("http://www.groups.example/qun_grade.html");
		BFStartActionUtil.startActivity(this, MWebBrowserActivity.class, false,
				R.anim.push_right_in, R.anim.push_right_out, WebBrowserBean.TAG,
				web);
	}

	/**
	 * 群地址详细<br>
	 */
	private void placeSearchGroupActivity() {
		// Passes the whole group to the place screen.
		BFStartActionUtil.startActivity(this, PlaceSearchGroupActivity.class,
				false, R.anim.push_right_in, R.anim.push_right_out, Group.TAG,
				group);
	}

	/**
	 * 群长主页<br>
	 */
	private void groupMasterHomePage() {
		// Opens the profile of the first user in getUsers(), the same user shown as master.
		BFStartActionUtil.startActivity(this, HomepageActivity.class, false,
				R.anim.push_right_in, R.anim.push_right_out, User.TAG,
				group.getUsers().get(0));
	}

	/**
	 * The reply arrives in overloadOnReceive under joinGroupAction. The user number comes from the
	 * running service, so getMService() must not be null when join is tapped.
	 */
	private void requestJoinGroup(){
		addAction(joinGroupAction);
		showLoading(null, R.string.doing);
		HessianDataBean data = new HessianDataBean();
		data.setGroupBBNumber(group.getGroupNumber());
		data.setUserBBNumber(getMService().getUb().getUserNum());
		HessianBean bean = new HessianBean(joinGroupAction, true,
				HessianBean.createSessionId(), data);
		addRequest(bean);
	}
	
	/**
	 * 加入<br>
	 */
	private void joinGroup() {
		requestJoinGroup();
	}

	/**
	 * 验证等待<br>
	 */
	private void waitValidate() {
		// Only shows the pending-validation toast; no request is sent.
		showCustomShortToast(null, R.string.groupValidateWait, true);
	}

	/**
	 * 群聊<br>
	 */
	private void groupTalk() {

		MessageBean messageBean = new MessageBean();
		// Keys the chat by "G" plus the group number, the same prefix the cache key uses, with
		// type "2".
		messageBean.setGroupById(new StringBuilder().append("G")
				.append(group.getGroupNumber()).toString());
		messageBean.setType("2");

		MessageGroupBean g = new MessageGroupBean();
		g.setName(group.getName());
		g.setGroupNumber(group.getGroupNumber());
		// Uses the group's first image for the chat's group entry, so this path requires the group
		// to have at least one image.
		g.setImgCode(group.getImages().get(0).getImgCode());
		g.setImages(group.getImages().get(0).getPath());
		messageBean.setGroup(g);

		// The group row is inserted or updated before the chat opens; an SQL failure is only
		// printed, and the chat still starts.
		try {
			Dao<MessageGroupBean, Integer> dao = getHelper()
					.getMessageGroupBeanDao();
			Dao.CreateOrUpdateStatus status = dao.createOrUpdate(g);
			BaseLog.log(TAG, "line:" + status.getNumLinesChanged());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		MessageUserBean u = new MessageUserBean();
		u.setName(getCurrentUser().getName());
		u.setUserNumber(getCurrentUser().getUserNum());
		u.setUserSign(getCurrentUser().getUserSign());
		// Stores the small form of the current user's first image path.
		u.setImages(BFFileUtil.getSmallImage(getCurrentUser().getImages().get(0).getPath()));
		messageBean.setUser(u);

		try {
			Dao<MessageUserBean, Integer> dao = getHelper()
					.getMessageUserBeanDao();
			Dao.CreateOrUpdateStatus status = dao.createOrUpdate(u);
			BaseLog.log(TAG, "line:" + status.getNumLinesChanged());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		BFStartActionUtil.startActivity(this, MessageBaseActivity.class, false,
				R.anim.push_right_in, R.anim.push_right_out, MessageBean.TAG,
				messageBean);
	}

	@Override
	public void onTurn() {
		// onTurn and interpolatedTime only log.
		BaseLog.log(TAG, "onTurn()");
	}

	@Override
	public void interpolatedTime(float interpolatedTime) {
		BaseLog.log(TAG, "interpolatedTime()");
	}

	@Override
	public void onClick(View v) {
		// Views are matched against the fields, which are null-checked because most of them are
		// only assigned in initMainLayoutView, after data has loaded.
		if(back!=null && back.equals(v)){
			back();
		}else if (settingsLayout != null && settingsLayout.equals(v)) {
			groupSettingsActivity();
		} else if (groupMemberArrow != null && groupMemberArrow.equals(v)) {
			// Passes type 0 and the current group in a new GroupIndexBean; the registered action
			// lets member changes trigger a reload.
			addAction(GroupMemberActivity.TAG);
			GroupIndexBean groupIndexBean = new GroupIndexBean();
			groupIndexBean.setType(0);
			groupIndexBean.setGroup(group);
			BFStartActionUtil.startActivity(this, GroupMemberActivity.class,
					false, R.anim.push_right_in, R.anim.push_right_out, GroupIndexBean.TAG,
					groupIndexBean);
		} else if (groupMemberLayout != null && groupMemberLayout.equals(v)) {
			// the member row itself has no action
		} else if (addRroupMemberLayout != null && addRroupMemberLayout.equals(v)) {
			addAction(AddGroupFriendActivity.TAG);
			BFStartActionUtil.startActivity(this, AddGroupFriendActivity.class,
					false, R.anim.push_right_in, R.anim.push_right_out, Group.TAG,
					group);
		} else if (gradeLayout != null && gradeLayout.equals(v)) {
			startGroupGrade();
		} else if (recordLayout != null && recordLayout.equals(v)) {
			BFStartActionUtil.startActivity(this, GroupDynamicActivity.class,
					false, R.anim.push_right_in, R.anim.push_right_out, Group.TAG,
					group);
		} else if (placeLayout != null && placeLayout.equals(v)) {
			placeSearchGroupActivity();
		} else if (groupMasterLayout != null && groupMasterLayout.equals(v)) {
			groupMasterHomePage();
		} else if (joinGroupLayout != null && joinGroupLayout.equals(v)) {
			joinGroup();
		} else if (waitValidateLayout != null && waitValidateLayout.equals(v)) {
			waitValidate();
		} else if (groupTalkLayout != null && groupTalkLayout.equals(v)) {
			groupTalk();
		} else if (notRecord != null && notRecord.equals(v)) {
			BFStartActionUtil.startActivity(this, GroupDynamicActivity.class,
					false, R.anim.push_right_in, R.anim.push_right_out, Group.TAG,
					group);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Each item view's content description carries its adapter's TAG, which lets one listener
		// tell photo taps from member taps.
		String tag = v.getContentDescription().toString();
		BaseLog.log(TAG, "tag:" + tag);
		if (tag.equals(PhotoWallAdapter.TAG)) {
			// Only images whose imgCode is "0" open the full-screen viewer, which starts at the
			// tapped position among all the group's images.
			if (group.getImages().get(position).getImgCode().equals("0")) {
				PhotosBean photosBean = new PhotosBean();
				photosBean.setPosition(position);
				photosBean.setImages(group.getImages());

				BFStartActionUtil.startActivity(this, PhotosActivity.class,
						false, R.anim.push_right_in, R.anim.push_right_out,
						PhotosBean.TAG, photosBean);
			}
		} else if (tag.equals(GroupMemberHeadportraitAdapter.TAG)) {
			// position indexes the member grid's list, group.getUsers() padded with empty users;
			// users without images (the padding) are not opened.
			User user = groupMemberAdapter.getItem(position);
			if (user != null && user.getImages() != null)
				BFStartActionUtil.startActivity(this, HomepageActivity.class,
						false, R.anim.push_right_in, R.anim.push_right_out,
						User.TAG, user);
		}
	}

	/**
	 * Sends the group-info request; overloadOnReceive handles the reply under groupHomePageAction.
	 */
	private void loadData(){
		addAction(groupHomePageAction);
		showLoading(null, R.string.loadGroupInfo, true);
		HessianDataBean data = new HessianDataBean();
		data.setGroupBBNumber(group.getGroupNumber());
		String bbid = null;
		try {
			// Reads the user number from the local user row with id 1; if that query throws, the
			// request is still sent without a user number.
			bbid = getHelper().getUserDao().queryForId(1).getUserNum();
			data.setUserBBNumber(bbid);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		HessianBean bean = new HessianBean(groupHomePageAction, true,
				HessianBean.createSessionId(), data);
		addRequest(bean);
	}
	
	/**
	 * This screen does not use any handler messages.
	 */
	@Override
	public void overloadHandleMessage(int what, int arg1,
			int arg2, Object obj) {
		
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code,
			String desc, Object obj, Intent intent) {
		if (groupHomePageAction.equals(action)) {
			closeLoading();
			// On "1" the server's group replaces the current one, the screen is rebuilt, and run()
			// is posted to cache the group for later fallbacks.
			if (code.equals("1")) {
				group = (Group) result.getResult();
				setGroupNameAndPlace();
				initMainLayoutView();
				
				getBaseHandler().post(this);
			} else if (code.equals("-1")) {
				if(!loadLoalData(false)){
					back();
				}
				showCustomShortToast(desc, 0, true);
			} else if (code.equals("-9")) {
				if(!loadLoalData(false)){
					back();
				}
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (code.equals("sos")) {
				if(!loadLoalData(true)){
					back();
				}
			}
		} else if (JoinGroupActivity.TAG.equals(action)) {
			// A result from the application screen switches the bar to the wait-for-validation
			// state without reloading.
			showBottomLayout("4");
		} else if (GroupInfoActivity.TAG.equals(action)) {
			loadData();
		} else if (GroupSettingsActivity.GROUP_EXIT.equals(action)) {
			loadData();
		} else if (GroupSettingsActivity.GROUP_DISBAND.equals(action)) {
			// A disbanded group closes this screen instead of reloading it.
			back();
		} else if (GroupSettingsActivity.GROUP_STEALTH.equals(action)) {
			loadData();
		}else if(GroupMemberActivity.TAG.equals(action)){
			loadData();
		}else if(AddGroupFriendActivity.TAG.equals(action)){
			loadData();
		}else if(joinGroupAction.equals(action)){
			closeLoading();
			// On "1" the group is reloaded and a broadcast named by TAG is sent. On "2" the join
			// needs an application, so JoinGroupActivity is opened with the original bean and its
			// result is registered.
			if (code.equals("1")) {
				showCustomShortToast("加入群成功", 0, true);
				loadData();
				sendBroadcast(TAG);
			} else if (code.equals("2")) {
				// 需验证的群：转去申请加入
				addAction(JoinGroupActivity.TAG);
				BFStartActionUtil.startActivity(this, JoinGroupActivity.class, false,
						R.anim.push_right_in, R.anim.push_right_out, GroupIndexBean.TAG, groupIndexBean);
			}else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			} else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		}
	}
	
	/**
	 * Returns true after rebuilding from the cached group, and false when nothing is cached for
	 * the current group number. The key matches what run() wrote for the same number.
	 */
	private boolean loadLoalData(boolean isNetwork){
		byte[] b = cache.getAsBinary("G"+group.getGroupNumber());
		if (b!=null) {
			group = (Group) BFObjectAndByteUtil.toObject(b);
			setGroupNameAndPlace();
			initMainLayoutView();
			if (isNetwork) {
				showCustomShortToast(null, R.string.netFail, true);
			}
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void run() {
		// Serializes the whole group under "G" plus its number, overwriting any earlier copy; it
		// runs later through the base handler after a successful load.
		cache.put("G"+group.getGroupNumber(), BFObjectAndByteUtil.toByteArray(group));
	}

	@Override
	public void back() {
		// 关闭Activity
		finish();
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
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		removeActivity(this);
	}
	
}
