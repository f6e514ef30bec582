/*
 * Lets the user mark a place by long-pressing an AMap map, reverse-geocodes that point into an
 * editable place name, and broadcasts the chosen Address before finishing. onCreate reads any
 * cached address and locations from the service and builds the views, and the map calls activate
 * once the location layer is enabled. activate centres the location dot, then registers the click,
 * long-press and camera listeners. Each long press stores lat and lon, drops the old geocode
 * result and starts an async query. onRegeocodeSearched fills the name field and shows the confirm
 * button, and confirming validates the name before saveData broadcasts the result under TAG.
 */
package com.dortenix.bbqunhu.activity.group;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.core.BaseToast;
import com.dortenix.bbqunhu.util.BFBroadcastUtil;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Result;

/**
 * @name：指定化某个位置输入地点名称
 * 页面效果：长按地图定位地点。
 */
public class AssignGroupPlaceActivity extends BaseActivity implements TextWatcher,LocationSource,
AMap.OnMapClickListener, AMap.OnMapLongClickListener, AMap.OnCameraChangeListener, GeocodeSearch.OnGeocodeSearchListener, View.OnClickListener{
	
	public static final String TAG = AssignGroupPlaceActivity.class.getName();
	private ImageView back;//返回按钮
	/**
	 * Marker icon, rebuilt on each long press; the last one created is recycled in onDestroy.
	 */
	private BitmapDescriptor bm;//定位标志符号
	//输入信息部分
	private EditText addressName;//地点名称
	private ImageView delete;//删除
	private RelativeLayout addressNameLayout;//地点布局
	private RelativeLayout reminderLayout;//提示
	private LinearLayout confirmLayout;//确认布局
	private MapView mapView;//地图视图
	private AMap aMap;//地图
	/**
	 * Cached address from the service, used only as a fallback starting position in activate;
	 * saveData builds its own local Address.
	 */
	private Address address;
	/**
	 * Coordinates of the current selection: set by the activate fallback, overwritten by every
	 * long press, and written by saveData.
	 */
	private double lat;
	private double lon;
	private AMapLocation aMapLocation;
	private Location lastLocation;
	private LocationSource.OnLocationChangedListener mListener;
	private GeocodeSearch geocoderSearch;//根据经纬度计算地址
	/**
	 * Set only by a successful reverse geocode and cleared on each long press, so saveData copies
	 * details only for the point the name was suggested for.
	 */
	private RegeocodeAddress regeocodeAddress;//地址内容
	private Typeface tf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		// With no service, only the typeface is loaded and all three location fields stay null.
		// activate then shows the failure toast and returns before any map listener is registered.
		if(this.getMService()==null){
			tf = this.getMApplication().getTf();
		}else{
			tf = this.getMService().getTf();
			this.address = this.getMService().getAddress();
			this.aMapLocation = this.getMService().getAMapLocation();
			this.lastLocation = this.getMService().getLastLocation();
		}
		this.initView(savedInstanceState);
		
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
	}

	private void initView(Bundle savedInstanceState){
		this.setContentView(R.layout.cg_1_assignplace_activity);
		//返回
		back = (ImageView)this.findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView topTitle = (TextView)this.findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		//确定
		confirmLayout = (LinearLayout)this.findViewById(R.id.confirmLayout);
		confirmLayout.setOnClickListener(this);
		TextView confirmStr = (TextView)this.findViewById(R.id.confirmStr);
		confirmStr.setTypeface(tf);
		//地图
		mapView = (MapView)this.findViewById(R.id.map);
		mapView.setVisibility(View.VISIBLE);
		// The MapView needs every lifecycle call forwarded to it: onCreate here, and onResume,
		// onPause, onSaveInstanceState and onDestroy below.
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		
		//输入信息
		addressNameLayout = (RelativeLayout)this.findViewById(R.id.addressNameLayout);
		addressName = (EditText)this.findViewById(R.id.addressName);
		addressNameLayout.setVisibility(View.GONE);
		addressName.setTypeface(tf);
		addressName.addTextChangedListener(this);
		//删除
		delete = (ImageView)this.findViewById(R.id.delete);
		delete.setOnClickListener(this);
		//提示
		reminderLayout = (RelativeLayout)this.findViewById(R.id.reminderLayout);
		reminderLayout.setVisibility(View.GONE);
		TextView reminder = (TextView)this.findViewById(R.id.reminder);
		reminder.setTypeface(tf);
		
		if (aMap == null) {
			aMap = mapView.getMap();
            setUpMap();
	    }
	}
	
	@Override
	public void afterTextChanged(Editable arg0) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
	    // The location source has to be set before the location layer is enabled, so that enabling
	    // it reaches this class's activate.
	    aMap.setLocationSource(this);// 设置定位监听
	    aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
	    aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，
	    aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
	}
	
	/**
	 * 定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// Starting position, in order of preference: the service's AMapLocation, then the cached
		// address (parsed with Double.parseDouble, which throws on non-numeric text), then the
		// last Location.
		if(aMapLocation!=null){
			BaseLog.log(TAG,"aMapLocation is not null");
			mListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
		}else{
			BaseLog.log(TAG,"aMapLocation is null");
			if(address==null){
				if(lastLocation==null){
					BaseToast.showCustomShortToast(this, "获取位置失败,请检查定位设置", true);
					// Returning here skips listener registration below, so long presses are not
					// handled for the rest of this screen.
					return;
				}else{
					this.lat = lastLocation.getLatitude();
					this.lon = lastLocation.getLongitude();
				}
			}else{
				this.lat = Double.parseDouble(address.getLatitude());
				this.lon = Double.parseDouble(address.getLongitude());
			}
			// Builds a synthetic location carrying only latitude and longitude, just to place the
			// dot.
			aMapLocation = new AMapLocation("gps");
			aMapLocation.setLatitude(lat);
			aMapLocation.setLongitude(lon);
			mListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
		}
		aMap.setOnMapClickListener(this);
		aMap.setOnMapLongClickListener(this);
		aMap.setOnCameraChangeListener(this);
		
		addressNameLayout.setVisibility(View.GONE);
		reminderLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Drops the map's listener; activate stores a new one when the layer starts again.
		mListener = null;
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
	}
	
	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		if(bm!=null){
			bm.recycle();
			bm = null;
		}
		// Pairs with addActivity in onCreate.
		AssignGroupPlaceActivity.this.removeActivity(AssignGroupPlaceActivity.this);
	}

	/**
	 * 地图单击
	 */
	@Override
	public void onMapClick(LatLng arg0) {
	}

	/**
	 * 地图长按
	 */
	@Override
	public void onMapLongClick(LatLng point) {
		// Confirm stays hidden until onRegeocodeSearched runs for this point.
		confirmLayout.setVisibility(View.GONE);
		
		addressNameLayout.setVisibility(View.GONE);
		addressName.setText("");
		reminderLayout.setVisibility(View.VISIBLE);
		// The earlier point's address must not be saved with this one's coordinates.
		regeocodeAddress = null;
		
		// Clearing first keeps exactly one marker on the map.
		aMap.clear();
		bm = BitmapDescriptorFactory.fromResource(R.drawable.bt_jianqun_position);
        aMap.addMarker(new MarkerOptions().position(point).icon(bm));
		lat = point.latitude;
		lon = point.longitude;
		BaseLog.log(TAG,"lat:"+lat);
		BaseLog.log(TAG,"lon:"+lon);
		// Closed at the start of onRegeocodeSearched.
		this.showLoading(this, "正在获取地点信息...", 0);
		LatLonPoint latLonp = new LatLonPoint(lat, lon);
		getAddress(latLonp);
	}
	
	/**
	 * 根据经纬度计算地址
	 * @param latLonPoint
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		// Asks for addresses within 2000 metres of the point, in AMap coordinates; the answer
		// arrives in onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 2000,
				GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		this.closeLoading();
		// Only rCode 0 is handled as success. Every other code, and an empty result, leaves the field
		// empty with the prompt shown.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				regeocodeAddress = result.getRegeocodeAddress();
				String address = regeocodeAddress.getFormatAddress();
				
				// Strips the region parts from the formatted address so a shorter name remains,
				// for example "ProvCityDistTownRoad 5" with province "Prov", city "City", district
				// "Dist" and township "Town" becomes "Road 5". replace removes every occurrence,
				// including ones later in the string.
				String province = regeocodeAddress.getProvince();
				if(province!=null&&!province.equals("")){
					address = address.replace(province,"");
				}
				
				String city = regeocodeAddress.getCity();
				if(city!=null&&!city.equals("")){
					address = address.replace(city,"");
				}
				String district = regeocodeAddress.getDistrict();
				if(district!=null&&!district.equals("")){
					address = address.replace(district,"");
				}
				String township = regeocodeAddress.getTownship();
				if(township!=null&&!township.equals("")){
					address = address.replace(township,"");
				}
				addressNameLayout.setVisibility(View.VISIBLE);
				addressName.setText(address);
				reminderLayout.setVisibility(View.GONE);
			} else {
				// No usable address: show an empty field with a hint so the user types a name.
				addressNameLayout.setVisibility(View.VISIBLE);
				addressName.setHint("输入地点名称");
				reminderLayout.setVisibility(View.GONE);
			}
		}else{
			addressNameLayout.setVisibility(View.VISIBLE);
			addressName.setHint("输入地点名称");
			reminderLayout.setVisibility(View.GONE);
		}
		// Confirm reappears after every result, whether it succeeded or failed.
		confirmLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String explains, Object data, Intent intent) {
	}

	@Override
	public void back() {
		this.finish();
	}

	@Override
	public void onClick(View v) {
		if(back!=null&&back.equals(v)){
			this.back();
		}else if(confirmLayout!=null&&confirmLayout.equals(v)){
			// A name must be non-empty and at most 20 characters: 20 characters are accepted, 21
			// are rejected with a toast.
			if(!addressName.getText().toString().equals("")){
				if(addressName.getText().toString().length()>20){
					this.hiddenKeyboard(addressName);
					this.showCustomShortToast("地点名称过长", 0, true);
				}else{
					saveData();
				}
			}else{
				this.hiddenKeyboard(addressName);
				this.showCustomShortToast("输入地点名称", 0, true);
			}
		}else if(delete!=null&&delete.equals(v)){
			// Only empties the field; the marker and coordinates stay as they are.
			addressName.setText("");
		}
	}
	
	private void saveData(){
		Address address = new Address();
		address.setName(addressName.getText().toString());
		address.setLatitude(String.valueOf(lat));
		address.setLongitude(String.valueOf(lon));
		address.setType("0");
		// 逆地理编码失败时没有地址内容，只保存名称和经纬度
		if(regeocodeAddress!=null){
			address.setProvince(regeocodeAddress.getProvince());
			// City falls back to the province when the geocoder returns an empty or null city.
			address.setCity(regeocodeAddress.getCity()!=null&&!regeocodeAddress.getCity().equals("")?regeocodeAddress.getCity():regeocodeAddress.getProvince());
			address.setStreet(regeocodeAddress.getFormatAddress());
			address.setDescr(regeocodeAddress.getFormatAddress());
		}
		address.setIsHave("1");
		// CreateGroup_1_Activity matches this TAG as the action and reads the Address from the
		// Address.TAG extra.
		BFBroadcastUtil.sendBroadcast(this, TAG, null, Address.TAG, address);
		this.back();
	}
}
