/*
 * Shows a user's profile page: who the user is comes from the User in the launching Intent, and
 * the full profile is fetched from the server by user number. onCreate builds a bare layout with
 * the main, settings and bottom areas hidden, then sends queryUserInfo; a successful reply
 * replaces user, sets relationVal and runs the chain initMainLayoutView → initBasicLocationView →
 * initDynamicAndGroupList → initUserInfoView → initBottomView, which must follow that order. Each
 * fresh user is then serialized into ACache under "U" plus the user number, and failed fetches
 * rebuild the page from that entry. Each request registers its action name with addAction, and
 * overloadOnReceive picks its branch by comparing the action string, using the stored request type
 * to choose the reply toast.
 */
package com.dortenix.bbqunhu.activity.ta;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.MWebBrowserActivity;
import com.dortenix.bbqunhu.activity.group.GroupHomepageActivity;
import com.dortenix.bbqunhu.activity.group.GroupSettingsActivity;
import com.dortenix.bbqunhu.activity.group.PhotosActivity;
import com.dortenix.bbqunhu.activity.message.MessageBaseActivity;
import com.dortenix.bbqunhu.adapter.JoinGroupAdapter;
import com.dortenix.bbqunhu.adapter.PhotoWallAdapter;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.bean.MessagePolyBean;
import com.dortenix.bbqunhu.bean.MessageUserBean;
import com.dortenix.bbqunhu.bean.PhotosBean;
import com.dortenix.bbqunhu.bean.WebBrowserBean;
import com.dortenix.bbqunhu.cache.ACache;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.customview.CustomGridView;
import com.dortenix.bbqunhu.customview.CustomListView;
import com.dortenix.bbqunhu.customview.PersonalScrollView;
import com.dortenix.bbqunhu.customview.RotateAnimation;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFObjectAndByteUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFViewFactory;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.Record;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.List;

/**
 * 用户主页
 */
public class HomepageActivity extends BaseActivity implements RotateAnimation.InterpolatedTimeListener, PersonalScrollView.onTurnListener, View.OnClickListener,
		AdapterView.OnItemClickListener {
	public static final String TAG = HomepageActivity.class.getName();
	public static final String UPDATE_USERBEN = "updateUserBean";// 更新自己的信息
	/**
	 * Broadcast sent after a successful add-friend or remove-friend request.
	 */
	public static final String ATTENTIONUSER = "attentionUserInterior";
	/**
	 * Broadcast sent after every successful blacklist change, whether adding or removing.
	 */
	public static final String PULLBLACK = "pullBlackInterior";
	/**
	 * Broadcast sent, with the user attached, only when the user was added to the blacklist.
	 */
	public static final String PULLBLACK_ADD = "addPullBlackInterior";
	private Typeface tf;
	private ACache cache;
	private ImageView back;
	private FrameLayout mainLayout;
	private LinearLayout messageLayout, attentionLayout, blackLayout, gradeLayout, settingsLayout;
	private TextView userName, age, bbid, constellation, signature, emotionState, professionalVal, position, company, school, hometown, interestAndHobby, appearPlace,
			introduce, relation, registerTime, distance, time;
	private CustomGridView photoWall;
	private RelativeLayout sacLayout, bottomLayout;
	private PersonalScrollView personalScrollView;
	private ImageView sex, professional, grade, homeBg;
	private View topLine;
	private CustomListView groupListView;
	private User user;
	private PhotoWallAdapter photoWallAdapter;
	private JoinGroupAdapter groupAdapter;
	private LinearLayout notCloakingLayout, cloakingLayout;
	private String relationVal;
	// ////////////////请求类型
	private String pullBlackAction = "pullBlack";
	/**
	 * Last blacklist request type (1 add, 0 remove), kept so the reply can pick its toast.
	 */
	private int pullBlackType;
	private static final String BLACK_ADD = "addBlack";
	private static final String BLACK_DEL = "delBlack";
	private String attentionUserAction = "attentionUser";
	/**
	 * Last friend request type (0 add, 1 remove), read when the reply arrives to choose the toast
	 * text.
	 */
	private int attentionType;
	/**
	 * The two message tags are set on messageLayout by initBottomView and read back in onClick.
	 */
	private static final String SEND_MSG = "sendMsg";
	private static final String SEND_HI = "sendHi";
	private static final String ATTENTION_ADD = "addAttention";
	private static final String ATTENTION_DEL = "delAttention";

	private String queryUserInfoAction = "queryUserInfo";
	/**
	 * Set when InfoActivity reports a change; the next successful fetch then hands the user to the
	 * service, broadcasts UPDATE_USERBEN and clears the flag.
	 */
	private boolean isUpdateUser = false;
	/**
	 * True between onStart/onResume and onPause; passed to the friend-result toasts.
	 */
	private boolean UIVisible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		// Takes the typeface from the service when one exists, otherwise from the application.
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		cache = ACache.get(getApplicationContext());
		// The intent must carry a User; before the fetch only its name and user number are used.
		user = (User) getIntent().getSerializableExtra(User.TAG);
		initView();
		requestUserInfo();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		setContentView(R.layout.ta_homepage_activity);
		RelativeLayout homeLayout = (RelativeLayout) findViewById(R.id.homeLayout);
		homeLayout.setBackgroundDrawable(getMApplication().getUserBg());
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		userName = (TextView) findViewById(R.id.userName);
		userName.setText(user.getName());
		userName.setTypeface(tf);

		settingsLayout = (LinearLayout) findViewById(R.id.settingsLayout);
		// Settings, main and bottom areas stay hidden until profile data arrives, so a page with
		// no fetched or cached data shows only the header.
		settingsLayout.setVisibility(View.GONE);
		TextView userSettings = (TextView) findViewById(R.id.userSettings);
		userSettings.setTypeface(tf);
		mainLayout = (FrameLayout) findViewById(R.id.mainLayout);
		mainLayout.setVisibility(View.GONE);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		bottomLayout.setVisibility(View.GONE);
	}

	private void setUserName() {
		userName.setText(user.getName());
	}

	/**
	 * 初始化用户信息
	 */
	protected void initMainLayoutView() {

		// relationVal must already be set from the fetched or cached user; "0" also hides the
		// bottom bar and uses the "未填写" placeholders further down.
		if (relationVal.equals("0")) {// 判断是不是自己用户信息，是的话显示"设置"按钮
			settingsLayout.setVisibility(View.VISIBLE);
			settingsLayout.setOnClickListener(this);
		}
		mainLayout.setVisibility(View.VISIBLE);
		homeBg = (ImageView) findViewById(R.id.homeBg);
		topLine = (View) findViewById(R.id.topLine);

		personalScrollView = (PersonalScrollView) findViewById(R.id.personalScrollView);
		BFViewUtil.setOverScrollMode(this, personalScrollView);
		personalScrollView.setTurnListener(this);

		personalScrollView.setImageView(homeBg);
		personalScrollView.setLine_up(topLine);

		List<Image> images = user.getImages();

		photoWall = (CustomGridView) findViewById(R.id.photoWall);
		int photosHeight = 0;
		// Picks the grid height from the image count: for example 5 images use h_320 and wrap onto
		// a second row of the 4-column grid, while 4 or fewer use h_160.
		if (images.size() > 4) {
			photosHeight = (int) getResources().getDimension(R.dimen.h_320);
		} else {
			photosHeight = (int) getResources().getDimension(R.dimen.h_160);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, photosHeight);
		int pl = (int) getResources().getDimension(R.dimen.w_24);
		int pt = (int) getResources().getDimension(R.dimen.h_296);
		int pr = (int) getResources().getDimension(R.dimen.w_24);
		int pb = (int) getResources().getDimension(R.dimen.h_16);
		params.setMargins(pl, pt, pr, pb);
		photoWall.setLayoutParams(params);
		// A transparent selector removes the grid's default tap highlight.
		photoWall.setSelector(new ColorDrawable(Color.TRANSPARENT));
		photoWallAdapter = new PhotoWallAdapter(getMApplication(), this, images);
		photoWall.setAdapter(photoWallAdapter);
		photoWall.setNumColumns(4);
		// Item clicks go to onItemClick, which is shared with the group list.
		photoWall.setOnItemClickListener(this);

		initBasicLocationView();
	}

	/**
	 * 初始化基本位置信息
	 */
	private void initBasicLocationView() {
		sacLayout = (RelativeLayout) findViewById(R.id.sacLayout);
		sex = (ImageView) findViewById(R.id.sex);
		age = (TextView) findViewById(R.id.age);
		age.setTypeface(tf);
		constellation = (TextView) findViewById(R.id.constellation);
		constellation.setTypeface(tf);
		// Gender is parsed as an int before it is passed on; a non-numeric value throws
		// NumberFormatException.
		BFViewFactory.setSACLayout(Integer.parseInt(user.getGender()), sacLayout, sex, age, constellation, user.getAge(), user.getConstellation());

		notCloakingLayout = (LinearLayout) findViewById(R.id.notCloakingLayout);
		cloakingLayout = (LinearLayout) findViewById(R.id.cloakingLayout);
		distance = (TextView) findViewById(R.id.distance);
		distance.setTypeface(tf);
		time = (TextView) findViewById(R.id.time);
		time.setTypeface(tf);
		// Status is parsed as an int the same way and chooses between the not-cloaking and
		// cloaking layouts.
		BFViewFactory.setCloakingLayout(Integer.parseInt(user.getStatus()), notCloakingLayout, cloakingLayout, distance, time, user.getDist(), user.getUpdateDate());
		initDynamicAndGroupList();
	}

	/**
	 * 初始化用户动态和群列表
	 */
	private void initDynamicAndGroupList() {
		// isShowLine becomes true when there are records or groups, and then the divider is shown.
		boolean isShowLine = false;
		List<Record> records = user.getRecords();
		LinearLayout recordLayout = (LinearLayout) findViewById(R.id.recordLayout);
		LinearLayout recordLine = (LinearLayout) findViewById(R.id.recordLine);
		// Shows only the newest record, records.get(0), and only its first image, loaded at the
		// small-image path.
		if (records != null && records.size() > 0) {
			isShowLine = true;
			recordLayout.setVisibility(View.VISIBLE);
			recordLine.setVisibility(View.VISIBLE);
			Record r = records.get(0);
			ImageView recordImage = (ImageView) findViewById(R.id.recordImage);
			List<Image> rimgs = r.getImages();
			if (rimgs != null && rimgs.size() > 0) {
				Picasso.with(getApplicationContext()).load(BFFileUtil.getSmallImage(rimgs.get(0).getPath())).into(recordImage);
				recordImage.setVisibility(View.VISIBLE);
			} else {
				recordImage.setVisibility(View.GONE);
			}
			TextView recordContent = (TextView) findViewById(R.id.recordContent);
			recordContent.setText(r.getContent());
			TextView recordTime = (TextView) findViewById(R.id.recordTime);
			recordTime.setText(r.getCreateDate());
		} else {
			recordLayout.setVisibility(View.GONE);
			recordLine.setVisibility(View.GONE);
		}
		List<Group> groups = user.getGroups();
		LinearLayout groupListViewLayout = (LinearLayout) findViewById(R.id.groupListViewLayout);
		// The group list and its adapter are created only when groups exist, so groupAdapter stays
		// null otherwise.
		if (groups != null && groups.size() > 0) {
			isShowLine = true;
			groupListViewLayout.setVisibility(View.VISIBLE);

			groupListView = (CustomListView) findViewById(R.id.groupListView);
			groupAdapter = new JoinGroupAdapter(getMApplication(), this, groups, this.tf);
			groupListView.setAdapter(groupAdapter);
			groupListView.setOnItemClickListener(this);
		} else {
			groupListViewLayout.setVisibility(View.GONE);
		}
		LinearLayout groupListViewline = (LinearLayout) findViewById(R.id.groupListViewline);
		if (isShowLine) {
			groupListViewline.setVisibility(View.VISIBLE);
		} else {
			groupListViewline.setVisibility(View.GONE);
		}
		initUserInfoView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Photo grid and group list items are told apart by the item view's content description,
		// compared with each adapter's TAG.
		if (v.getContentDescription() != null) {
			String desc = v.getContentDescription().toString();
			if (desc != null) {
				if (desc.equals(PhotoWallAdapter.TAG)) {
					PhotosBean photosBean = new PhotosBean();
					// The photo viewer gets the whole image list plus the tapped index.
					photosBean.setPosition(position);
					photosBean.setImages(user.getImages());
					BFStartActionUtil.startActivity(this, PhotosActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, PhotosBean.TAG, photosBean);
				} else if (desc.equals(JoinGroupAdapter.TAG)) {
					// Registers the group exit and disband actions so that those events from the
					// opened group screens make overloadOnReceive fetch this profile again.
					addAction(GroupSettingsActivity.GROUP_EXIT);
					addAction(GroupSettingsActivity.GROUP_DISBAND);
					Group group = groupAdapter.getItem(position);
					GroupIndexBean groupIndexBean = new GroupIndexBean();
					groupIndexBean.setPosition(-1);
					groupIndexBean.setGroup(group);
					BFStartActionUtil.startActivity(this, GroupHomepageActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, GroupIndexBean.TAG,
							groupIndexBean);
				}
			}
		}
	}

	private TextView bbidTitle, signatureTitle, professionalValTitle, emotionStateTitle, companyTitle,
			schoolTitle, hometownTitle, interestAndHobbyTitle, appearPlaceTitle, introduceTitle, relationTitle, registerTimeTitle;

	/**
	 * 初始化用户信息
	 */
	private void initUserInfoView() {
		BaseLog.log(TAG, "relationVal:" + relationVal);
		bbidTitle = (TextView) findViewById(R.id.bbidTitle);
		bbidTitle.setTypeface(tf);
		bbid = (TextView) findViewById(R.id.bbid);
		bbid.setText(user.getUserNum());
		bbid.setTypeface(tf);

		gradeLayout = (LinearLayout) findViewById(R.id.gradeLayout);
		gradeLayout.setOnClickListener(this);
		grade = (ImageView) findViewById(R.id.grade);
		BFViewFactory.setUserGrade(user.getGender(), user.getLevel(), grade);

		signatureTitle = (TextView) findViewById(R.id.signatureTitle);
		signatureTitle.setTypeface(tf);
		signature = (TextView) findViewById(R.id.signature);
		// Both grey placeholders are built once and reused: "未填写" on one's own profile and "来问我"
		// on anyone else's, whenever a field is null or empty.
		Spanned notWrite = Html.fromHtml("<font color=\"#cccccc\">未填写</font>");
		Spanned sayMe = Html.fromHtml("<font color=\"#cccccc\">来问我</font>");
		if (user.getSignature() != null && !user.getSignature().equals("")) {
			signature.setText(user.getSignature());
		} else {
			if (relationVal.equals("0")) {
				signature.setText(notWrite);
			} else {
				signature.setText(sayMe);
			}
		}
		signature.setTypeface(tf);

		emotionStateTitle = (TextView) findViewById(R.id.emotionStateTitle);
		emotionStateTitle.setTypeface(tf);
		emotionState = (TextView) findViewById(R.id.emotionState);
		if (user.getEmotion() != null && !user.getEmotion().equals("")) {
			emotionState.setText(user.getEmotion());
		} else {
			if (relationVal.equals("0")) {
				emotionState.setText(notWrite);
			} else {
				emotionState.setText(sayMe);
			}
		}
		emotionState.setTypeface(tf);

		professionalValTitle = (TextView) findViewById(R.id.professionalValTitle);
		professionalValTitle.setTypeface(tf);
		professional = (ImageView) findViewById(R.id.professional);
		professionalVal = (TextView) findViewById(R.id.professionalVal);
		BaseLog.log(TAG, "professional:" + user.getProfessional());
		// Professional "0" is treated like a missing value: the icon is hidden and a placeholder
		// shown; any other value is parsed as an int to choose the icon and label.
		if (user.getProfessional() != null && !user.getProfessional().equals("")) {
			if (user.getProfessional().equals("0")) {
				professional.setVisibility(View.GONE);
				if (relationVal.equals("0")) {
					professionalVal.setText(notWrite);
				} else {
					professionalVal.setText(sayMe);
				}
			} else {
				professional.setVisibility(View.VISIBLE);
				BFViewFactory.setProfessionalBg(professional, Integer.parseInt(user.getProfessional()));
				BFViewFactory.setProfessionalVal(professionalVal, Integer.parseInt(user.getProfessional()));
			}
		} else {
			professional.setVisibility(View.GONE);
			if (relationVal.equals("0")) {
				professionalVal.setText(notWrite);
			} else {
				professionalVal.setText(sayMe);
			}
		}
		professionalVal.setTypeface(tf);

		position = (TextView) findViewById(R.id.position);
		// Position has no placeholder; the view is hidden when the value is empty.
		if (user.getPosition() != null && !user.getPosition().equals("")) {
			position.setVisibility(View.VISIBLE);
			position.setText(user.getPosition());
		} else {
			position.setVisibility(View.GONE);
		}
		position.setTypeface(tf);

		companyTitle = (TextView) findViewById(R.id.companyTitle);
		companyTitle.setTypeface(tf);
		company = (TextView) findViewById(R.id.company);
		if (user.getCompany() != null && !user.getCompany().equals("")) {
			company.setText(user.getCompany());
		} else {
			if (relationVal.equals("0")) {
				company.setText(notWrite);
			} else {
				company.setText(sayMe);
			}
		}
		company.setTypeface(tf);

		schoolTitle = (TextView) findViewById(R.id.schoolTitle);
		schoolTitle.setTypeface(tf);
		school = (TextView) findViewById(R.id.school);
		if (user.getSchool() != null && !user.getSchool().equals("")) {
			school.setText(user.getSchool());
		} else {
			if (relationVal.equals("0")) {
				school.setText(notWrite);
			} else {
				school.setText(sayMe);
			}
		}
		school.setTypeface(tf);

		hometownTitle = (TextView) findViewById(R.id.hometownTitle);
		hometownTitle.setTypeface(tf);
		hometown = (TextView) findViewById(R.id.hometown);
		if (user.getHometown() != null && !user.getHometown().equals("")) {
			hometown.setText(user.getHometown());
		} else {
			if (relationVal.equals("0")) {
				hometown.setText(notWrite);
			} else {
				hometown.setText(sayMe);
			}
		}
		hometown.setTypeface(tf);

		interestAndHobbyTitle = (TextView) findViewById(R.id.interestAndHobbyTitle);
		interestAndHobbyTitle.setTypeface(tf);
		interestAndHobby = (TextView) findViewById(R.id.interestAndHobby);
		if (user.getInterests() != null && !user.getInterests().equals("")) {
			interestAndHobby.setText(user.getInterests());
		} else {
			if (relationVal.equals("0")) {
				interestAndHobby.setText(notWrite);
			} else {
				interestAndHobby.setText(sayMe);
			}
		}
		interestAndHobby.setTypeface(tf);

		appearPlaceTitle = (TextView) findViewById(R.id.appearPlaceTitle);
		appearPlaceTitle.setTypeface(tf);
		appearPlace = (TextView) findViewById(R.id.appearPlace);
		if (user.getCommonGroup() != null && !user.getCommonGroup().equals("")) {
			appearPlace.setText(user.getCommonGroup());
		} else {
			if (relationVal.equals("0")) {
				appearPlace.setText(notWrite);
			} else {
				appearPlace.setText(sayMe);
			}
		}
		appearPlace.setTypeface(tf);

		introduceTitle = (TextView) findViewById(R.id.introduceTitle);
		introduceTitle.setTypeface(tf);
		introduce = (TextView) findViewById(R.id.introduce);
		if (user.getNote() != null && !user.getNote().equals("")) {
			introduce.setText(user.getNote());
		} else {
			if (relationVal.equals("0")) {
				introduce.setText(notWrite);
			} else {
				introduce.setText(sayMe);
			}
		}
		introduce.setTypeface(tf);

		relationTitle = (TextView) findViewById(R.id.relationTitle);
		relationTitle.setTypeface(tf);
		relation = (TextView) findViewById(R.id.relation);
		// The relation label text is chosen from relationVal by BFViewFactory.
		BFViewFactory.setRelations(relation, relationVal);
		relation.setTypeface(tf);

		registerTimeTitle = (TextView) findViewById(R.id.registerTimeTitle);
		registerTimeTitle.setTypeface(tf);
		registerTime = (TextView) findViewById(R.id.registerTime);
		registerTime.setText(user.getRegistDate());
		registerTime.setTypeface(tf);

		LinearLayout contentBottomLayout = (LinearLayout) findViewById(R.id.contentBottomLayout);
		int h;
		// On one's own profile ("0") the spacer uses h_32, and initBottomView hides the bottom bar
		// in that same case; every other relation gets h_128.
		if (relationVal.equals("0")) {
			h = (int) getResources().getDimension(R.dimen.h_32);
		} else {
			h = (int) getResources().getDimension(R.dimen.h_128);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
		contentBottomLayout.setLayoutParams(params);
		initBottomView();
	}

	// 底部布局
	private ImageButton blackIcon, attentionIcon;
	private TextView message, attention, black;

	private void initBottomView() {
		// Runs on every refetch, so the visibility, texts and tags below are reset from the
		// current relationVal each time.
		if (relationVal.equals("0")) {
			bottomLayout.setVisibility(View.GONE);
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
		}
		messageLayout = (LinearLayout) findViewById(R.id.messageLayout);
		messageLayout.setOnClickListener(this);
		message = (TextView) findViewById(R.id.message);
		message.setTypeface(tf);
		// Relations "2", "3" and "4" get "发消息" (SEND_MSG); all others get "打招呼" (SEND_HI).
		if (relationVal.equals("2") || relationVal.equals("3") || relationVal.equals("4")) {
			message.setText("发消息");
			messageLayout.setTag(SEND_MSG);
		} else {
			message.setText("打招呼");
			messageLayout.setTag(SEND_HI);
		}

		attentionLayout = (LinearLayout) findViewById(R.id.attentionLayout);
		attentionLayout.setOnClickListener(this);
		attentionIcon = (ImageButton) findViewById(R.id.attentionIcon);
		attention = (TextView) findViewById(R.id.attention);
		attention.setTypeface(tf);
		// Relations "2" and "4" show "取消朋友" (ATTENTION_DEL) without the icon; all others show
		// "加朋友" (ATTENTION_ADD).
		if (relationVal.equals("2") || relationVal.equals("4")) {
			attentionIcon.setVisibility(View.GONE);
			attention.setText("取消朋友");
			attentionLayout.setTag(ATTENTION_DEL);
		} else {
			attentionIcon.setVisibility(View.VISIBLE);
			attentionIcon.setImageResource(R.drawable.ic_attention);
			attention.setText("加朋友");
			attentionLayout.setTag(ATTENTION_ADD);
		}

		blackLayout = (LinearLayout) findViewById(R.id.blackLayout);
		blackLayout.setOnClickListener(this);
		blackIcon = (ImageButton) findViewById(R.id.blackIcon);
		black = (TextView) findViewById(R.id.black);
		black.setTypeface(tf);
		// Relations "5" and "7" show "取消拉黑" (BLACK_DEL); all others show "拉黑" (BLACK_ADD).
		if (relationVal.equals("5") || relationVal.equals("7")) {
			blackIcon.setVisibility(View.GONE);
			black.setText("取消拉黑");
			blackLayout.setTag(BLACK_DEL);
		} else {
			blackIcon.setVisibility(View.VISIBLE);
			blackIcon.setImageResource(R.drawable.ic_blacklist);
			black.setText("拉黑");
			blackLayout.setTag(BLACK_ADD);
		}

		// Relation "8" must come last, because it overrides the message tag set above and hides
		// the friend and blacklist buttons.
		if (relationVal.equals("8")) {
			message.setText("发消息");
			messageLayout.setTag(SEND_MSG);
			attentionLayout.setVisibility(View.GONE);
			blackLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Every view is null-checked because most of them are found only after data arrives; until
		// then only back is wired.
		if (back != null && back.equals(v)) {
			back();
		} else if (settingsLayout != null && settingsLayout.equals(v)) {
			// Registering InfoActivity.TAG lets overloadOnReceive refetch and set isUpdateUser
			// when the edit screen reports back.
			addAction(InfoActivity.TAG);
			BFStartActionUtil.startActivity(this, InfoActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, User.TAG, user);
		} else if (gradeLayout != null && gradeLayout.equals(v)) {
			WebBrowserBean web = new WebBrowserBean();
			web.setTitle("用户等级");
			web.setUrl("http://web.app.example/self.html");
			BFStartActionUtil.startActivity(this, MWebBrowserActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, WebBrowserBean.TAG, web);
		} else if (messageLayout != null && messageLayout.equals(v)) {
			addAction(attentionUserAction);
			String tag = (String) messageLayout.getTag();
			// The tag set in initBottomView chooses between opening a direct conversation and a
			// greeting.
			if (tag.equals(SEND_MSG)) {
				// 发消息
				MessageBean messageBean = new MessageBean();
				// A direct conversation is keyed by "U" plus the user number, like the ACache key.
				messageBean.setGroupById("U" + user.getUserNum());
				messageBean.setType("1");
				MessageUserBean u = new MessageUserBean();
				u.setName(user.getName());
				u.setUserNumber(user.getUserNum());
				u.setUserSign(user.getUserSign());
				// The avatar is taken as the small version of the first image in the list.
				u.setImages(BFFileUtil.getSmallImage(user.getImages().get(0).getPath()));
				u.setRelations(user.getRelations());
				messageBean.setUser(u);
				try {
					Dao<MessageUserBean, Integer> dao = getHelper().getMessageUserBeanDao();
					// Creates or updates the message user in the local ORMLite database; an
					// SQLException is only printed and the message screen still opens.
					Dao.CreateOrUpdateStatus status = dao.createOrUpdate(u);
					BaseLog.log(TAG, "line:" + status.getNumLinesChanged());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				BFStartActionUtil.startActivity(this, MessageBaseActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, MessageBean.TAG, messageBean);
			} else if (tag.equals(SEND_HI)) {
				// 打招呼
				MessageBean messageBean = new MessageBean();
				// A greeting uses a fixed group id and type "3" instead of the per-user key, and
				// it also stores a MessagePolyBean below.
				messageBean.setGroupById("P10000001");
				messageBean.setType("3");
				MessageUserBean u = new MessageUserBean();
				u.setName(user.getName());
				u.setUserNumber(user.getUserNum());
				u.setUserSign(user.getUserSign());
				u.setImages(BFFileUtil.getSmallImage(user.getImages().get(0).getPath()));
				u.setRelations(user.getRelations());
				messageBean.setUser(u);
				try {
					Dao<MessageUserBean, Integer> dao = getHelper().getMessageUserBeanDao();
					Dao.CreateOrUpdateStatus status = dao.createOrUpdate(u);
					BaseLog.log(TAG, "line:" + status.getNumLinesChanged());
				} catch (SQLException e) {
					e.printStackTrace();
				}

				MessagePolyBean p = new MessagePolyBean();
				p.setpId("10000001");
				p.setpName("陌生人打招呼");
				p.setpUrl("http://download.app.example/online/openfile/showFile?type=0&fileName=bb_tranger.png");
				messageBean.setPoly(p);
				try {
					Dao<MessagePolyBean, Integer> dao = getHelper().getMessagePolyBeanDao();
					// The poly row is stored the same way, and it is attached to the MessageBean
					// before the screen starts.
					Dao.CreateOrUpdateStatus status = dao.createOrUpdate(p);
					BaseLog.log(TAG, "line:" + status.getNumLinesChanged());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				BFStartActionUtil.startActivity(this, MessageBaseActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, MessageBean.TAG, messageBean);

			}

		} else if (attentionLayout != null && attentionLayout.equals(v)) {
			String tag = (String) attentionLayout.getTag();
			// Note the mapping: friend add sends type 0 and remove sends 1, while blacklist add
			// sends 1 and remove sends 0.
			if (tag.equals(ATTENTION_ADD)) {
				requestAttention(0);
			} else if (tag.equals(ATTENTION_DEL)) {
				requestAttention(1);
			}
		} else if (blackLayout != null && blackLayout.equals(v)) {
			String tag = (String) blackLayout.getTag();
			if (tag.equals(BLACK_ADD)) {
				requestPullBlack(1);
			} else if (tag.equals(BLACK_DEL)) {
				requestPullBlack(0);
			}
		}
	}

	/**
	 * 拉黑或从黑名单中移除
	 *
	 * @param type
	 *            0.解除黑名单 1.拉黑
	 */
	public void requestPullBlack(int type) {
		// Stored before sending so the reply handler knows which toast to show.
		this.pullBlackType = type;
		addAction(pullBlackAction);
		showLoading(null, R.string.doing);
		HessianDataBean data = new HessianDataBean();
		data.setUserBBNumber(user.getUserNum());
		data.setType(type);
		// Each request gets a new session id from HessianBean.createSessionId().
		HessianBean bean = new HessianBean(pullBlackAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
	}

	/**
	 * 加朋友或取消朋友
	 *
	 * @param type
	 *            0.加为朋友 1.取消朋友
	 */
	private void requestAttention(int type) {
		// Same flow as requestPullBlack: remember the type, register the action, show loading,
		// then queue the request.
		this.attentionType = type;// 加关注或取消关注
		addAction(attentionUserAction);
		showLoading(null, R.string.doing);
		HessianDataBean data = new HessianDataBean();
		data.setUserBBNumber(user.getUserNum());
		data.setType(type);
		HessianBean bean = new HessianBean(attentionUserAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
	}

	/**
	 * 请求用户信息
	 */
	private void requestUserInfo() {
		// Called from onCreate and again after every successful friend or blacklist change,
		// profile edit, or group exit or disband, so the page is rebuilt from fresh data.
		addAction(queryUserInfoAction);
		showLoading(null, R.string.loadTaInfo, true);
		HessianDataBean data = new HessianDataBean();
		data.setUserBBNumber(user.getUserNum());
		HessianBean bean = new HessianBean(queryUserInfoAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
	}

	@Override
	public void overloadHandleMessage(int what, int first, int second, Object obj) {

	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
		if (queryUserInfoAction.equals(action)) {
			closeLoading();
			// "1" with a non-null user rebuilds the page; "-1" shows the server's desc and "-9" a
			// timeout toast, both then fall back to the cache; "sos" falls back and shows netFail
			// only if a cached copy exists.
			if (code.equals("1")) {
				User temp = (User) result.getResult();
				if (temp != null) {
					user = temp;
					// relationVal is updated before initMainLayoutView because every init step
					// reads it.
					relationVal = user.getRelations();// 更新与对方的关系
					setUserName();// 设置用户名
					initMainLayoutView();// 初始化用户信息
					// 更新数据库信息
					if (isUpdateUser) {
						// MService keeps the new user; it also stores it, keeping the stored reminder setting.
						temp.setUserToken(getMService().getUb().getUserToken());
						getMService().setUser(temp);
						isUpdateUser = false;
						sendBroadcast(UPDATE_USERBEN);
					}
					// Posts this activity as a Runnable, so run() writes the fresh user to ACache
					// after this reply is handled.
					getBaseHandler().post(this);
				} else {
					// A success code without a user shows desc and closes the page.
					showCustomShortToast(desc, 0, true);
					this.back();
				}
			} else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
				loadLoalData(false);
			} else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
				loadLoalData(false);
			} else if (code.equals("sos")) {
				loadLoalData(true);
			}
		} else if (attentionUserAction.equals(action)) {
			closeLoading();
			if (code.equals("1")) {
				BaseLog.log(TAG, "----------------------------------------");
				if (this.attentionType == 0) {
					showCustomShortToast("成为朋友", 0, true, UIVisible);
				} else {
					showCustomShortToast("少了个朋友", 0, true, UIVisible);
				}
				// Refetch so relationVal, and with it the bottom buttons, reflect the new friend
				// state.
				requestUserInfo();
				
				super.sendBroadcast(HomepageActivity.ATTENTIONUSER);
			} else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			} else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		} else if (pullBlackAction.equals(action)) {
			closeLoading();
			if (code.equals("1")) {
				if (this.pullBlackType == 0) {
					showCustomShortToast("从黑名单中移除", 0, true);
				} else {
					showCustomShortToast("添加到黑名单中", 0, true);
					// Only adding to the blacklist sends PULLBLACK_ADD with the user; PULLBLACK
					// below is sent for both directions.
					sendBroadcast(HomepageActivity.PULLBLACK_ADD, User.TAG, this.user);// 被拉黑名单
				}
				requestUserInfo();
				super.sendBroadcast(PULLBLACK);
			} else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			} else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		} else if (InfoActivity.TAG.equals(action)) {
			requestUserInfo();
			// The flag is set here and read when the refetched reply is handled, where it is then
			// cleared.
			isUpdateUser = true;
		} else if (GroupSettingsActivity.GROUP_EXIT.equals(action)) {
			requestUserInfo();
		} else if (GroupSettingsActivity.GROUP_DISBAND.equals(action)) {
			requestUserInfo();
		}

	}

	/**
	 * Reads the entry run() stored under "U" plus the user number; returns true only when one
	 * exists and the page was rebuilt from it. With no entry the page keeps its hidden layout.
	 * isNetwork adds the netFail toast.
	 */
	private boolean loadLoalData(boolean isNetwork) {
		boolean isOk = false;
		byte[] bytes = cache.getAsBinary("U" + user.getUserNum());
		if (bytes != null) {
			this.user = (User) BFObjectAndByteUtil.toObject(bytes);
			relationVal = user.getRelations();
			setUserName();
			initMainLayoutView();
			if (isNetwork) {
				showCustomShortToast(null, R.string.netFail, true);
			}
			isOk = true;
		}
		return isOk;
	}

	@Override
	public void run() {
		// Serializes the whole user, so the cached copy holds everything the init chain needs.
		cache.put("U" + user.getUserNum(), BFObjectAndByteUtil.toByteArray(user));
	}

	@Override
	public void interpolatedTime(float interpolatedTime) {

	}

	@Override
	public void onTurn() {

	}

	@Override
	public void back() {
		finish();
	}

	@Override
	protected void onStart() {
		BaseLog.log(TAG, "onStart()");
		super.onStart();
		// onStart and onResume set UIVisible and onPause clears it, so it is false while the page
		// is paused or stopped.
		UIVisible = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseLog.log(TAG, "onPause()");
		UIVisible = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseLog.log(TAG, "onResume()");
		UIVisible = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		removeActivity(this);
	}
}
