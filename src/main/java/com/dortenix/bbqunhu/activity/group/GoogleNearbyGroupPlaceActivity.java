/*
 * Lists Google Places near the user a page at a time, lets the user narrow the list by keyword,
 * and broadcasts the tapped place for NearbyGroupPlaceActivity. validate picks a position, starts
 * a ReqThread and queues the first page token. The thread runs one Places request per queued token
 * and posts each result through the base handler to overloadHandleMessage, which fills the list
 * and keeps the next page token. Pulling the header queues the first page again, and pulling the
 * footer queues the stored token. poiItems is what the list shows, poiItemsBack holds every loaded
 * place, and poiItemsSearch holds the keyword matches.
 */
package com.dortenix.bbqunhu.activity.group;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.example.pulltorefresh.PullToRefreshView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.adapter.GooglePlaceAdapter;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFBroadcastUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.gmarz.googleplaces.GooglePlaces;
import org.gmarz.googleplaces.models.Place;
import org.gmarz.googleplaces.models.PlacesResult;
import org.gmarz.googleplaces.models.Result;

/**
 * 附近地点
 */
public class GoogleNearbyGroupPlaceActivity extends BaseActivity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, TextWatcher,
		View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String TAG = NearbyGroupPlaceActivity.class.getName();

	private Typeface tf;
	private ImageView back;
	private EditText keyword;
	private ImageButton delete;

	private Address address;
	private AMapLocation amapLocation;
	private Location lastLocation;
	private Location location;
	
	private ReqThread req;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Set once the first results have built the list; refresh reads it to mark later requests as
	 * refreshes.
	 */
	private boolean isInitView;
	/**
	 * False for the first load, which shows the loading dialog and builds the list. True for
	 * pulls, which keep the list and skip the dialog.
	 */
	private boolean isRefresh = false;

	private List<Place> poiItemsSearch = new ArrayList<Place>();
	/**
	 * Null asks for the first page. Each OK response replaces it with the next page's token, which
	 * is null when there is none.
	 */
	private String pageToken = null;
	// 请求坐标
	private double lat = 0;
	private double lon = 0;
	/**
	 * 1 for the first load or a header pull, and raised by each footer pull. It decides between
	 * replace and append, and which refresh indicator is closed.
	 */
	private int page = 1;

	private List<Place> poiItems = new ArrayList<Place>();
	private ListView placeListView;
	private GooglePlaceAdapter placeAdapter;
	private List<Place> poiItemsBack = new ArrayList<Place>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
			address = getMService().getAddress();
			amapLocation = getMService().getAMapLocation();
			lastLocation = getMService().getLastLocation();
		}

		initView();
		validate();
	}

	private void initView() {

		setContentView(R.layout.cg_1_nearbygroupplace_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);

		keyword = (EditText) findViewById(R.id.keyword);
		keyword.addTextChangedListener(this);
		keyword.setTypeface(tf);
		delete = (ImageButton) findViewById(R.id.delete);
		delete.setOnClickListener(this);
	}

	private void initListView() {
		isInitView = true;
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());

		placeListView = (ListView) findViewById(R.id.placeListView);
		BFViewUtil.setOverScrollMode(this, placeListView);

		placeListView.setOnItemClickListener(this);
		// The adapter gets the request position along with poiItems.
		placeAdapter = new GooglePlaceAdapter(this, poiItems,
				location, tf);
		placeListView.setAdapter(placeAdapter);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// With page 1, overloadHandleMessage replaces the list instead of appending. A null
				// token asks for the first page.
				page = 1;
				pageToken = null;
				refresh();
			}
		}, 0);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				page++;
				refresh();
			}
		}, 0);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String str = keyword.getText().toString();
		BaseLog.log(TAG, "str:" + str);
		if (str == null || str.equals("")) {
			poiItems.clear();
			poiItems.addAll(poiItemsBack);
			if (placeAdapter != null) {
				placeAdapter.notifyDataSetChanged();
			}
		} else {
			poiItemsSearch.clear();
			// The filter runs over poiItems as currently shown, not over poiItemsBack, so each
			// keystroke narrows the previous result. For example, after "ab" has filtered the
			// list, deleting back to "a" still shows only the "ab" matches until the field is
			// emptied.
			for (int i = 0; i < poiItems.size(); i++) {
				Place item = poiItems.get(i);
				if (item.getName().contains(str)) {
					poiItemsSearch.add(item);
				}
			}
			if (poiItemsSearch.size() > 0) {
				poiItems.clear();
				poiItems.addAll(poiItemsSearch);
				placeAdapter.notifyDataSetChanged();
			} else {
				// With no match the list stays as it was, and only a toast appears.
				hiddenKeyboard(keyword);
				showCustomShortToast("没有符合条件的地点", 0, true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			back();
		} else if (delete != null && delete.equals(v)) {
			int index = keyword.getSelectionStart();
			if (index > 0) {
				keyword.getText().delete(index - 1, index);
			}
		}
	}

	// 验证
	public void validate() {
		// Prefers the AMap fix, then the saved address, then the last location. A latitude or
		// longitude of exactly 0 counts as no position and shows the failure background.
		if (amapLocation != null) {
			lat = amapLocation.getLatitude();
			lon = amapLocation.getLongitude();
		} else if (address != null) {
			lat = Double.parseDouble(address.getLatitude());
			lon = Double.parseDouble(address.getLongitude());
		} else if (lastLocation != null) {
			lat = lastLocation.getLatitude();
			lon = lastLocation.getLongitude();
		}

		if (lat != 0 && lon != 0) {
			location = new Location("");
			location.setLatitude(lat);
			location.setLongitude(lon);
			// The thread is started before any token is queued and polls until addRequest adds
			// one.
			req = new ReqThread(lat, lon);
			req.start();
			addRequest();
		} else {
			showBg(this, "locationFinal");
		}
	}
	
	// 添加请求
	public void addRequest() {
		if (!isRefresh) {
			showLoading("加载地点中,请稍后", 0);
		}
		// A null token here asks for the first page.
		req.add(pageToken);
	}

	private void refreshComplete() {
		// A page-1 load ends the header refresh; any later page ends the footer refresh.
		if (page == 1) {
			if (mPullToRefreshView != null) {
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.last_refresh_title)
								+ BFTimeUtil.get2TimeDifference(BFTimeUtil.getDate(),
												BFTimeUtil.getDate()));
			}
		} else {
			if (mPullToRefreshView != null) {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}
	
	private void refresh() {
		// Past page 1 with no token left, there is nothing more to load, so no request is queued
		// and only the indicator closes.
		if (page > 1 && pageToken == null) {
			showCustomShortToast(null, R.string.loadMoreNotHave, true);
			refreshComplete();
		} else {
			// Once the list exists, results take the refresh branch of overloadHandleMessage,
			// which keeps the view.
			if (isInitView) {
				isRefresh = true;
			} else {
				isRefresh = false;
			}
			req.add(pageToken);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		Place item = placeAdapter.getItem(index);
		saveData(item);
	}

	/**
	 * Province and city come from the service's saved address, not from the place, and are left
	 * unset without it. The place's address serves as both street and description, and isHave is
	 * "0".
	 */
	private void saveData(Place item) {
		Address address = new Address();
		address.setName(item.getName());
		address.setLatitude(String.valueOf(item.getLatitude()));
		address.setLongitude(String.valueOf(item.getLongitude()));
		address.setType("0");
		if (this.address != null) {
			address.setProvince(this.address.getProvince());
			address.setCity(this.address.getCity());
		}
		address.setStreet(item.getAddress());
		address.setDescr(item.getAddress());
		address.setIsHave("0");
		// Sent under NearbyGroupPlaceActivity.TAG keyed by Address.TAG; back then stops the thread
		// and closes the screen.
		BFBroadcastUtil.sendBroadcast(this, NearbyGroupPlaceActivity.TAG, null,
				Address.TAG, address);
		back();
	}
	
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2,
			Object obj) {
		if (!isRefresh) {
			closeLoading();
		}

		// obj is null when the request threw in ReqThread, since msg.obj is then never set.
		if (obj != null) {
			PlacesResult result = (PlacesResult) obj;
			Result.StatusCode code = result.getStatusCode();
			
			// A non-OK status changes nothing, keeps the old token and only closes the refresh
			// indicator.
			if (code.equals(Result.StatusCode.OK)) {
				pageToken = result.getNextPageToken();
				List<Place> temp = result.getPlaces();
				
				if (temp != null && temp.size() > 0) {
					if (isRefresh) {
						if (page == 1) {
							poiItems.clear();
							poiItems.addAll(temp);
						} else {
							int nowcount = placeAdapter.getCount();
							poiItems.addAll(temp);
							// Scrolls to position nowcount + 1; with 20 rows shown and 20 added,
							// that is row 21, the second new one.
							placeListView.setSelection(nowcount + 1);
						}
					} else {
						// On the first load, the result list itself becomes poiItems and the list
						// view is built around it.
						poiItems = temp;
						initListView();
					}

					// Page 1 starts the snapshot again and later pages add to it, so clearing the
					// keyword shows every page loaded.
					if (page == 1) {
						poiItemsBack.clear();
					}
					poiItemsBack.addAll(temp);
					
					if (placeAdapter != null) {
						placeAdapter.notifyDataSetChanged();
					}
				} else {
					// An OK page with no places leaves both the list and the snapshot unchanged.
					showCustomShortToast(null, R.string.loadMoreNotHave, true);
				}
			}
		} else {
			showCustomShortToast("未获取到附近地点", 0, true);
		}

		refreshComplete();
	}
	
	@Override
	public void overloadOnReceive(String action, com.calnotia.modules.hessian.entity.Result result, String code,
			String desc, Object obj, Intent intent) {
	}

	@Override
	public void back() {
		// Stopping and nulling req first means onDestroy skips it. onDestroy still stops a thread
		// left running when the activity ends another way.
		if (req != null) {
			req.destroy();
			req = null;
		}
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (req != null) {
			req.destroy();
		}
		removeActivity(this);
	}

	/**
	 * A single worker that serves page tokens in queue order. The queue is a synchronized list
	 * because the UI thread adds to it while this thread removes from it; when it is empty, the
	 * loop sleeps 100 ms and checks again until stopped is set.
	 */
	private class ReqThread extends Thread {

		private boolean stopped = false;
		private String mapkey = "YOUR_GOOGLE_PLACES_API_KEY";
		private GooglePlaces googlePlaces;
		private double lat;
		private double lon;
		private List<String> types;
		private List<String> pageTokens;

		public ReqThread(double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
			googlePlaces = new GooglePlaces(mapkey);
			// Every type the library knows is requested, so results are not limited to one
			// category.
			types = googlePlaces.getAllTypes();
			pageTokens = Collections.synchronizedList(new LinkedList<String>());
		}

		@Override
		public void run() {
			while (!stopped) {
				if (pageTokens.size() > 0) {
					String pageToken;
					Message msg = new Message();
					try {
						pageToken = pageTokens.remove(0);
						// Each request is centred on the position fixed at construction, with 2000
						// as the radius.
						PlacesResult result = googlePlaces.getPlaces(types,2000,lat,lon,pageToken);
						msg.obj = result;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The message is sent even after an exception, with obj null, so every token
					// taken from the queue yields one message.
					getBaseHandler().sendMessage(msg);
				} else {
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * A null token is allowed and means the first page.
		 */
		public void add(String pageToken) {
			pageTokens.add(pageToken);
		}

		/**
		 * The loop sees the flag after its current request or sleep and exits, dropping any tokens
		 * still queued.
		 */
		public void destroy() {
			stopped = true;
		}
	}
}
