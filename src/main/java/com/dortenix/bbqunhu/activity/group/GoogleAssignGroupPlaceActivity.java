/*
 * Lets the user pick a place on a Google map and broadcasts it as an Address entity for
 * AssignGroupPlaceActivity. onCreate takes up to three starting positions from the service, and
 * initView fetches the map and registers the activity as its location source. The map then calls
 * activate, which centres the camera and only then enables long presses. Each long press drops a
 * marker and starts a thread running run(), which reverse-geocodes lat and lon and hands the
 * result to handler on the UI thread. The name filled in there is checked by onClick and written
 * out by saveData, which also finishes the activity.
 */
package com.dortenix.bbqunhu.activity.group;

import android.app.Dialog;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.core.BaseToast;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.util.BFBroadcastUtil;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFLoadingDialogUtil;

import java.io.IOException;
import java.util.List;

/**
 * 地点选择GoogleAssign
 */
public class GoogleAssignGroupPlaceActivity extends FragmentActivity implements
		Runnable, View.OnClickListener, LocationSource,
		GoogleMap.OnMapLongClickListener {

	public static final String TAG = GoogleAssignGroupPlaceActivity.class.getName();

	/**
	 * Message codes that run() sends and handler tells apart: 0 for a failed or empty lookup, 1
	 * for a result.
	 */
	public static final int WHAT_FAIL = 0;
	public static final int WHAT_SUCCEED = WHAT_FAIL + 1;

	private Dialog loading;

	private Typeface tf;
	private MApplication app;
	private ImageView back;
	private LinearLayout confirmLayout;
	private RelativeLayout reminderLayout;
	private EditText addressName;
	private ImageView delete;
	private RelativeLayout addressNameLayout;

	private GoogleMap googleMap;

	private LocationSource.OnLocationChangedListener mListener;

	/**
	 * Filled by run() from the first geocoder result, cleared by each long press. saveData reads
	 * province, city, country and address lines from it.
	 */
	private Address selectedAddress;

	/**
	 * The long-pressed point, 0 until the first press. run() reads these on its worker thread and
	 * saveData stores them; activate declares locals with the same names and never touches these
	 * fields.
	 */
	private double lat;
	private double lon;

	private AMapLocation aMapLocation;
	private Location lastLocation;
	private com.calnotia.modules.hessian.entity.Address address;

	// 当前地址转换对象
	private Geocoder geocoder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// addActivity here and removeActivity in onDestroy keep the application's list of
		// activities in step.
		app = (MApplication) getApplication();
		app.addActivity(this);
		MService mService = app.getService();
		if (mService == null) {
			tf = app.getTf();
		} else {
			tf = app.getTf();
			// These three feed activate(), which prefers aMapLocation, then address, then
			// lastLocation. Without the service all three stay null.
			address = mService.getAddress();
			aMapLocation = mService.getAMapLocation();
			lastLocation = mService.getLastLocation();
		}
		// Shared with run(), which calls it on the worker thread.
		geocoder = new Geocoder(this);
		initView();
	}

	private void initView() {
		setContentView(R.layout.cg_1_googleassignplace_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);

		confirmLayout = (LinearLayout) findViewById(R.id.confirmLayout);
		confirmLayout.setOnClickListener(this);
		TextView confirmStr = (TextView) findViewById(R.id.confirmStr);
		confirmStr.setTypeface(tf);

		// If no map is returned, the else branch below finishes the activity.
		googleMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.googleMap)).getMap();

		addressNameLayout = (RelativeLayout) findViewById(R.id.addressNameLayout);
		addressNameLayout.setVisibility(View.GONE);

		addressName = (EditText) findViewById(R.id.addressName);
		addressName.setTypeface(tf);


		delete = (ImageView) findViewById(R.id.delete);
		delete.setOnClickListener(this);

		reminderLayout = (RelativeLayout) findViewById(R.id.reminderLayout);
		reminderLayout.setVisibility(View.GONE);

		if (googleMap != null) {
			BaseLog.log(TAG, "googleMap is not null");
			googleMap.setLocationSource(this);
			// Enabling my-location is what makes the map call activate with its listener.
			googleMap.setMyLocationEnabled(true);
		} else {
			BaseLog.log(TAG, "googleMap is null");
			// Without a map, the activity finishes, shows a toast and broadcasts under this
			// class's TAG with no payload.
			finish();
			BaseToast.showCustomShortToast(this, "手机暂未支持Google地图", true);
			BFBroadcastUtil.sendBroadcast(this, TAG, null);
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		// 仅用于移动镜头的初始坐标
		double lat;
		double lon;
		if (aMapLocation != null) {
			BaseLog.log(TAG, "aMapLocation is not null");
			// Only the AMap fix is passed to the map's listener; the saved address and the last
			// location are shown with a marker instead.
			mListener.onLocationChanged(aMapLocation);
			lat = aMapLocation.getLatitude();
			lon = aMapLocation.getLongitude();
		} else {
			BaseLog.log(TAG, "aMapLocation is null");
			if (address == null) {
				if (lastLocation == null) {
					BaseToast.showCustomShortToast(this, "获取位置失败,请检查定位设置",
							true);
					// Returning here skips the camera move and the long-press listener, so no
					// point can be picked on this screen.
					return;
				} else {
					lat = lastLocation.getLatitude();
					lon = lastLocation.getLongitude();
				}
			} else {
				// parseDouble throws on a null or non-numeric coordinate string, and nothing here
				// catches it.
				lat = Double.parseDouble(address.getLatitude());
				lon = Double.parseDouble(address.getLongitude());
			}
			googleMap.addMarker(new MarkerOptions().position(
					new LatLng(lat, lon)).icon(
					BitmapDescriptorFactory
							.fromResource(R.drawable.location_marker)));
		}
		// The camera jumps to the point at once and then animates to zoom level 15.
		CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(lat, lon));
		googleMap.moveCamera(center);
		CameraUpdate zoom=CameraUpdateFactory.zoomTo(15);
		googleMap.animateCamera(zoom);   
		googleMap.setOnMapLongClickListener(this);
		addressNameLayout.setVisibility(View.GONE);
		reminderLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void deactivate() {
		mListener = null;
	}

	@Override
	public void onMapLongClick(LatLng latlng) {

		lat = latlng.latitude;
		lon = latlng.longitude;
		// The earlier point's address must not be saved with this one's coordinates.
		selectedAddress = null;
		BaseLog.log(TAG, "lat:" + lat);
		BaseLog.log(TAG, "lon:" + lon);
		// Clearing removes the previous pick and the starting marker, so at most one marker
		// stands.
		googleMap.clear();
		googleMap.addMarker(new MarkerOptions().position(
				new LatLng(lat, lon)).icon(BitmapDescriptorFactory
				.fromResource(R.drawable.bt_jianqun_position)));
		// The lookup blocks, so run() goes on a thread of its own and reports through handler, which
		// works on the UI thread.
		showloading();
		new Thread(this).start();
	}

	private void showloading() {
		loading = BFLoadingDialogUtil.createLoadingDialog(this,
				"正在获取地点信息...", false,tf);
		loading.show();
	}

	/**
	 * Nulling the field after dismissal makes later calls do nothing, so both the handler and
	 * onDestroy may call this.
	 */
	private void closeLoading() {
		if (loading != null) {
			loading.dismiss();
			loading.cancel();
			loading = null;
		}
	}

	@Override
	public void run() {
		try {
			// At most one result is asked for. Address line 2 becomes the suggested name, or "" if
			// it is missing. An empty list counts as a failure.
			List<Address> listAddresses = geocoder.getFromLocation(lat, lon, 1);
			if (null != listAddresses && listAddresses.size() > 0) {
				// getAddressLine returns null when the result has fewer than three lines, and the
				// check below turns that into "".
				String addressLine2 = listAddresses.get(0).getAddressLine(2);
				selectedAddress = listAddresses.get(0);
				if (addressLine2 == null || addressLine2.equals("")) {
					addressNameVal = "";
				} else {
					addressNameVal = addressLine2;
				}
				handler.sendEmptyMessage(WHAT_SUCCEED);
			} else {
				handler.sendEmptyMessage(WHAT_FAIL);
			}
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(WHAT_FAIL);
		}

	}

	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			finish();
		} else if (confirmLayout != null && confirmLayout.equals(v)) {
			BFDeviceUtil.hiddenKeyboard(this, addressName);
			// The name must be non-empty and at most 20 chars long; for example, a 21-character
			// name only shows a toast and nothing is saved.
			if (!addressName.getText().toString().equals("")) {
				if (addressName.getText().toString().length() > 20) {
					BaseToast.showCustomShortToast(this, "地点名称过长", true);
				} else {
					saveData();
				}
			} else {
				BaseToast.showCustomShortToast(this, "输入地点名称", true);
			}
		} else if (delete != null && delete.equals(v)) {
			// Deletes the one character before the cursor. At position 0 nothing happens, and with
			// a selection only the character before its start goes.
			int index = addressName.getSelectionStart();
			if (index > 0) {
				addressName.getText().delete(index - 1, index);
			}
		}
	}

	/**
	 * Builds the entity from the typed name and the picked point, with type "0" and isHave "1".
	 */
	private void saveData() {
		com.calnotia.modules.hessian.entity.Address address = new com.calnotia.modules.hessian.entity.Address();
		address.setName(addressName.getText().toString());
		address.setLatitude(String.valueOf(lat));
		address.setLongitude(String.valueOf(lon));
		address.setType("0");
		// When the lookup failed there is no address, and only the name and coordinates are saved.
		if (selectedAddress != null) {
			address.setProvince(selectedAddress.getAdminArea());
			address.setCity(selectedAddress.getLocality());

			String addressLine2 = selectedAddress.getAddressLine(2);
			String addressLine1 = selectedAddress.getAddressLine(1);
			// With no third line, the second line becomes the street and the description is
			// country, province and city run together without separators. Otherwise the third line
			// is both the street and the end of the description.
			if (addressLine2 == null || addressLine2.equals("")) {
				address.setStreet(addressLine1);
				address.setDescr(selectedAddress.getCountryName()
						+ selectedAddress.getAdminArea()
						+ selectedAddress.getLocality());
			} else {
				address.setStreet(addressLine2);
				address.setDescr(selectedAddress.getCountryName()
						+ selectedAddress.getAdminArea()
						+ selectedAddress.getLocality() + addressLine2);
			}
		}
		address.setIsHave("1");
		// The Address goes out under AssignGroupPlaceActivity.TAG, keyed by Address.TAG, before
		// this screen closes.
		BFBroadcastUtil.sendBroadcast(this, AssignGroupPlaceActivity.TAG, null,
				com.calnotia.modules.hessian.entity.Address.TAG, address);
		finish();
	}

	/**
	 * Written on the worker thread before the message is sent, and read by handler when it
	 * arrives.
	 */
	private String addressNameVal = "";

	/**
	 * Created during field initialisation on the UI thread with no explicit Looper, so its
	 * messages are handled on that thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Both outcomes show the confirm button and the name field and hide the reminder. On
			// failure the field is emptied and shows the prompt.
			confirmLayout.setVisibility(View.VISIBLE);
			addressNameLayout.setVisibility(View.VISIBLE);
			reminderLayout.setVisibility(View.GONE);
			closeLoading();
			// The second branch runs only for WHAT_FAIL; any other code leaves the field as it is.
			if (msg.what == WHAT_SUCCEED) {
				addressName.setText(addressNameVal);
			} else if (msg.what == WHAT_FAIL) {
				addressName.setText("");
				addressName.setHint("输入地点名称");
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still under way finds no dialog left to close.
		closeLoading();
		// Clears the listener that the map handed to activate.
		deactivate();
		googleMap = null;
		app.removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes here, and the event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
