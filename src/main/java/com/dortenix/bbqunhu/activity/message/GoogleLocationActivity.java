/*
 * Shows a received location on a Google map beside the user's own position. onCreate parses the
 * intent extra keyed by TAG as "longitude#latitude" and marks that destination. It starts a
 * background reverse-geocoder lookup whose result the handler turns into a "nearby" banner. The
 * activity is also the map's LocationSource: activate centres and zooms the camera on the user's
 * position, taken from the service's AMap fix, its stored address or its last Location, in that
 * order. When no map is available, initView closes the screen, shows a toast and broadcasts the
 * raw message under TAG.
 */
package com.dortenix.bbqunhu.activity.message;

import android.graphics.Typeface;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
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
import com.calnotia.modules.hessian.entity.Address;

import java.io.IOException;
import java.util.List;

public class GoogleLocationActivity extends FragmentActivity implements Runnable, View.OnClickListener, LocationSource {

    public static final String TAG = GoogleLocationActivity.class.getName();

    /**
     * Codes run sends to handler: success shows the banner with the geocoded address, failure
     * hides it.
     */
    public static final int WHAT_FAIL = 0;
    public static final int WHAT_SUCCEED = 1;

    private Typeface tf;
    private ImageView back;
    private double latitude;
    private double longitude;
    private RelativeLayout reminderLayout;
    private TextView reminder;
    /**
     * Written by the geocoder thread just before it sends WHAT_SUCCEED; handler reads it only
     * after that message arrives.
     */
    private String addressNameVal;
    private GoogleMap googleMap;
    private Address address;
    private AMapLocation aMapLocation;
    private Location lastLocation;
    private Geocoder geocoder;
    /**
     * Raw intent extra in the form "longitude#latitude", kept so initView can broadcast it when no
     * map is available.
     */
    private String message;
    private LocationSource.OnLocationChangedListener mListener;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and can touch views that the geocoder thread must not.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_SUCCEED) {
                reminderLayout.setVisibility(RelativeLayout.VISIBLE);
                reminder.setText(addressNameVal + " 附近");
            } else if (msg.what == WHAT_FAIL) {
                reminderLayout.setVisibility(RelativeLayout.GONE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取服务
        MApplication mApplication = (MApplication) getApplication();
        MService mService = mApplication.getService();
        // Without the service only the typeface is set; address, aMapLocation and lastLocation
        // stay null, so activate ends at its "location failed" toast.
        if (mService == null) {
            tf = mApplication.getTf();
        } else {
            tf = mService.getTf();
            address = mService.getAddress();
            aMapLocation = mService.getAMapLocation();
            lastLocation = mService.getLastLocation();
        }
        geocoder = new Geocoder(this);
        message = getIntent().getStringExtra(TAG);
        // Example: "116.39#39.91" gives longitude 116.39 from index 0 and latitude 39.91 from
        // index 1; a string without "#" throws at index 1.
        String[] lon2lat = message.split("#");
        latitude = Double.parseDouble(lon2lat[1]);
        longitude = Double.parseDouble(lon2lat[0]);

        // initView assigns googleMap, which the destination marker below relies on, so it must run
        // first. Without a map it has already closed the screen.
        initView();
        if (googleMap == null) {
            return;
        }

        // 获取位置的详细信息
        new Thread(this).start();
        // 设置目的地
        googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.bt_jianqun_position)));
    }

    private void initView() {
        setContentView(R.layout.googlelocation_activity);
        // 返回图标
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        // 标题
        TextView topTitle = (TextView) findViewById(R.id.topTitle);
        topTitle.setTypeface(tf);

        reminderLayout = (RelativeLayout) findViewById(R.id.reminderLayout);
        reminderLayout.setVisibility(RelativeLayout.GONE);

        reminder = (TextView) findViewById(R.id.reminder);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googleMap);
        // getMap can return null; the else branch then closes the screen rather than letting later
        // calls use a null map.
        googleMap = mapFragment.getMap();
        if (googleMap != null) {
            BaseLog.log(TAG, "googleMap is not null");
            // Once the my-location layer is enabled, the map calls activate with its listener,
            // which is where the camera gets positioned.
            googleMap.setLocationSource(this);
            // 显示我的位置
            googleMap.setMyLocationEnabled(true);
        } else {
            BaseLog.log(TAG, "googleMap is null");
            // finish only schedules the close, so the toast and broadcast after it still run, and
            // onCreate then returns on the null map.
            finish();
            BaseToast.showCustomShortToast(GoogleLocationActivity.this, "手机暂未支持Google地图", true);
            BFBroadcastUtil.sendBroadcast(GoogleLocationActivity.this, TAG, "message", message);
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        double lat = 0;
        double lon = 0;

        // 自己的位置：以自己当前位置定位
        if (aMapLocation != null) {
            BaseLog.log(TAG, "aMapLocation is not null");
            mListener.onLocationChanged(aMapLocation);
            lat = aMapLocation.getLatitude();
            lon = aMapLocation.getLongitude();
        } else {
            BaseLog.log(TAG, "aMapLocation is null");
            if (address == null) {
                if (lastLocation == null) {
                    BaseToast.showCustomShortToast(this, "获取位置失败,请检查定位设置", true);
                    // With no position at all the camera is left where it is.
                    return;
                } else {
                    lat = lastLocation.getLatitude();
                    lon = lastLocation.getLongitude();
                }
            } else {
                // The stored address keeps its coordinates as strings; a non-numeric value throws
                // NumberFormatException here.
                lat = Double.parseDouble(address.getLatitude());
                lon = Double.parseDouble(address.getLongitude());
            }

            googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).icon(
                    BitmapDescriptorFactory.fromResource(R.drawable.location_marker)));
        }

        // The camera jumps to the user's own position, not the destination, and then animates to
        // zoom level 15.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(lat, lon));
        googleMap.moveCamera(cameraUpdate);
        cameraUpdate = CameraUpdateFactory.zoomTo(15);
        googleMap.animateCamera(cameraUpdate);
    }

    @Override
    public void deactivate() {
        // The map calls this when it stops using the location source; activate sets the listener
        // again.
        mListener = null;
    }

    @Override
    public void run() {
        // onCreate starts this on a thread of its own, so the geocoder lookup does not block the UI
        // thread; handler shows the result there.
        try {
            // Reverse-geocodes the destination coordinates from the intent, asking for at most one
            // result.
            List<android.location.Address> list = geocoder.getFromLocation(latitude, longitude, 1);
            if (list != null && list.size() > 0) {
                // Takes the third address line (index 2); when it is missing or empty, and
                // likewise on an empty result list, no message is sent and the banner stays hidden
                // as initView left it.
                String addressLine = list.get(0).getAddressLine(2);
                if (addressLine != null && !addressLine.equals("")) {
                    addressNameVal = addressLine;
                    handler.sendEmptyMessage(WHAT_SUCCEED);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException sends WHAT_FAIL.
            handler.sendEmptyMessage(WHAT_FAIL);
        }
    }

    @Override
    public void onClick(View v) {
        if (back != null && back.equals(v)) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and still passes the key on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
