/*
 * Runs the chat screen for one conversation: one-to-one (type "1"), group ("2", "2.1" and "2.2"
 * all become "2") or type "3", which is filtered by poly id and peer user number. onCreate reads
 * the MessageBean from the intent, loads the local user, builds MessageBaseView and calls refresh,
 * which pages rows out of the ORMLite message table and marks unread ones read. Text, location,
 * image and voice messages all go through sendMsg, which queues a HessianBean request and inserts
 * a local row tagged with a mark; overloadOnReceive later finds that row by mark when the send
 * result arrives. Recording runs from onTouch through voiceHandler to a VoiceGatherThread, whose
 * volume ticks come back via overloadHandleMessage. Playback keeps one MediaPlayer and one
 * AnimationDrawable per list position in mediaPlayers and animas.
 */
package com.dortenix.bbqunhu.activity.message;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.group.GroupHomepageActivity;
import com.dortenix.bbqunhu.activity.group.GroupSettingsActivity;
import com.dortenix.bbqunhu.activity.group.PhotosActivity;
import com.dortenix.bbqunhu.activity.ta.HomepageActivity;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.bean.MessageUserBean;
import com.dortenix.bbqunhu.bean.PhotosBean;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFBitmapUtil;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFInputStreamUtil;
import com.dortenix.bbqunhu.util.BFMD5Util;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.voice.AudioRecorder;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity passes itself to MessageBaseView, so it receives the click, touch, face-list,
 * long-press and focus events, and it is also the listener for every MediaPlayer it creates.
 */
public class MessageBaseActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener, View.OnLongClickListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener,
		View.OnFocusChangeListener {

	/** TAG. */ public static final String TAG = MessageBaseActivity.class.getName();
	/** 对话界面视图. */ 
	private MessageBaseView messageView;
	
	/** 数据库dao变量. */ 
	private Dao<MessageBean, Integer> dao;
	/** 消息对象. */ 
	private MessageBean messageBean;
	/** 消息对象集合. */ 
	private List<MessageBean> messages;
	/** 是否初始化列表. */ 
	private boolean isInitListView = false;
	/** 页码. */ 
	private int page = 1;
	/** 偏移量.. */ 
	private long offset;
	/** 数量. */ 
	private long limit;
	/** 分页数量. */ 
	private int num = 20;
	/**
	 * One of "1", "2" or "3", chosen in onCreate from the bean type. It picks the query filters in
	 * refresh, the receiver in sendMsg and the homepage target in onClick. A successful attention
	 * request that turns relations into "2" switches it to "1".
	 */
	private String toType;
	/**
	 * Sender used by sendMsg only when ub is null; it is set only while the service is running.
	 */
	private User u;
	/**
	 * Local user row (id 1). Its user number filters every message query and its user sign marks
	 * outgoing messages.
	 */
	private UserBean ub;
	/**
	 * Label shown in the success toast of an attention request; it is set from the attention
	 * button's tag just before the request.
	 */
	private String relation;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult handles only TAKE_BIG_PICTURE and
	 * CHOOSE_BIG_PICTURE.
	 */
	private static final int TAKE_BIG_PICTURE = 1;
	private static final int CROP_BIG_PICTURE = 3;
	private static final int CHOOSE_BIG_PICTURE = 5;
	private Uri imageUri;
	private String filePath;
	/** 语音线程集合. */ 
	private Map<Integer, VoiceGatherThread> voiceThreads = new HashMap<Integer, VoiceGatherThread>();
	/**
	 * Key of the thread that is recording now. It is taken from BFTimeUtil.getMinuteSecond() on
	 * press and used on release to find and stop that same thread.
	 */
	private volatile int voiceThreadsKey;
	/** 声音对话框. */ 
	private Dialog dialog;
	/**
	 * Views of the recording dialog; showVoiceDialog reassigns them each time it builds a new
	 * dialog.
	 */
	private ImageView img;
	private TextView slideTitle;
	private TextView second;
	/**
	 * Message codes for voiceHandler: press, release that is discarded, release that may be sent.
	 */
	private static final int TOUCH_DOWN = 91;
	private static final int TOUCH_UP_NO = 92;
	private static final int TOUCH_UP_YES = 93;
	/** 声音值. */ 
	private double voiceValue;
	/**
	 * Created with the no-argument constructor in a field initializer, so it handles messages on
	 * the thread that built the activity. onTouch only posts to it, which keeps starting and
	 * stopping recordings in the order the touches arrived.
	 */
	private Handler voiceHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			BaseLog.log(TAG, "handleMessage(),what:" + what);
			if(TOUCH_DOWN == what) {
	        	// Counters restart for each recording, so the duration and volume image belong
	        	// only to this press.
	        	voiceValue = 0;
	        	secondVal = 0;
	        	// Each recording gets a new file in the app's folder on the SD path, named by the
	        	// MD5 of the current timestamp.
	        	File f = BFFileUtil.createDirAndFile(BFFileUtil.getSDPath() + File.separator + 
	        			getApplicationContext().getPackageName() + File.separator, 
	        			BFMD5Util.Md5(BFTimeUtil.getTimestamp()));
	    		// The thread reports volume through the base handler
	    		// (VoiceGatherThread.WHAT_VOLUME) and shares the single audioRecorder.
	    		VoiceGatherThread voiceThread = new VoiceGatherThread(f, getBaseHandler(), audioRecorder);
	    		voiceThread.start();
	    		
	    		voiceThreadsKey = BFTimeUtil.getMinuteSecond();
	    		voiceThreads.put(voiceThreadsKey, voiceThread);
			} else if(TOUCH_UP_NO == what || TOUCH_UP_YES == what) {
				// Depends on a TOUCH_DOWN having stored a thread under voiceThreadsKey first.
				VoiceGatherThread voiceThread = voiceThreads.get(voiceThreadsKey);
				amrFile = voiceThread.getFile();
				voiceThread.stopMe();
				voiceThreads.remove(voiceThreadsKey);
				BaseLog.log(TAG, "file:" + amrFile.toString());
				// A too-short press, or a release after sliding up (isUp), deletes the file; only
				// a normal release sends it.
				if(TOUCH_UP_NO == what) {
					amrFile.delete();
				} else {
					BaseLog.log(TAG, "isUp:" + isUp);
					if(isUp) {
						amrFile.delete();
					} else {
						BaseLog.log(TAG, "amrFile.length():" + amrFile.length());
						// The duration is sent as text: secondVal counts volume ticks and two
						// ticks make one shown second, so 7 ticks send "3".
						sendMsg(String.valueOf(secondVal / 2), false, null, amrFile);
					}
				}
			}
		};
	};
	/**
	 * Press and release times; onTouch rejects holds under 1000 ms.
	 */
	private long voiceDownTime = 0;
	private long voiceUpTime = 0;
	/**
	 * Time of the last "too short" toast, used to show at most one such toast per second.
	 */
	private long lastShowToastTime = 0;
	private int secondVal = 0;
	private boolean isUp = false;
	/**
	 * Y of the initial press; onFling compares each move against it.
	 */
	private float y;
	/**
	 * Obtained lazily when the user switches to voice input; back() stops it and sets it to null.
	 */
	private AudioRecorder audioRecorder = null;
	private File amrFile;
	
	private Typeface tf;
	
	/** 关注和取消关注用户的请求标市. */ 
	public static final String ATTENTIONUSER = "attentionUserInterior";
	/** 关注和取消关注用户的请求标市. */ 
	private String attentionUserAction = "attentionUser";
	/** 消息. */ 
	private String sendMessageAction = "sendMessage";
	
	/** 动画对象集合. */ 
	private Map<Integer, AnimationDrawable> animas = new HashMap<Integer, AnimationDrawable>();
	/**
	 * Keyed by list position. A missing key means idle, a plain Object means a download or start
	 * is pending, a MediaPlayer means playing, and null means clearMediaPlayers released it. The
	 * position also serves as the player's audio session id, so the callbacks can map back.
	 */
	private Map<Integer, Object> mediaPlayers = new HashMap<Integer, Object>();
	
	/**
	 * Creates the DAO on first use; if getMessageDao throws, the exception is printed and the
	 * current value, possibly null, is returned.
	 */
	private Dao<MessageBean, Integer> getDao() {
		try {
			if(dao == null) {
				dao = getHelper().getMessageDao();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return dao;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		messageBean = (MessageBean)getIntent().getSerializableExtra(MessageBean.TAG);
		// ub must be loaded before the next line reads its images.
		getUserBeanOrUser();
		String path = ub.getImages();
		
		String[] faces = null;
		// Without the service, the typeface comes from the application and face names are listed
		// from the "dfaces" assets folder; a listing failure leaves faces null.
		if(getMService() == null) {
			tf = getMApplication().getTf();
			// the faces that the service lists when it starts
			try {
				faces = getAssets().list("dfaces");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			tf = getMService().getTf();
			faces = getMService().getFaces();
		}
		messageView = new MessageBaseView(this, getBaseHandler(), path, faces, tf);
		messageView.initTopView();
		String type = messageBean.getType();
		getDao();

		// Types "1" and "3" show the attention bar only for relations "1" or "3", passing that
		// value through; any other value, or null, hides it.
		if(type.equals("1")) {
			messageView.setTopTitleValue(messageBean.getUser().getName(), 0);
			String relations = messageBean.getUser().getRelations();
			BaseLog.log(TAG, "relations:" + relations);
			if(relations != null) {
				if (relations.equals("1") || relations.equals("3")) {
					messageView.initAttentionLayout(relations);
				} else {
					messageView.hiddenAttentionLayout();
				}
			} else {
				messageView.hiddenAttentionLayout();
			}
			
			toType = "1";
			// refresh must run after toType is set, because toType picks the query filters.
			refresh();
			
			messageView.initBottomSynthesizeLayout();
			messageView.initExtendPanel();
			messageView.initfacePanel();
			messageView.showHomePageLayout();
			messageView.setHomePage("TA主页", 0);
		} else if(type.equals("2") || type.equals("2.1") || type.equals("2.2")) {
			messageView.setTopTitleValue(messageBean.getGroup().getName(), 0);
			toType = "2";
			refresh();
			
			messageView.initBottomSynthesizeLayout();
			messageView.initExtendPanel();
			messageView.initfacePanel();
			messageView.showHomePageLayout();
			messageView.setHomePage("群主页", 0);
		}  else if(type.equals("3")) {
			messageView.setTopTitleValue(messageBean.getUser().getName(), 0);
			String relations = messageBean.getUser().getRelations();
			BaseLog.log(TAG, "relations:" + relations);
			if(relations != null) {
				if (relations.equals("1") || relations.equals("3")) {
					messageView.initAttentionLayout(relations);
				} else {
					messageView.hiddenAttentionLayout();
				}
			} else {
				messageView.hiddenAttentionLayout();
			}
			
			toType = "3";
			refresh();
			
			// Type "3" gets the single bottom bar and no extend panel, unlike types "1" and "2".
			messageView.initBottomSingleLayout();
			messageView.initfacePanel();
			messageView.showHomePageLayout();
			messageView.setHomePage("TA主页", 0);
		} 
		
		// Reloads ub and u once the view is built.
		getUserBeanOrUser();
		// Subscribes to message broadcasts, which overloadOnReceive handles under Message.TAG.
		addAction(com.calnotia.modules.hessian.entity.Message.TAG);
	}
	
	/**
	 * 从数据库分页加载当前对话的消息，并把未读消息标为已读.
	 */
	@SuppressWarnings("deprecation")
	private void refresh() {
		try {
			// Builds one query twice, first to count the matching rows and then to load one page
			// of them.
			QueryBuilder<MessageBean, Integer> qb = getDao().queryBuilder();
			long count = 0;
			if(toType.equals("1") || toType.equals("2")) {
				// Types "1" and "2" filter only by owner (un) and conversation (groupById); type
				// "3" below also requires the poly id and the peer user number.
				qb.where().eq("un", ub.getUserNum()).and().eq("groupById", messageBean.getGroupById());
				qb.setCountOf(true);
				count = getDao().countOf(qb.prepare());
				BaseLog.log(TAG, "count:" + count);
				// clear() drops the count flag and the where clause together, so the same filters
				// are added again for the row query.
				qb.clear();
				qb.where().eq("un", ub.getUserNum()).and().eq("groupById", messageBean.getGroupById());
			} else if(toType.equals("3")) {
				qb.where().eq("un", ub.getUserNum()).and().eq("groupById", messageBean.getGroupById())
					.and().eq("pId", messageBean.getPoly().getpId()).and()
					.eq("userNumber", messageBean.getUser().getUserNumber());
				qb.setCountOf(true);
				count = getDao().countOf(qb.prepare());
				BaseLog.log(TAG, "count:" + count);
				qb.clear();
				qb.where().eq("un", ub.getUserNum()).and().eq("groupById", messageBean.getGroupById())
					.and().eq("pId", messageBean.getPoly().getpId()).and()
					.eq("userNumber", messageBean.getUser().getUserNumber());
			}
			// Ascending timestamp, so each page is a window of oldest-to-newest rows ending at
			// page*num from the newest.
			qb.orderBy("timeStamp", true);
			// With count 45 and num 20: page 1 gives offset 25, limit 20; page 2 gives offset 5,
			// limit 20; page 3 gives 45-60=-15, which is not above 1, so offset 0, limit 20-15=5.
			// With count 21, page 1 gives 21-20=1, which is not above 1, so all 21 rows load at
			// once.
			if(count - page * num > 1) {
				offset = count - page * num;
				limit = num;
			} else {
				offset = 0;
				limit = num + (count - page * num);
			}
			qb.offset(offset);
			qb.limit(limit);
			String sql = qb.prepare().getStatement();
			BaseLog.log(TAG, "sql:" + sql);
			 List<MessageBean> temp = qb.query();
			qb.clear();
			if(temp != null && temp.size() > 0) {
				boolean isUpdate = false;
				// Each unread row ("0") is set to "1" and written back; a single "del" broadcast
				// follows if any row changed, and overloadOnReceive ignores "del", so this
				// activity does not reload itself.
				for (int i = 0; i < temp.size(); i++) {
					MessageBean mt = temp.get(i);
					if(mt.getState().equals("0")) {
						if(!isUpdate) {
							isUpdate = true;
						}
						mt.setState("1");
						getDao().update(mt);
					}
				}
				if(isUpdate) {
					sendBroadcast(com.calnotia.modules.hessian.entity.Message.TAG, "type", "del");
				}
				// Page 1 replaces the list and scrolls to the end; the first load also creates the
				// list view and adopts temp as the backing list that messages then refers to.
				if (page == 1) {
					if (isInitListView) {
						messages.clear();
						messages.addAll(temp);
						messageView.notifyDataSetChanged();
						messageView.setListViewSelection(temp.size());
					} else {
						messageView.initListView();
						isInitListView = true;
						messages = temp;
						messageView.setListViewData(messages);
						messageView.notifyDataSetChanged();
						messageView.setListViewSelection(messages.size());
					}
				} else {
					// Older pages are put in front, and selecting temp.size() keeps the previously
					// top message in place on screen.
					messages.addAll(0, temp);
					messageView.notifyDataSetChanged();
					messageView.setListViewSelection(temp.size());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @title getUserBeanOrUser
	 * @return void
	 */
	private void getUserBeanOrUser() {
		try {
			// The local user row is always read with id 1. u is the fallback sender when ub is
			// null, known only while the service is up.
			ub = getHelper().getUserDao().queryForId(1);
			if(getMService() != null) {
				u = getCurrentUser();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * <p>
	 * Method: onItemClick <br>
	 * </p>
	 * <p>
	 * Description：表情列表的item点击监听<br>
	 * </p>
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position in the face grid is passed through as the face index.
		messageView.addFace(position);
	}
	
	public boolean onLongClick(View v) {
		BaseLog.log(TAG, "onLongClick()");
		// Returning false leaves the long press unconsumed.
		return false;
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		BaseLog.log(TAG, "onTouch(),action:" + action);
		switch (action) {
		// Pressing starts recording. The dialog is shown before TOUCH_DOWN is posted so that img
		// and second exist when the first volume tick arrives.
		case MotionEvent.ACTION_DOWN:
			voiceDownTime = System.currentTimeMillis();
			y = event.getY();
			messageView.setVoiceLayoutBg(R.drawable.ssc_c6c_40);
			showVoiceDialog().show();
			voiceHandler.sendEmptyMessage(TOUCH_DOWN);
			break;
		case MotionEvent.ACTION_UP:
			voiceUpTime = System.currentTimeMillis();
			messageView.setVoiceLayoutBg(R.drawable.ssc_c3e7_40);
			hiddenVoiceDialog();
			
			long waitTime = voiceUpTime - voiceDownTime;
			// A hold under 1000 ms, or one with no volume tick yet, is discarded; for example, an
			// 800 ms hold posts TOUCH_UP_NO and its file is deleted.
			if (waitTime < 1000 || secondVal < 1) {
				long nowTime = System.currentTimeMillis();
				if (nowTime - lastShowToastTime > 1000) {
					showCustomShortToast("说话时间太短", Toast.LENGTH_SHORT, true);
					lastShowToastTime = System.currentTimeMillis();
				}
				voiceHandler.sendEmptyMessage(TOUCH_UP_NO);
			} else {
				voiceHandler.sendEmptyMessage(TOUCH_UP_YES);
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
			// Each move re-checks the slide distance, so sliding back down undoes a cancel before
			// release.
			onFling(y, event);
			break;
		}
		// Consuming every event is what keeps the MOVE and UP events coming to this view after the
		// press.
		return true;
	}
	
	/**
	 * 上滑超过120像素时标记为取消录音.
	 */
	public void onFling(float startY, MotionEvent event) {
		// Only the downward branch leaves the image alone; the level image returns on the next
		// volume tick, because setDialogImage skips updates while isUp is true.
		float endY = event.getY();
		if (startY - endY > 120) {
			isUp = true;
			img.setImageResource(R.drawable.record_del);
			slideTitle.setText("松开取消");
		} else {
			isUp = false;
			slideTitle.setText("上滑取消");
		}
	}
	
	/**
	 * @title showVoiceDialog
	 * @return Dialog
	 */
	private Dialog showVoiceDialog() {
		// A new view and dialog are built on every press, replacing img, slideTitle and second;
		// the caller shows the dialog.
		View view = LayoutInflater.from(this).inflate(R.layout.voiceing_dialog, null, false);
		img = (ImageView) view.findViewById(R.id.voiceingImg);
		slideTitle = (TextView) view.findViewById(R.id.slideTitle);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.secondLayout);
		second = (TextView) view.findViewById(R.id.second);
		second.setText("0");
		dialog = new Dialog(this, R.style.voiceing_dialog);
		dialog.setContentView(view);
		return dialog;
	}
	
	/**
	 * @title hiddenVoiceDialog
	 * @return void
	 */
	private void hiddenVoiceDialog() {
		// Setting dialog to null makes a second call do nothing.
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}
	
	public void run() {
	}
	
	/**
	 * Maps the last volume to one of fourteen images; for example 1500 lies between 800 and 1600
	 * and shows record_animate_04. Nothing changes while isUp, so the cancel icon stays.
	 */
	void setDialogImage() {
		if(!isUp) {
			if (voiceValue < 200.0) {
				img.setImageResource(R.drawable.record_animate_01);
			} else if (voiceValue > 200.0 && voiceValue < 400) {
				img.setImageResource(R.drawable.record_animate_02);
			} else if (voiceValue > 400.0 && voiceValue < 800) {
				img.setImageResource(R.drawable.record_animate_03);
			} else if (voiceValue > 800.0 && voiceValue < 1600) {
				img.setImageResource(R.drawable.record_animate_04);
			} else if (voiceValue > 1600.0 && voiceValue < 3200) {
				img.setImageResource(R.drawable.record_animate_05);
			} else if (voiceValue > 3200.0 && voiceValue < 5000) {
				img.setImageResource(R.drawable.record_animate_06);
			} else if (voiceValue > 5000.0 && voiceValue < 7000) {
				img.setImageResource(R.drawable.record_animate_07);
			} else if (voiceValue > 7000.0 && voiceValue < 10000.0) {
				img.setImageResource(R.drawable.record_animate_08);
			} else if (voiceValue > 10000.0 && voiceValue < 14000.0) {
				img.setImageResource(R.drawable.record_animate_09);
			} else if (voiceValue > 14000.0 && voiceValue < 17000.0) {
				img.setImageResource(R.drawable.record_animate_10);
			} else if (voiceValue > 17000.0 && voiceValue < 20000.0) {
				img.setImageResource(R.drawable.record_animate_11);
			} else if (voiceValue > 20000.0 && voiceValue < 24000.0) {
				img.setImageResource(R.drawable.record_animate_12);
			} else if (voiceValue > 24000.0 && voiceValue < 28000.0) {
				img.setImageResource(R.drawable.record_animate_13);
			} else if (voiceValue > 28000.0) {
				img.setImageResource(R.drawable.record_animate_14);
			}
		}
	}
	
	/**
	 * <p>
	 * Method: onClick <br>
	 * </p>
	 * <p>
	 * Description：按钮的点击事件<br>
	 * </p>
	 * @param v
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		BaseLog.log(TAG, "onClick()");
		// Each branch matches v against a view owned by messageView, so only views the view object
		// hands out are recognised here.
		if (v != null && v.equals(messageView.getBack())) {
			back();
		} else if (v != null && v.equals(messageView.getHomePageLayout())) {
			// Before opening a homepage the activity subscribes to the action that can end this
			// chat: "addPullBlackInterior" for a user, GROUP_EXIT and GROUP_DISBAND for a group.
			// overloadOnReceive then calls back() when the broadcast names this conversation.
			if(toType.equals("1") || toType.equals("3")) {
				this.addAction("addPullBlackInterior");
				final User user = new User();
				user.setUserNum(messageBean.getUser().getUserNumber());
				BFStartActionUtil.startActivity(this, HomepageActivity.class, false, 
						R.anim.push_right_in, R.anim.push_right_out, User.TAG, user);
			} else if(toType.equals("2")) {
				this.addAction(GroupSettingsActivity.GROUP_EXIT);
				this.addAction(GroupSettingsActivity.GROUP_DISBAND);
				final GroupIndexBean groupIndexBean = new GroupIndexBean();
				groupIndexBean.setPosition(-1);
				Group group = new Group();
				group.setName(messageBean.getGroup().getName());
				group.setGroupNumber(messageBean.getGroup().getGroupNumber());
				groupIndexBean.setGroup(group);
				BFStartActionUtil.startActivity(this, GroupHomepageActivity.class, false, 
						R.anim.push_right_in, R.anim.push_right_out, GroupIndexBean.TAG, groupIndexBean);
			}
		} else if (v != null && v.equals(messageView.getVoiceAndSend())) {
			// The button's tag gives its current mode: "send" sends typed text, "voice" switches
			// to press-to-talk, "keyboard" returns to typing.
			String tag = messageView.getVoiceAndSend().getTag().toString();
			if(tag.equals("send")) {
				String content = messageView.getMsgValue();
				if(content == null || content.equals("")) {
					showCustomShortToast("写点什么", Toast.LENGTH_SHORT, true);
				} else {
					sendMsg(content, false, null, null);
					messageView.setMsgValue("");
				}
			} else if(tag.equals("voice")) {
				BaseLog.log(TAG, "准备说话");
				// The recorder instance is fetched once and kept until back().
				if(audioRecorder == null) {
					audioRecorder = AudioRecorder.getMediaRecorderInstance();
				}
				hiddenKeyboard(v);
				messageView.showVoiceLayout();
			} else if(tag.equals("keyboard")) {
				showKeyboard(v);
				messageView.hiddenVoiceLayout();
			}
			// Any press of this button also closes the extend and face panels.
			messageView.hiddenExtendPanel();
			messageView.hiddenFacePanel();
		} else if (v != null && v.equals(messageView.getExtend())) {
			// The tag tells which way the toggle goes: "extendShow" opens the panel with the
			// keyboard hidden, "extendHidden" closes it.
			if(v.getTag().equals("extendShow")) {
				hiddenKeyboard(v);
				messageView.showExtendPanel();
			} else if(v.getTag().equals("extendHidden")) {
				messageView.hiddenExtendPanel();
			}
		} else if (v != null && v.equals(messageView.getFace())) {
			// "face" opens the face panel with the keyboard hidden, and "keyboard" goes back to
			// typing.
			if(v.getTag().equals("face")) {
				hiddenKeyboard(v);
				messageView.showFacePanel();
			} else if(v.getTag().equals("keyboard")) {
				showKeyboard(v);
				messageView.hiddenFacePanel();
			}
		} else if(v != null && v.equals(messageView.getMsg())) {
			messageView.hiddenExtendPanel();
			messageView.hiddenFacePanel();
		} else if(v != null && v.equals(messageView.getDelFace())) {
			messageView.delFace();
		} else if(v != null && v.equals(messageView.getTakeImage())) {
			messageView.hiddenExtendPanel();
			takePicture();
		} else if(v != null && v.equals(messageView.getImages())) {
			messageView.hiddenExtendPanel();
			choosePicture();
		} else if(v != null && v.equals(messageView.getlocation())) {
			// Location content is "longitude#latitude". Before the service has an address there
			// is none to send.
			if(getMService().getAddress() == null) {
				showCustomShortToast(null, R.string.locationFail, true);
			} else {
				sendMsg(getMService().getAddress().getLongitude() + "#" + getMService().getAddress().getLatitude(), true, null, null);
			}
			messageView.hiddenExtendPanel();
		} else if(v != null && v.equals(messageView.getAttention())) {
			// Tag "1" or "3" matches the relations value used to show this bar; it only picks the
			// label for the success toast.
			String tag = v.getTag().toString();
			if(tag.equals("1")) {
				relation = "朋友";
			} else if(tag.equals("3")) {
				relation = "密友";
			}
			// Request type 0 is always used from this button.
			requestAttention(0);
		}
	}

	/**
	 * Registers for the result action and shows a loading state, which overloadOnReceive closes
	 * when the reply arrives. The request carries only the peer user number and the type.
	 */
	private void requestAttention(int type) {
		addAction(attentionUserAction);
        showLoading(null, R.string.doing);	
	
    	HessianDataBean data = new HessianDataBean();
        data.setUserBBNumber(messageBean.getUser().getUserNumber());
        data.setType(type);
        
        HessianBean bean = new HessianBean(attentionUserAction, true, 
        		HessianBean.createSessionId(), data);
        addRequest(bean);
	}
	
	/**
	 * <p>
	 * Method: onFocusChange <br>
	 * </p>
	 * <p>
	 * Description：焦点转换的监听事件<br>
	 * </p>
	 * @param v
	 * @param hasFocus
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		BaseLog.log(TAG, "onFocusChange(),hasFocus:" + hasFocus);
		// Focusing the text field closes both panels so they do not sit under the keyboard.
		if(v != null && v.equals(messageView.getMsg()) && hasFocus) {
			messageView.hiddenExtendPanel();
			messageView.hiddenFacePanel();
		}
	}
	/**
	 * @title sendMsg
	 * @param msg
	 * @param location
	 * @param filePath
	 * @param voiceFilePath 
	 * @return void
	 */
	private void sendMsg(String msg, boolean location, String filePath, File voiceFilePath) {
		// Builds one outgoing message. Format "1" is text, "2" location, "3" image and "4" voice.
		// The request is queued, and a local row is written and shown at once, before the server
		// answers.
		addAction(sendMessageAction);
		HessianDataBean data = new HessianDataBean();
    	com.calnotia.modules.hessian.entity.Message message = new com.calnotia.modules.hessian.
    			entity.Message();
    	// Images pass null here; voice passes its duration in seconds, and location passes
    	// "longitude#latitude".
    	if(msg != null) {
    		message.setContent(msg);
    	}
    	String type = "";
    	// Users are addressed by user sign (types "1" and "3") and groups by group number.
    	if(toType.equals("1")) {
    		message.setReceiver(messageBean.getUser().getUserSign());
    		type = "1";
    	} else if(toType.equals("2")) {
    		message.setReceiver(messageBean.getGroup().getGroupNumber());
    		type = "2";
    	}  else if(toType.equals("3")) {
    		message.setReceiver(messageBean.getUser().getUserSign());
    		type = "3";
    	}
    	
    	if(ub != null) {
    		message.setSenderSign(ub.getUserSign());
    	} else {
    		message.setSenderSign(u.getUserSign());
    	}
    	message.setType(toType);
    	String format = "";
    	// A voice message also has msg set, so the file check keeps it out of the text branch; it
    	// falls through to the final branch and gets format "4".
    	if(msg != null && voiceFilePath == null) {
			if(location) {
				format = "2";
			} else {
				format = "1";
			}
		} else if(location) {
			format = "2";
		} else if(filePath != null) {
			format = "3";
			try {
	    		int[] imageSize = BFBitmapUtil.getImageWidth2Height(this, imageUri);
	    		if(imageSize == null) {
	    			showCustomShortToast("获取图片失败", Toast.LENGTH_SHORT, true);
	    			return;
	    		}
	    		int width = imageSize[0];
	    		int height = imageSize[1];
	    		int displayWidth = BFDeviceUtil.getDisplayW2H(this)[0];
	    		// The content becomes "width#height", for example "720#1280".
	    		message.setContent(width + "#" + height);
	    		byte[] imgData = null;
				// An image narrower than the display is sent as its raw bytes; a wider one goes
				// through BFBitmapUtil.getImageData. A failure in either path returns before any
				// request is queued.
				if (width < displayWidth) {
					imgData = BFInputStreamUtil.Uri2Bytes(this, imageUri);
				} else {
					imgData = BFBitmapUtil.getImageData(this, imageUri);
				}
				if (imgData == null) {
					showCustomShortToast("获取图片失败", Toast.LENGTH_SHORT, true);
					return;
				}
				message.setData(imgData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(voiceFilePath != null) {
			format = "4";
			try {
				BaseLog.log(TAG, "voiceFilePath:" + voiceFilePath.toString());
				// The whole recorded file is read into memory and attached as the message data.
				message.setData(BFInputStreamUtil.inputStream2byte(new FileInputStream(voiceFilePath)));
				int dataLen = message.getData().length;
				BaseLog.log(TAG, "dataLen:" + dataLen);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    	// For format "1", msg is known to be non-null. Text over 500 characters is refused with a
    	// toast, and nothing is sent or stored.
    	if(format.equals("1") && msg.length() > 500) {
    		showCustomShortToast("消息内容过长", Toast.LENGTH_SHORT, true);
    	} else {
    		message.setFormat(format);
			// The same timestamp goes out with the request and is kept as the local row's mark;
			// the send reply's "MARK" extra is matched against it to update this row.
			String timeStamp = BFTimeUtil.getTimestamp();
    		message.setTimeStamp(timeStamp);
        	data.setMessage(message);
        	
        	HessianBean bean = new HessianBean(sendMessageAction, true, HessianBean.createSessionId(), data);
        	addRequest(bean);
        	
        	MessageBean mb = new MessageBean();
        	mb.setContent(message.getContent());
        	mb.setFormat(format);
        	mb.setIsSelf(1);
        	// The adapter count taken before the add equals the index of the new item, so the list
        	// scrolls to it.
        	int index = messageView.getAdapterCount();
        	
        	// The list may not exist yet if refresh found no rows.
        	if (messages == null) {
				messages = new ArrayList<MessageBean>();
			}
			messages.add(mb);
			if (isInitListView) {
				messageView.notifyDataSetChanged();
				messageView.setListViewSelection(index);
			} else {
				messageView.initListView();
				messageView.setListViewData(messages);
				messageView.setListViewSelection(messages.size());
				isInitListView = true;
			}
			mb.setMessageId("");
			if(ub != null) {
				mb.setUn(ub.getUserNum());
			} else {
				mb.setUn(u.getUserNum());
			}
			mb.setGroupById(messageBean.getGroupById());
			mb.setReceiver("");
			mb.setType(type);
			mb.setTitle("");
			// Own messages are stored as already read. sendState 3 stays until a successful reply
			// sets it to 1, together with the server message id and time.
			mb.setState("1");
			mb.setTimeStamp(BFTimeUtil.getDateTime());
			mb.setSendState(3);
			mb.setDist("");
			mb.setGroup(messageBean.getGroup());
			mb.setUser(messageBean.getUser());
			mb.setPoly(messageBean.getPoly());
			mb.setMark(timeStamp);
			if (format.equals("3")) {
				mb.setFile(this.filePath.replace("file://", ""));
			} else if (format.equals("4")) {
				mb.setFile(voiceFilePath.toString());
			}
			try {
				int rs = getDao().create(mb);
				BaseLog.log(TAG, "rs:" + rs);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// This activity also receives this "add" broadcast. Since the new row is already read,
			// the unread query finds nothing and page 1 reloads from the database.
			sendBroadcast(com.calnotia.modules.hessian.entity.Message.TAG, "type", "add");
    	}
		
	}
	
	/**
	 * <p>
	 * Method: onHeaderRefresh <br>
	 * </p>
	 * <p>
	 * Description：下拉刷新，加载更早的消息<br>
	 * </p>
	 */
	public void onHeaderRefresh() {
		// Loads the previous page only while offset is above 0. In the 45-row example, page 3
		// reaches offset 0, so later pulls do nothing.
		messageView.getPullToRefreshView().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (offset > 0) {
					page++;
					refresh();
				}
			}
		}, 0);
	}
	
	/**
	 * <p>
	 * Method: onFooterRefresh <br>
	 * </p>
	 * <p>
	 * Description：上拉加载更新的消息<br>
	 * </p>
	 */
	public void onFooterRefresh() {
		// Resets to the newest window; page 1 replaces the whole in-memory list.
		messageView.getPullToRefreshView().postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				refresh();
			}
		}, 0);
	}
	
	public void overloadHandleMessage(int what, int arg1, 
			int arg2, Object obj) {
		BaseLog.log(TAG, "what:" + what);
		// Volume tick from VoiceGatherThread: it stores the level for setDialogImage and updates
		// the seconds label on every second tick, so 5 ticks still show "2".
		if (what == VoiceGatherThread.WHAT_VOLUME) {
			voiceValue = (Double) obj;
			secondVal ++;
			if(secondVal % 2 == 0) {
				second.setText(String.valueOf(secondVal / 2));
			}
			setDialogImage();
		} else if (what == MessageBaseAdapter.WHAT_VOICE) {
			BaseLog.log(TAG, "arg2:" + arg2);
			Object mediaPlayer = mediaPlayers.get(arg2);
			int size = mediaPlayers.size();
			BaseLog.log(TAG, "size:" + size);
			// First tap starts playback: a placeholder marks the position as pending, and players
			// and animations at other positions are stopped. size also counts keys left with null
			// values by earlier clears.
			if(mediaPlayer == null) {
				BaseLog.log(TAG, "mediaPlayer is null");
				mediaPlayers.put(arg2, new Object());
				if(size != 0) {
					clearMediaPlayers(arg2);
					clearAnimationDrawable(arg2);
				}
				MessageBean msg = (MessageBean)obj;
				String file = msg.getFile();
				BaseLog.log(TAG, "file:" + file);
				if(arg1 == 0 && file.contains("http://")) {
					// Remote audio is cached in the app folder under the MD5 of its URL; if the
					// file is missing, a DownloadThread fetches it and reports back through
					// DownloadThread.WHAT.
					File f = new File(BFFileUtil.getSDPath() + File.separator + 
			    			getApplicationContext().getPackageName() 
			    			+ File.separator + BFMD5Util.Md5(file));
					if(!f.exists()) {
						BaseLog.log(TAG, "downloading :" + file);
						DownloadThread downloadThread = new DownloadThread(msg, arg2, getBaseHandler(), 
								file, BFFileUtil.getSDPath() + File.separator + 
				    			getApplicationContext().getPackageName() + File.separator);
						new Thread(downloadThread).start();
						return;
					} else {
						BaseLog.log(TAG, "local file is found :" + f.toString());
						file = f.toString();
					}
				}
				BaseLog.log(TAG, "file:" + file);
				// A local or cached file is sent through the same DownloadThread.WHAT path with
				// arg1 1, so downloaded and local audio start playback in one place.
				Message m = new Message();
				m.what = DownloadThread.WHAT;
				m.arg1 = 1;
				m.arg2 = arg2;
				msg.setFile(file);
				m.obj = msg;
				getBaseHandler().sendMessage(m);
			} else if (mediaPlayer instanceof MediaPlayer){
				BaseLog.log(TAG, "mediaPlayer is mediaPlayer");
				animas.get(arg2).stop();
				animas.remove(arg2);
				ImageView content = (ImageView)messageView.getListView().findViewWithTag(arg2);
				if(arg1 == 0) {
					content.setImageResource(R.drawable.bt_message_voice_blue);
				} else {
					content.setImageResource(R.drawable.bt_message_voice_white);
				}
				
				MediaPlayer player = (MediaPlayer)mediaPlayer;
				player.stop();
				player.release();
				mediaPlayers.remove(arg2);
			} else {
				BaseLog.log(TAG, "mediaPlayer is object");
				mediaPlayers.remove(arg2);
			}
		} else if (DownloadThread.WHAT == what) {
			BaseLog.log(TAG, "arg1:" + arg1);
			// arg1 1 means the file is ready; playback starts only if the position is still
			// pending, and the message is then marked as listened to.
			if(arg1 == 1) {
				if (mediaPlayers.get(arg2) != null) {
					MessageBean mb = (MessageBean) obj;
					initMediaPlayer(mb.getFile(), arg2, mb.getIsSelf());
					voiceReadState(mb, arg2);
				}
			} else {
				showCustomShortToast("语音下载失败", Toast.LENGTH_SHORT, true);
			}
		} else if(what == MessageBaseAdapter.WHAT_IMAGE) {
			// Tap on an image: it loads every image row of the same conversation in time order and
			// opens the viewer at the tapped one, matched by id; if no id matches, the viewer
			// starts at 0.
			MessageBean msg = (MessageBean)obj;
			String un = msg.getUn();
			String groupById = msg.getGroupById();
			try {
				QueryBuilder<MessageBean, Integer> mbuilder = getDao().queryBuilder();
				mbuilder.where().eq("un", un).and().eq("groupById", groupById).and().eq("format", "3");
				mbuilder.orderBy("timeStamp", true);
				PreparedQuery<MessageBean> mpq = mbuilder.prepare();
				String sql = mpq.getStatement();
				BaseLog.log(TAG, "sql:" + sql);
				List<MessageBean> msgs = getDao().query(mpq);
				if (msgs != null && msgs.size() > 0) {
					int index = 0;
					List<Image> images = new ArrayList<Image>();
					for (int i = 0; i < msgs.size(); i++) {
						if (msg.getId() == msgs.get(i).getId()) {
							index = i;
						}
						Image img = new Image();
						img.setImgCode("0");
						int isSelf = msgs.get(i).getIsSelf();
						// Own images also get size "1"; both kinds use the stored file path.
						if (isSelf == 0) {// 别人发送的图片
							img.setPath(msgs.get(i).getFile());
						} else if(isSelf == 1){// 自己发送的图片
							img.setSize("1");
							img.setPath(msgs.get(i).getFile());
						}
						images.add(img);
					}
					PhotosBean photosBean = new PhotosBean();
					photosBean.setPosition(index);
					photosBean.setImages(images);
					BFStartActionUtil.startActivity(this, PhotosActivity.class,
							false, R.anim.push_right_in,
							R.anim.push_right_out, PhotosBean.TAG,
							photosBean);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if(what == MessageBaseAdapter.WHAT_LOCATION) {
			MessageBean message = (MessageBean)obj;
			// Below API 11 LocationActivity is always used. Otherwise GoogleLocationActivity is
			// used only when the service address has a null code, and its result broadcast is
			// registered so overloadOnReceive can go on to LocationActivity.
			if(BFDeviceUtil.getAndroidSDKVersion() < 11) {
				BFStartActionUtil.startActivity(this, LocationActivity.class, false, 
						R.anim.push_right_in, R.anim.push_right_out, 
						LocationActivity.TAG, message.getContent());
			} else {
				if(getMService().getAddress() != null) {
					if(getMService().getAddress().getCode() == null) {
						addAction(GoogleLocationActivity.TAG);
						BFStartActionUtil.startActivity(this, GoogleLocationActivity.class, false, 
				    			R.anim.push_right_in, R.anim.push_right_out, 
				    			GoogleLocationActivity.TAG, message.getContent());
					} else {
						BFStartActionUtil.startActivity(this, LocationActivity.class, false, 
								R.anim.push_right_in, R.anim.push_right_out, 
								LocationActivity.TAG, message.getContent());
					}
				} else {
					BFStartActionUtil.startActivity(this, LocationActivity.class, false, 
							R.anim.push_right_in, R.anim.push_right_out, 
							LocationActivity.TAG, message.getContent());
				}
			}
		} else if (what == MessageBaseAdapter.WHAT_USER) {// 头像点击事件
			// Avatar tap opens that user's homepage by user number.
			MessageUserBean mub = (MessageUserBean) obj;
			User user = new User();
			user.setUserNum(mub.getUserNumber());
			BFStartActionUtil.startActivity(this, HomepageActivity.class,
					false, R.anim.push_right_in, R.anim.push_right_out,
					User.TAG, user);
		}
	}
	
	/**
	 * @title voiceReadState
	 * @param msg
	 * @param position
	 * @return void
	 */
	private void voiceReadState(MessageBean msg, int position) {
		// Sets fileReadState to "1" for the row with this id; the in-memory item at the list index
		// is changed only when the database reports an updated row.
		try {
			UpdateBuilder<MessageBean, Integer> builder = getDao().updateBuilder();
			builder.updateColumnValue("fileReadState", "1");
			builder.where().eq("id", msg.getId());
			PreparedUpdate<MessageBean> prepared = builder.prepare();
			int rs = getDao().update(prepared);
			BaseLog.log(TAG, "rs:" + rs);
			if (rs > 0) {
				messages.get(position).setFileReadState("1");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @title initAnimation
	 * @param position
	 * @param isSelf
	 * @return void
	 */
	private void initAnimation(int position, int isSelf) {
		// The voice icon is found by a view tag equal to the list position, so it is only found
		// while that row is on screen. The drawable set here must be an AnimationDrawable for the
		// cast.
		ImageView content = (ImageView)messageView.getListView().findViewWithTag(position);
        if(isSelf == 0) {
        	content.setImageResource(R.drawable.voice_animation_0);
        } else {
        	content.setImageResource(R.drawable.voice_animation_1);
        }
        AnimationDrawable voiceAnima = (AnimationDrawable)content.getDrawable();
        voiceAnima.start();//开始播放播放语音按钮的背景图片
        animas.put(position, voiceAnima);
	}
	
	/**
	 * @title initMediaPlayer
	 * @param file
	 * @param position
	 * @param isSelf
	 */
	@SuppressLint("UseSparseArrays") private void initMediaPlayer(String file, int position, int isSelf) {
		// Does nothing if the position is no longer pending, for example after a cancelling tap.
		BaseLog.log(TAG, "initMediaPlayer(),file:" + file + ",position:" + position + ",isSelf:" + isSelf);
		Object obj = mediaPlayers.get(position);
		if(obj != null) {
			try {
				MediaPlayer mediaPlayer = new MediaPlayer();
				// The audio session id is set to the list position, and every callback below reads
				// it back to find the player's entry.
				mediaPlayer.setAudioSessionId(position);
				mediaPlayer.setDataSource(file);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnSeekCompleteListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setLooping(false);
				// prepare() blocks until the file is ready; starting is left to onPrepared, which
				// looks the player up by position.
				mediaPlayer.prepare();//准备需要时间
				mediaPlayers.put(position, mediaPlayer);
				initAnimation(position, isSelf);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure clears the position in both maps, so the next tap starts from
				// scratch.
				mediaPlayers.remove(position);
				animas.remove(position);
				showCustomShortToast("语音播放失败", Toast.LENGTH_SHORT, true);
			}
		}
	}
	public void onPrepared(MediaPlayer mp) {
		int position = mp.getAudioSessionId();
		BaseLog.log(TAG, "onPrepared(),position:" + position);
		MediaPlayer mplayer = (MediaPlayer)mediaPlayers.get(position);
		if(mplayer != null) {
			mplayer.start();
		}
	}
	
	/**
	 * Releases the player and stops the animation, then notifyDataSetChanged redraws the rows.
	 * Returning true marks the error as handled, so MediaPlayer does not go on to call
	 * onCompletion.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		int position = mp.getAudioSessionId();
		BaseLog.log(TAG, "onError(),position:" + position);
		MediaPlayer mplayer = (MediaPlayer)mediaPlayers.get(position);
		if(mplayer != null) {
			mplayer.stop();
			mplayer.release();
			mediaPlayers.remove(position);
		}
		//播放失败后，要动画停止
		AnimationDrawable voiceAnima = animas.get(position);
		if(voiceAnima != null) {
			voiceAnima.stop();
			animas.remove(position);
		}
		messageView.notifyDataSetChanged();
		
		showCustomShortToast("语音播放失败", Toast.LENGTH_SHORT, true);
		return true;
	}
	
	public void onSeekComplete(MediaPlayer mp) {
		int position = mp.getAudioSessionId();
		BaseLog.log(TAG, "onSeekComplete(),position:" + position);
	}
	
	/**
	 * Normal end of playback cleans up the same way as onError, but shows no toast.
	 */
	public void onCompletion(MediaPlayer mp) {
		int position = mp.getAudioSessionId();
		BaseLog.log(TAG, "onCompletion(),position:" + position);
		MediaPlayer mplayer = (MediaPlayer)mediaPlayers.get(position);
		if(mplayer != null) {
			mplayer.stop();
			mplayer.release();
			mediaPlayers.remove(position);
		}
		//播放完成后，要动画停止
		AnimationDrawable voiceAnima = animas.get(position);
		if(voiceAnima != null) {
			voiceAnima.stop();
			animas.remove(position);
		}
		messageView.notifyDataSetChanged();
	}
	
	/**
	 * Handles broadcasts and request results by action: new messages, send result, attention
	 * result, the location page's result, and events that close this chat.
	 */
	public void overloadOnReceive(String action, Result result, 
			String code, String desc, Object attachment, Intent intent) {
		if(action.equals(com.calnotia.modules.hessian.entity.Message.TAG)) {
			String messageType = intent.getStringExtra("type");
			BaseLog.log(TAG, "messageType:" + messageType);
			// "del" is what this activity and refresh send after marking rows read, so ignoring it
			// avoids reacting to its own updates.
			if(messageType == null || messageType.equals("del")) {
				return;
			}
			try {
				String type = messageBean.getType();
				BaseLog.log(TAG, "type:" + type);
				QueryBuilder<MessageBean, Integer> mbuilder = getDao().queryBuilder();
				boolean findResult = false;
				// Selects unread rows of this conversation in messageId order; for type "1" the
				// groupById is compared with the peer's user number.
				if(type.equals("1")) {
					mbuilder.where().eq("un", ub.getUserNum()).and().eq("groupById", messageBean.getUser().getUserNumber())
						.and().eq("state", "0");
					mbuilder.orderBy("messageId", true);
					findResult = true;
				} else if(type.equals("2") || type.equals("2.1") || type.equals("2.2")) {
					mbuilder.where().eq("un", ub.getUserNum()).and().eq("groupById", messageBean.getGroupById())
					.and().eq("state", "0");
					mbuilder.orderBy("messageId", true);
					findResult = true;
				} else if(type.equals("3")) {
					mbuilder.where().eq("un", ub.getUserNum()).and().eq("pId", messageBean.getPoly().getpId())
						.and().eq("userNumber", messageBean.getUser().getUserNumber()).and().eq("state", "0");
					mbuilder.orderBy("messageId", true);
					findResult = true;
				}
				if(findResult) {
					List<MessageBean> temp = mbuilder.query();
					mbuilder.clear();
					if(temp != null && temp.size() > 0) {
						// New rows are appended; selection is the old item count, so the list
						// shows the first new message, or 0 on the first load.
						int selection = 0;
						if(isInitListView) {
							selection = messageView.getAdapterCount();
							messages.addAll(temp);
						} else {
							messageView.initListView();
							messages = temp;
			        		messageView.setListViewData(messages);
			        		isInitListView = true;
						}
						messageView.notifyDataSetChanged();
						messageView.setListViewSelection(selection);
		
						// The shown rows are then marked read and a single "del" broadcast
						// follows.
						for (int i = 0; i < temp.size(); i++) {
							MessageBean mt = temp.get(i);
							mt.setState("1");
							getDao().update(mt);
						}
						sendBroadcast(com.calnotia.modules.hessian.entity.Message.TAG, 
								"type", "del");
					} else {
						// With no unread rows, reloading page 1 picks up rows written locally,
						// such as a message just sent.
						page = 1;
						refresh();
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if(sendMessageAction.equals(action)) {
			// On success the result holds the server message id. The local row with the matching
			// mark gets that id, a timestamp derived from it, and sendState 1; the in-memory list
			// is not changed here.
			if(code.equals("1")) {
				String messageId = (String)result.getResult();
				BaseLog.log(TAG, "messageId:" + messageId);
				String mark = intent.getStringExtra("MARK");
				try {
					UpdateBuilder<MessageBean, Integer> builder = getDao().updateBuilder();
					builder.updateColumnValue("messageId", messageId);
					String timestamp = BFTimeUtil.formatTimestamp(messageId);
					BaseLog.log(TAG, "timestamp:" + timestamp);
					builder.updateColumnValue("timeStamp", timestamp);
					builder.updateColumnValue("sendState", 1);
					builder.where().eq("mark", mark);
					int rs = getDao().update(builder.prepare());
					BaseLog.log(TAG, "rs:" + rs);
					builder.clear();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else if(code.equals("-1")) {
        		showCustomShortToast(desc, Toast.LENGTH_SHORT, true);
        	} else if(code.equals("-9")) {
        		showCustomShortToast("发送失败", Toast.LENGTH_SHORT, true);
        	} else if(code.equals("sos")) {
        		showCustomShortToast("发送失败", Toast.LENGTH_SHORT, true);
        	}
		} else if(attentionUserAction.equals(action)) {
			// Closes the loading state opened by requestAttention, whatever the code.
			closeLoading();
			if (code.equals("1")) {
				messageView.hiddenAttentionLayout();
				showCustomShortToast("已成为" + relation, Toast.LENGTH_SHORT, true);
				
				sendBroadcast(ATTENTIONUSER);
				try {
					Dao<MessageUserBean, Integer> messageUserBeanDao = getHelper().getMessageUserBeanDao();
					MessageUserBean user = messageBean.getUser();
					String relations = user.getRelations();
					// Relations advance 1 to 2 and 3 to 4, and the peer record is saved.
					if(relations.equals("1")) {
						relations = "2";
					} else if(relations.equals("3")) {
						relations = "4";
					}
					user.setRelations(relations);
					messageUserBeanDao.createOrUpdate(user);
					
					messageBean.setUser(user);
					// Reaching "2" turns the chat into a one-to-one chat: every loaded row and the
					// bean get groupById "U" plus the user number (for example "U1234"), type "1"
					// and no poly. toType becomes "1" and the full bottom bar is rebuilt.
					if(relations.equals("2")) {
						String groupById = "U" + user.getUserNumber();	
						if(messages != null && messages.size() > 0) {
							for (int i = 0; i < messages.size(); i++) {
								MessageBean msg = messages.get(i);
								msg.setGroupById(groupById);
								msg.setType("1");
								msg.setPoly(null);
								getDao().update(msg);
							}
						}
						messageBean.setGroupById(groupById);
						toType = "1";
						messageBean.setType("1");
						messageBean.setPoly(null);
						messageView.initBottomSynthesizeLayout();
						messageView.initExtendPanel();
						messageView.initfacePanel();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// This "add" broadcast leads to the reload path in the message branch above.
				sendBroadcast(com.calnotia.modules.hessian.entity.Message.TAG, "type", "add");
			} else if(code.equals("-1")) {
				showCustomShortToast(desc, Toast.LENGTH_SHORT, true);
			} else if(code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if(code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		} else if(GoogleLocationActivity.TAG.equals(action)) {
			// The location page returns a message string, which is then shown in LocationActivity.
			String message = intent.getStringExtra("message");
			BFStartActionUtil.startActivity(this, LocationActivity.class, false, 
	    			R.anim.push_right_in, R.anim.push_right_out, 
	    			LocationActivity.TAG, message);
		} else if("addPullBlackInterior".equals(action)) {
			// A block event for this chat's peer, or an exit or disband of this group, closes the
			// chat.
			User user = (User)intent.getSerializableExtra(User.TAG);
			if(user.getUserNum().equals(messageBean.getUser().getUserNumber())) {
				back();
			}
		} else if(GroupSettingsActivity.GROUP_EXIT.equals(action)) {
			Group group = (Group)intent.getSerializableExtra(Group.TAG);
			if(group.getGroupNumber().equals(messageBean.getGroup().getGroupNumber())) {
				back();
			}
		} else if(GroupSettingsActivity.GROUP_DISBAND.equals(action)) {
			Group group = (Group)intent.getSerializableExtra(Group.TAG);
			if(group.getGroupNumber().equals(messageBean.getGroup().getGroupNumber())) {
				back();
			}
		}
	}
	
	/**
	 * 停止并释放除指定位置以外的所有播放器.
	 * @param position
	 */
	private void clearMediaPlayers(int position) {
		// Released entries are set to null rather than removed; changing the value of an existing
		// key during iteration is not a structural change, so the iterator stays valid. Passing -1
		// matches no key and clears all entries.
		Iterator<Integer> keys = mediaPlayers.keySet().iterator();
		while(keys.hasNext()) {
			Integer key = keys.next();
			if(key.intValue() != position) {
				Object mediaPlayer = mediaPlayers.get(key);
				if(mediaPlayer != null && mediaPlayer instanceof MediaPlayer) {
					MediaPlayer mplayer = (MediaPlayer)mediaPlayer;
					mplayer.stop();
					mplayer.release();
				}
				mediaPlayers.put(key, null);
			}
		}
	}
	
	/**
	 * 停止除指定位置以外的所有语音动画并恢复图标.
	 * @param position
	 */
	private void clearAnimationDrawable(int position) {
		// The key doubles as the index into messages, used to pick the blue or white idle icon;
		// rows off screen have no view and are skipped.
		Iterator<Integer> keys = animas.keySet().iterator();
		while(keys.hasNext()) {
			Integer key = keys.next();
			if(key.intValue() != position) {
				AnimationDrawable voiceAnima = animas.get(key);
				if(voiceAnima != null) {
					voiceAnima.stop();
				}
				ImageView content = (ImageView)messageView.getListView().findViewWithTag(key);
				if (content != null) {
					int isSelf = messages.get(key).getIsSelf();
					if (isSelf == 0) {
						content.setImageResource(R.drawable.bt_message_voice_blue);
					} else {
						content.setImageResource(R.drawable.bt_message_voice_white);
					}
				}
				animas.put(key, null);
			}
		}
	}
	
	/**
	 * <p>Method: back <br></p>
	 * <p>Description：返回<br></p>
	 */
	public void back() {
		// Releases players, animations, the recorder and the recording threads, then finishes. The
		// maps are set to null, so nothing may use them after this.
		if(mediaPlayers != null) {
			//位置负数的时候全部清理
			clearMediaPlayers(-1);
			mediaPlayers.clear();
			mediaPlayers = null;
		}
		if(animas != null) {
			//位置负数的时候全部清理
			clearAnimationDrawable(-1);
			animas.clear();
			animas = null;
		}
		if(audioRecorder != null) {
			audioRecorder.stop();
			audioRecorder = null;
		}
		if(voiceThreads != null) {
			voiceThreads.clear();
			voiceThreads = null;
		}
        finish();
	}
	
	/**
	 * @title takePicture
	 * @return void
	 */
	private void takePicture() {
		// The target file and imageUri must exist before the camera is started, since the camera
		// writes the photo to that URI.
		createImageFile();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);//关键代码，系统相机程序会识别这个Uri，并将拍到的照片保存倒指定路径
		startActivityForResult(intent, TAKE_BIG_PICTURE);
	}
	
	private void createImageFile() {
		File f = BFFileUtil.createDirAndFile(BFFileUtil.getSDPath() + File.separator + 
    			getApplicationContext().getPackageName() + File.separator, 
    			BFMD5Util.Md5(BFTimeUtil.getTimestamp()) + ".jpg");
		filePath = "file://" + f.toString();
		BaseLog.log(TAG, "filePath:" + filePath);
		imageUri = Uri.parse(filePath);
	}
	
	/**
	 * @title choosePicture
	 * @return void
	 */
	private void choosePicture() {
		// Also creates a file first; onActivityResult decides whether to copy the picked image
		// into a fresh file.
		createImageFile();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, CHOOSE_BIG_PICTURE);
	}
	
	/**
	 * <p>Method: onActivityResult <br></p>
	 * <p>Description：调用其他的activity返回的结果<br></p>
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks and captures are ignored.
		if(resultCode != RESULT_OK) return;
		switch(requestCode) {
		case TAKE_BIG_PICTURE :
			sendMsg(null, false, filePath, null);
			break ;
		case CHOOSE_BIG_PICTURE :
			// The bitmap is read only to check that filePath decodes, and it is recycled at once.
			// If it does not decode, the picked content is copied to a new file and filePath and
			// imageUri are moved to it; a failed copy sets filePath to null, so nothing is sent.
			Bitmap bm = BFBitmapUtil.getBitmap(this, Uri.parse(filePath));
			if(bm != null) {
				if(!bm.isRecycled()) {
					bm.recycle();
				}
			} else {
				File file = BFFileUtil.createDirAndFile(BFFileUtil.getSDPath() + File.separator + 
		    			getApplicationContext().getPackageName() + File.separator, 
		    			BFMD5Util.Md5(BFTimeUtil.getTimestamp()) + ".jpg");
				boolean result = BFBitmapUtil.createFile(this, data.getData(), file);
				if(result) {
					filePath = "file://" + file.toString();
					imageUri = Uri.parse(filePath);
				} else {
					filePath = null;
				}
			}
			BaseLog.log(TAG, "filePath:" + filePath);
			if(filePath != null) {
				sendMsg(null, false, filePath, null);
			}
			break ;
		default :
			break ;  
    	} 
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same cleanup as the back button, and the event is still passed on to the
		// superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		removeActivity(this);
	}
}
