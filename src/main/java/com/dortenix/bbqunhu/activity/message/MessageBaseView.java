/*
 * Builds and drives a chat screen's views on behalf of a MessageBaseActivity. The constructor
 * installs the layout. Each init method then looks up one area (top bar, relation banner, message
 * list, one of two bottom bars, face panel, extend panel), makes it visible and registers the
 * activity as its click, focus, touch or item listener. Toggle buttons carry string tags that
 * record their current mode, and the show and hide methods update those tags and the icons
 * together. The face and extend panels share panelLayout, so showing one resets the other's
 * button. Methods without null guards need the matching init method to have run first.
 */
package com.dortenix.bbqunhu.activity.message;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pulltorefresh.PullToRefreshView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.adapter.FacesAdapter;
import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.util.BFViewUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Listens to its own pull-to-refresh view and forwards loads to the activity; as a TextWatcher on
 * msg it switches voiceAndSend between voice and send.
 */
public class MessageBaseView implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, TextWatcher{

	public static final String TAG = MessageBaseView.class.getName();

	private Context context;
	private Handler handler;
	/**
	 * The same object as context, cast once in the constructor; it receives every view event
	 * registered here.
	 */
	private MessageBaseActivity activity;

	/**
	 * Not used for layout here; only handed to the message adapter.
	 */
	private String selfImagePath;
	/**
	 * Face image file names under the assets folder "dfaces"; they feed both the face grid and
	 * addFace.
	 */
	private String[] faces;
	private Typeface tf;
	
	// 总布局
	private ImageView back;
	private TextView topTitle;	
	
	// 首页布局
	private LinearLayout homePageLayout;	
	private TextView homePage;	
	
	private RelativeLayout attentionLayout;
	private Button attention;
	
	// ListView	
	private PullToRefreshView refreshView;
	private ListView listView;
	private MessageBaseAdapter messageBaseAdapter;
	
	// 底部
	public final static String EXTEND_HIDDEN = "extendHidden";
	public final static String EXTEND_SHOW = "extendShow";
	public final static String FACE_FACE = "face";
	public final static String FACE_KEYBOARD = "keyboard";
	public final static String VOICEANDRSEND_TAG_KEYBOARD = "keyboard";
	public final static String VOICEANDRSEND_TAG_SEND = "send";
	public final static String VOICEANDRSEND_TAG_VOICE = "voice";
	
	// 底部九宫格布局
	private ImageButton extend;
	private ImageButton face;
	private LinearLayout eline;
	private EditText msg;
	private LinearLayout voiceLayout;
	private ImageButton voiceAndSend;
	
	// 底部面布局
	private FrameLayout panelLayout;
	private RelativeLayout facePanel;
	private GridView facess;
	private FacesAdapter facesAdapter;
	private Button delFace;

	// 底部扩展布局
	private RelativeLayout extendPanel;
	private ImageButton takeImage;
	private ImageButton images;
	private ImageButton location;

	public ImageView getBack() {
		return back;
	}

	public LinearLayout getHomePageLayout() {
		return homePageLayout;
	}

	/**
	 * setContentView runs here, before any init method, because every findViewById below depends
	 * on it. A context that is not a MessageBaseActivity throws ClassCastException at the cast.
	 */
	public MessageBaseView(Context context,Handler handler,
			String selfImagePath, String[] faces, Typeface tf) {
		super();
		this.context = context;
		this.handler = handler;
		this.activity = (MessageBaseActivity) context;
		this.activity.setContentView(R.layout.messagebase_activity);
		this.selfImagePath = selfImagePath;
		this.faces = faces;
		this.tf = tf;
	}

	/**
	 * Must run before setTopTitleValue and setHomePage; until then topTitle and homePage are null
	 * and those setters do nothing.
	 */
	public void initTopView(){
		
		RelativeLayout topLayout= (RelativeLayout) activity.findViewById(R.id.topLayout);
		topLayout.setVisibility(View.VISIBLE);
		
		back = (ImageView) activity.findViewById(R.id.back);
		back.setOnClickListener(activity);
		
		topTitle = (TextView) activity.findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		
		homePageLayout = (LinearLayout) activity.findViewById(R.id.homePageLayout);
		homePageLayout.setOnClickListener(activity);
		
		homePage = (TextView) activity.findViewById(R.id.homePage);
		homePage.setTypeface(tf);	
		
	}
	
	/**
	 * A non-zero resource id wins over the string. For example, ("Chat", 0) shows "Chat", while
	 * (anything, R.string.x) shows that resource's text.
	 */
	public void setTopTitleValue(String topTitleValue ,int topTitleResid){
		
		if(topTitle != null){
			if(topTitleResid != 0)
				topTitle.setText(context.getString(topTitleResid));
			else
				topTitle.setText(topTitleValue);
		}
	}
	
	public void showHomePageLayout(){
		if(homePageLayout != null)
		  homePageLayout.setVisibility(View.VISIBLE);
	}
	
	public void hiddenHomePageLayout(){
		if(homePageLayout != null)
		  homePageLayout.setVisibility(View.GONE);
	}
	
	public void setHomePage(String homePageValue ,int homePageRsid){
		if(homePage != null){
			if(homePageRsid != 0)
			   homePage.setText(context.getString(homePageRsid));
			else
			   homePage.setText(homePageValue);
		}
	}
	
	public Button getAttention() {
		return attention;
	}

	/**
	 * Relation "1" (stranger) and "3" (friend) get their own text, and attention's tag takes the
	 * same code so the click handler can tell which request to send. Null or any other value
	 * leaves the banner visible with the layout's default text and no tag.
	 */
	public void initAttentionLayout(String relations){
		
		attentionLayout = (RelativeLayout) activity.findViewById(R.id.attentionLayout);
		attentionLayout.setVisibility(View.VISIBLE);
		
		TextView attentionStr = (TextView) activity.findViewById(R.id.attentionStr);
		attentionStr.setTypeface(tf);
		
		attention = (Button) activity.findViewById(R.id.attention);
		attention.setOnClickListener(activity);
		
		if(relations != null && relations.equals("1")){ // 陌生人
			attention.setTag("1");
			attentionStr.setText("加对方为朋友，体验丰富聊天");
			attention.setText("加朋友");
		}else if(relations != null && relations.equals("3")){ // 朋友
			attention.setTag("3");
			attentionStr.setText("对方已加你为朋友,是否添加对方成为密友");
			attention.setText("加密友");
		}
	}
	
	public void hiddenAttentionLayout(){
		if(attentionLayout != null)
			attentionLayout.setVisibility(View.GONE);
	}
	
	public PullToRefreshView getPullToRefreshView() {
		return refreshView;
	}

	public ListView getListView() {
		return listView;
	}
	
	/**
	 * Adds an empty footer row h_24 high, which leaves that much blank space below the last
	 * message inside the list.
	 */
	public void initListView(){
		
		refreshView = (PullToRefreshView) activity.findViewById(R.id.refreshView);
		refreshView.setVisibility(View.VISIBLE);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		
		listView = (ListView) activity.findViewById(R.id.listView);
		BFViewUtil.setOverScrollMode(activity, listView);
			
		LinearLayout footer = new LinearLayout(activity);
		
		int h = (int) activity.getResources().getDimension(R.dimen.h_24);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
										  LayoutParams.MATCH_PARENT, h);
		footer.setLayoutParams(params);
		listView.addFooterView(footer);
	}
	
	public void setListViewSelection(int position){
		if(listView != null)
			listView.setSelection(position);
	}
	
	/**
	 * Scrolls by a fixed 960 pixels vertically and does nothing before initListView.
	 */
	public void setListViewScrollBy(){
		if(listView != null)
			listView.scrollBy(0, 960);
	}

	public void setHeaderRefreshComplete(String value){
		if(refreshView != null){
			refreshView.onHeaderRefreshComplete(value);
		}
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Posting with zero delay runs the load on a later pass of the UI message queue rather
		// than inside the refresh view's own callback. The activity's load runs first, and the
		// header is closed only after it returns.
		refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
            	activity.onHeaderRefresh();
                // 加载完后调用，刷新头文件隐藏
            	refreshView.onHeaderRefreshComplete();
            }
        }, 0);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
            	activity.onFooterRefresh();
            	// 加载完后调用，加载文件隐藏
            	refreshView.onFooterRefreshComplete();
            	
            }
        }, 0);
	}

	/**
	 * Creates a new adapter on every call, replacing any earlier one. listView must already be set
	 * by initListView.
	 */
	public void setListViewData(List<MessageBean> messages) {

		messageBaseAdapter = new MessageBaseAdapter(
				activity.getMApplication(), context, handler, listView,
				messages, selfImagePath, tf);
		listView.setAdapter(messageBaseAdapter);
	}
	
	/**
	 * Returns 0 until setListViewData has run; the footer row is not counted because this reads
	 * the adapter's own count.
	 */
	public int getAdapterCount(){
		return messageBaseAdapter != null ? messageBaseAdapter.getCount() : 0;
	}
	
	public void notifyDataSetChanged(){
		
		if(messageBaseAdapter != null)
		 messageBaseAdapter.notifyDataSetChanged();
	}

	public ImageButton getExtend() {
		return extend;
	}

	public ImageButton getFace() {
		return face;
	}

	public EditText getMsg() {
		return msg;
	}

	public LinearLayout getVoiceLayout() {
		return voiceLayout;
	}

	public ImageButton getVoiceAndSend() {
		return voiceAndSend;
	}

	/**
	 * The full input bar starts in text mode: the send button shows voice, extend is ready to
	 * show, and face is ready to open. Only this bar registers the text watcher.
	 */
	public void initBottomSynthesizeLayout(){
		
		LinearLayout bottomLayout = (LinearLayout) activity.findViewById(R.id.bottomLayout);
		bottomLayout.setVisibility(View.VISIBLE);
		
		RelativeLayout bottomSynthesizeLayout = (RelativeLayout) activity.findViewById(R.id.bottomSynthesizeLayout);
		bottomSynthesizeLayout.setVisibility(View.VISIBLE);
		
		extend = (ImageButton) activity.findViewById(R.id.extend);
		face = (ImageButton) activity.findViewById(R.id.face);
		eline = (LinearLayout) activity.findViewById(R.id.eline);
		msg = (EditText) activity.findViewById(R.id.msg);
		msg.setTypeface(tf);
		msg.setOnFocusChangeListener(activity);
		msg.setOnClickListener(activity);
		voiceLayout = (LinearLayout) activity.findViewById(R.id.voiceLayout);
		voiceLayout.setOnTouchListener(activity);
		voiceAndSend = (ImageButton) activity.findViewById(R.id.voiceAndSend);
		voiceAndSend.setTag(VOICEANDRSEND_TAG_VOICE);
		
		extend.setOnClickListener(activity);
		extend.setTag(EXTEND_SHOW);
		face.setOnClickListener(activity);
		face.setTag(FACE_FACE);
		msg.addTextChangedListener(this);
		voiceAndSend.setOnClickListener(activity);
	}
	
	/**
	 * No null guard; only valid after initBottomSynthesizeLayout, since the single bar never sets
	 * voiceLayout.
	 */
	public void setVoiceLayoutBg(int rsId){
		voiceLayout.setBackgroundResource(rsId);
	}
	
	/**
	 * Replaces the text field, face button and divider with the hold-to-talk area. The tag
	 * switches to keyboard so that the next tap is known to return to text input.
	 */
	public void showVoiceLayout(){
		voiceAndSend.setImageResource(R.drawable.sb_bt_keyboard);
		voiceAndSend.setTag(VOICEANDRSEND_TAG_KEYBOARD);
		
		face.setVisibility(View.GONE);
		eline.setVisibility(View.GONE);
		msg.setVisibility(View.GONE);
		voiceLayout.setVisibility(View.VISIBLE);
	}
	
	public void hiddenVoiceLayout(){
		voiceAndSend.setImageResource(R.drawable.sb_bt_voice);
		voiceAndSend.setTag(VOICEANDRSEND_TAG_VOICE);
		
		face.setVisibility(View.VISIBLE);
		eline.setVisibility(View.VISIBLE);
		msg.setVisibility(View.VISIBLE);
		voiceLayout.setVisibility(View.GONE);
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	} 

	/**
	 * Reads msg rather than s. Any non-empty text, even spaces, makes the button send, and
	 * clearing the field turns it back to voice.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(!msg.getText().toString().equals("")){
			
			voiceAndSend.setImageResource(R.drawable.sb_bt_send);
			voiceAndSend.setTag(VOICEANDRSEND_TAG_SEND);
		}else{
			
			voiceAndSend.setImageResource(R.drawable.sb_bt_voice);
			voiceAndSend.setTag(VOICEANDRSEND_TAG_VOICE);
		}
		
	}
	
	/**
	 * Looks up face and msg inside bottomSingleLayout, so the views it gets are this bar's
	 * children and not the first matching ids elsewhere in the layout. It never sets extend, eline
	 * or voiceLayout and adds no text watcher, so the button stays tagged as send.
	 */
	public void initBottomSingleLayout(){
		
		LinearLayout bottomLayout = (LinearLayout) activity.findViewById(R.id.bottomLayout);
		bottomLayout.setVisibility(View.VISIBLE);
		
		RelativeLayout bottomSingleLayout = (RelativeLayout) activity.findViewById(R.id.bottomSingleLayout);
		bottomSingleLayout.setVisibility(View.VISIBLE);
		
		face = (ImageButton) bottomSingleLayout.findViewById(R.id.face);
		msg = (EditText) bottomSingleLayout.findViewById(R.id.msg);
		msg.setTypeface(tf);
		msg.setOnFocusChangeListener(activity);
		msg.setOnClickListener(activity);
		voiceAndSend = (ImageButton) bottomSingleLayout.findViewById(R.id.send);
		
		face.setOnClickListener(activity);
		face.setTag(FACE_FACE);
		
		voiceAndSend.setTag(VOICEANDRSEND_TAG_SEND);
		voiceAndSend.setOnClickListener(activity);
	}
		
	/**
	 * Returns an empty string when neither bottom bar has been initialized.
	 */
	public String getMsgValue(){
		
		return msg != null ? msg.getText().toString() : "";
	}
	
	public void setMsgValue(String value){
		if(msg != null)
			msg.setText(value);
	}
		
	public Button getDelFace() {
		return delFace;
	}

	/**
	 * Lays out seven faces per row with a transparent selector, so taps show no highlight. Clicks
	 * on the grid and on delFace go to the activity.
	 */
	public void initfacePanel(){
		
		panelLayout = (FrameLayout) activity.findViewById(R.id.panelLayout);
		facePanel = (RelativeLayout) activity.findViewById(R.id.facePanel);
		facess = (GridView) activity.findViewById(R.id.facess);
		BFViewUtil.setOverScrollMode(context, facess);
		facess.setNumColumns(7);
		facess.setSelector(new ColorDrawable(0));
		facess.setOnItemClickListener(activity);
		
		facesAdapter = new FacesAdapter(context,facess,faces);
		facess.setAdapter(facesAdapter);
		
		delFace = (Button) activity.findViewById(R.id.delFace);
		delFace.setOnClickListener(activity);
	}
	
	/**
	 * Appends at the end of the text, not at the cursor. The text inserted is the asset name in
	 * angle brackets, for example "<a.png>", covered by an image span drawn at w_76 by h_76. The
	 * message text therefore still holds the name while it shows the picture. If the asset cannot
	 * be opened, the trace is printed and nothing is appended.
	 */
	public void addFace(int position){
		
		try {
		
			InputStream is = context.getAssets().open(
					"dfaces" + File.separator + facesAdapter.getItem(position));
			
			String source = "<"+facesAdapter.getItem(position)+">";
			SpannableString ss = new SpannableString(source);
			
			Drawable d = Drawable.createFromStream(is, facesAdapter.getItem(position));
			is.close();
			int width =  BFViewUtil.getWidthOrHeight(context, R.dimen.w_76);
			int height = BFViewUtil.getWidthOrHeight(context, R.dimen.h_76);
			d.setBounds(0, 0, width, height);
			
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			ss.setSpan(span, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			msg.getText().append(ss);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like backspace at the cursor but removes a whole face at once. With "hi<a.png>" and
	 * the cursor at 9, the last '>' is at index 8, so right is 9 and matches the cursor. left is
	 * 2, and "<a.png>" is deleted. If the char before the cursor is not '>', or a '>' has no '<'
	 * before it, only one char goes. Empty text or a cursor at 0 changes nothing. Any '<'…'>' pair
	 * ending at the cursor is removed whole, even when it was typed.
	 */
	public void delFace(){

		String msgStr = msg.getText().toString();
	    
		if(!msgStr.equals("")){
					
			int selectionStart = msg.getSelectionStart();
			if(selectionStart > 0){
						
				String areaStr = msgStr.substring(0, selectionStart);
						
				int right = areaStr.lastIndexOf(">") + 1;
						
				if(right == selectionStart){
							
					int left = areaStr.lastIndexOf("<");
							
					if(left == -1){
						msg.getText().delete(selectionStart - 1, selectionStart);
					} else {
						msg.getText().delete(left, right);
					}
				} else {
					msg.getText().delete(selectionStart - 1, selectionStart);
				}
			}
		}
	}
	
	/**
	 * Both panels sit in panelLayout, so opening faces hides the extend panel and resets the
	 * extend button to its closed look. Needs a bottom bar so face is set.
	 */
	public void showFacePanel(){
		if(facePanel != null){
			panelLayout.setVisibility(View.VISIBLE);
			facePanel.setVisibility(View.VISIBLE);
			
			face.setImageResource(R.drawable.sb_bt_keyboard);
        	face.setTag(FACE_KEYBOARD);
        	
        	if(extendPanel != null){
    			extendPanel.setVisibility(View.GONE);
    			
    			if(extend != null){
    				extend.setImageResource(R.drawable.sb_bt_extend_hidden);
            		extend.setTag(EXTEND_SHOW);
    			}
    		}	
		}
	}
	
	/**
	 * Resets the extend button's icon and tag even though this method never changes the extend
	 * panel's visibility itself.
	 */
	public void hiddenFacePanel(){
		if(facePanel != null) {
			panelLayout.setVisibility(View.GONE);
			facePanel.setVisibility(View.GONE);
			
			face.setImageResource(R.drawable.sb_bt_face);
        	face.setTag(FACE_FACE);
        	
        	if(extend != null){
        		extend.setImageResource(R.drawable.sb_bt_extend_hidden);
        		extend.setTag(EXTEND_SHOW);
        	}
		}
	}

	public ImageButton getTakeImage() {
		return takeImage;
	}

	public ImageButton getImages() {
		return images;
	}

	public ImageButton getlocation() {
		return location;
	}

	/**
	 * Assigns panelLayout from the same id as initfacePanel, so either call order leaves the field
	 * pointing at the same view.
	 */
	public void initExtendPanel(){
		
		panelLayout = (FrameLayout) activity.findViewById(R.id.panelLayout);
		extendPanel = (RelativeLayout) activity.findViewById(R.id.extendPanel);
		
		takeImage = (ImageButton) activity.findViewById(R.id.takeImage);
		images = (ImageButton) activity.findViewById(R.id.images);
		location = (ImageButton) activity.findViewById(R.id.location);
		
		takeImage.setOnClickListener(activity);
		images.setOnClickListener(activity);
		location.setOnClickListener(activity);
	}

	/**
	 * Hides facePanel and resets face without checking them, so initfacePanel and a bottom bar
	 * must also have run.
	 */
	public void showExtendPanel(){
		if(extendPanel != null) {
			
			extend.setTag(EXTEND_HIDDEN);
			extend.setImageResource(R.drawable.sb_bt_extend_show);
			
			panelLayout.setVisibility(View.VISIBLE);
			extendPanel.setVisibility(View.VISIBLE);
			facePanel.setVisibility(View.GONE);
			face.setImageResource(R.drawable.sb_bt_face);
			face.setTag(FACE_FACE);
		}
	}
	
	/**
	 * Leaves the face panel and face button as they are; only the extend side and the shared
	 * container close.
	 */
	public void hiddenExtendPanel(){
		if(extendPanel != null) {
			
            extend.setTag(EXTEND_SHOW);
            extend.setImageResource(R.drawable.sb_bt_extend_hidden);
           
            panelLayout.setVisibility(View.GONE);
			extendPanel.setVisibility(View.GONE);
		}
	}
}
