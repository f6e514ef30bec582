/*
 * Shows a shared map position and a short address for it, with the user's own position on the same
 * map. onCreate reads a "longitude#latitude" string from the intent under the key TAG and closes
 * the screen if it is missing or malformed. With good data it builds the map, places a marker on
 * the point and starts an asynchronous reverse-geocode whose callback fills the address banner.
 * Because the activity registers itself as the map's LocationSource, the map calls activate, which
 * pushes the user's position from the service's cached location, address or last fix. onPause
 * clears that listener through deactivate.
 */
package com.dortenix.bbqunhu.activity.message;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.core.BaseToast;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Result;

public class LocationActivity extends BaseActivity implements OnClickListener,
		LocationSource, OnGeocodeSearchListener {

	/**
	 * Also serves as the intent extra key under which callers pass the coordinate string.
	 */
	public static final String TAG = LocationActivity.class.getName();

	private MapView mapView;
	private AMap aMap;

	/**
	 * Set by activate and cleared by deactivate, so it is null while the activity is paused.
	 */
	private OnLocationChangedListener mListener;

	private Typeface tf;
	private TextView reminder;
	private ImageView back;
	private RelativeLayout reminderLayout;
	private GeocodeSearch geocoderSearch;

	/**
	 * Cached locations copied from the service in onCreate; activate tries aMapLocation first,
	 * then address, then lastLocation.
	 */
	private AMapLocation aMapLocation;

	private Address address;

	private Location lastLocation;

	/**
	 * Coordinates of the point being shown, parsed once in onCreate; they place the marker and
	 * feed the geocode query.
	 */
	private double latitude;
	private double longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);

		// Without a running service the typeface comes from the application, and the cached
		// locations stay null, so activate will only show a toast.
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}

		if (getMService() != null) {
			address = getMService().getAddress();
			aMapLocation = getMService().getAMapLocation();
			lastLocation = getMService().getLastLocation();
		}

		// back() only calls finish(), so onCreate keeps running; the if/else structure is what
		// stops initView and the map calls for bad data.
		if (getIntent().getStringExtra(TAG) == null) {
			showCustomShortToast("数据有误", 0, true);
			back();
		} else {
			// Index 0 is longitude and index 1 is latitude; e.g. "116.39#39.90" gives longitude
			// 116.39 and latitude 39.90.
			String[] lon2lat = getIntent().getStringExtra(TAG).split("#");
			if (lon2lat.length != 2) {
				// 坐标数据有误
				showCustomShortToast("数据有误", 0, true);
				back();
			} else {
				latitude = Double.parseDouble(lon2lat[1]);
				longitude = Double.parseDouble(lon2lat[0]);

				// Must run before the marker is added, because initView sets the content view and
				// obtains aMap.
				initView(savedInstanceState);

				geocoderSearch = new GeocodeSearch(this);
				geocoderSearch.setOnGeocodeSearchListener(this);
				LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
				// Reverse-geocodes the point with a radius of 2000 using the AMAP coordinate
				// system; the result arrives later in onRegeocodeSearched.
				RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 2000,
						GeocodeSearch.AMAP);
				geocoderSearch.getFromLocationAsyn(query);

				BitmapDescriptor bm = BitmapDescriptorFactory.fromResource(R.drawable.bt_jianqun_position);
				LatLng point = new LatLng(latitude, longitude);
				aMap.addMarker(new MarkerOptions().position(point).icon(bm));
			}
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// A non-zero code leaves the banner in its initial GONE state.
		if (rCode == 0) {// 返回成功
			if (result != null
					&& result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {

				RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();

				String address = regeocodeAddress.getFormatAddress();

				String province = regeocodeAddress.getProvince();

				// Province, city, district and township are stripped in turn so only the
				// street-level part remains, which is then shown followed by " 附近". Only the
				// province is replaced without a null or empty check.
				address = address.replace(province, "");

				String city = regeocodeAddress.getCity();

				if (city != null && !city.equals("")) {
					address = address.replace(city, "");
				}

				String district = regeocodeAddress.getDistrict();

				if (district != null && !district.equals("")) {
					address = address.replace(district, "");
				}

				String township = regeocodeAddress.getTownship();

				if (township != null && !township.equals("")) {
					address = address.replace(township, "");
				}

				reminderLayout.setVisibility(View.VISIBLE);
				reminder.setText(address + " 附近");
			} else {
				reminderLayout.setVisibility(View.GONE);
			}
		}
	}

	private void initView(Bundle savedInstanceState) {
		setContentView(R.layout.location_activity);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);

		reminderLayout = (RelativeLayout) findViewById(R.id.reminderLayout);
		// Kept hidden until a usable geocode result arrives.
		reminderLayout.setVisibility(View.GONE);

		reminder = (TextView) findViewById(R.id.reminder);

		mapView = (MapView) findViewById(R.id.map);
		// The MapView must get the saved state here and the lifecycle calls below, or the map is
		// not drawn or restored correctly.
		mapView.onCreate(savedInstanceState);

		// setUpMap registers this activity as the location source, and the map then calls
		// activate.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			finish();
		}
	}

	private void setUpMap() {
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);// 设置定位的类型为定位模式
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Dropping the listener stops activate's listener from being used while the screen is not
		// visible.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {

	}

	@Override
	public void overloadOnReceive(String action, Result result, String code,
			String desc, Object obj, Intent intent) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}

		removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishes the activity and then also passes the key to the default handling.
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void back() {
		finish();
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		if (aMapLocation != null) {
			BaseLog.log(TAG, "aMapLocation is not null");
			// The service's own fix is shown with the map's default location style.
			mListener.onLocationChanged(aMapLocation);// 显示系统小蓝点

			aMapLocation.getLatitude();
			aMapLocation.getLongitude();

		} else {
			BaseLog.log(TAG, "aMapLocation is null");

			// A location built from these coordinates is given to the map as the own position.
			AMapLocation location = new AMapLocation("gps");
			// Stored address coordinates are strings and are parsed; lastLocation is used only
			// when there is no address.
			if (address == null) {
				if (lastLocation == null) {
					BaseToast.showCustomShortToast(this, "获取位置失败,请检查定位设置", true);
					return;
				}

				location.setLatitude(lastLocation.getLatitude());
				location.setLongitude(lastLocation.getLongitude());

			} else {
				location.setLatitude(Double.parseDouble(address.getLatitude()));
				location.setLongitude(Double.parseDouble(address.getLongitude()));
			}
			mListener.onLocationChanged(location);

			// The custom icon and translucent blue accuracy circle apply only to this fallback
			// position.
			MyLocationStyle myLocationStyle = new MyLocationStyle();
			myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
			myLocationStyle.strokeColor(Color.BLACK);
			myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
			myLocationStyle.strokeWidth(0.1f);
			aMap.setMyLocationStyle(myLocationStyle);
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
	}

}
