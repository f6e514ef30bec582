/*
 * Long-running Android service that holds app-wide state: the logged-in user, kept in memory and
 * mirrored to row id 1 of the user table, plus a shared typeface, province and city lists, asset
 * name lists and the latest location. onCreate builds the Hessian client, starts the Sender and
 * Receiver tasks on a cached thread pool and asks AMap for a location fix. onStart registers one
 * broadcast receiver for reminder, notification, network, GPS and device-error actions, then loads
 * the reminder sounds and asset lists. Other code reaches the service through the static instance,
 * which is set in onCreate and cleared in onDestroy. The network type that NetReceiver broadcasts
 * sets the Hessian timeout: 20 s on mobile and 10 s on other connections.
 */
package com.dortenix.bbqunhu.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.DeviceErrorActivity;
import com.dortenix.bbqunhu.activity.LaunchActivity;
import com.dortenix.bbqunhu.activity.ProvinceService;
import com.dortenix.bbqunhu.bean.CityBean;
import com.dortenix.bbqunhu.bean.DeviceBean;
import com.dortenix.bbqunhu.bean.GroupSettingsBean;
import com.dortenix.bbqunhu.bean.ProvinceBean;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.cache.ACache;
import com.dortenix.bbqunhu.core.BaseDataBase;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFBroadcastUtil;
import com.dortenix.bbqunhu.util.BFGpsUtil;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.User;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Extending OrmLiteBaseService makes getHelper() return the BaseDataBase helper that supplies
 * every DAO used here; the interfaces route AMap location callbacks and MediaPlayer prepare and
 * completion events back to this instance.
 */
@SuppressLint("NewApi")
public class MService
                extends
                OrmLiteBaseService<BaseDataBase>
                implements AMapLocationListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    
    public static final String TAG = MService.class.getName();
    /**
     * VALIDATECODE is the broadcast action for the countdown, and SECOND is the extra key that
     * carries the remaining seconds.
     */
    public static final String SECOND = "second";
    public static final String VALIDATECODE = "validateCode";
    
    /**
     * The next five actions are the ones baseBroadcastReceiver handles; GPS is the system action
     * for a provider change, and GPS_INTERIOR is an in-app action that triggers the same location
     * restart.
     */
    public static final String REMIND_GROUP = "remindGroup";
    public static final String REMIND_PEOPLE = "remindPeople";
    public static final String NOTIFICATION = "showNotification";
    public static final String GPS = "android.location.PROVIDERS_CHANGED";
    public static final String GPS_INTERIOR = "RESET_LOCATION";
    
    public static final String DEVICE_ERROR = "deviceError";
    
    public static final String FONT_PATH = "fonts/FZLTHJW.TTF";
    
    /**
     * Volatile because the countdown thread clears it while other threads read it through
     * getValidateCodeStatus.
     */
    private volatile boolean validateCodeStatus = false;
    private int second;
    
    private User user;
    private UserBean ub;
    
    public boolean getValidateCodeStatus() {
        return validateCodeStatus;
    }
    
    public int getSecond() {
        return second;
    }
    
    /**
     * Starts a one-second countdown unless one is already running. From 60, the loop decrements
     * before each broadcast, so receivers get 59, 58, ... 0, -1, one per second, and the flag goes
     * false after the value -1 is sent.
     */
    public void startValidateThread() {
        if (!validateCodeStatus) {
            validateCodeStatus = true;
            second = 60;
            Thread t = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    while (second >= 0) {
                        second--;
                        BFBroadcastUtil.sendBroadcast(MService.this, VALIDATECODE, SECOND, second);
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    validateCodeStatus = false;
                }
            });
            t.start();
        }
    }
    
    /**
     * Loads the user lazily from row 1 on first use; the result stays null while that row is
     * missing.
     */
    public synchronized User getCurrentUser() {
        if (user == null) {
            UserBean ub = queryUserBean();
            if (ub != null) {
                user = UserBean.userBeanToUser(ub);
            }
        }
        return user;
    }
    
    /** 注销：清空本地用户的登录令牌，丢掉内存中的用户，之后 getCurrentUser 读库中的行 */
    public synchronized void logout() {
        try {
            Dao<UserBean, Integer> udao = getHelper().getUserDao();
            // Only userToken on row id 1 changes. The update returns the number of rows
            // changed, so rs is 0 when that row is absent.
            UpdateBuilder<UserBean, Integer> builder = udao.updateBuilder();
            // 清空本地用户的登录令牌
            builder.updateColumnValue("userToken", "");
            builder.where().eq("id", 1);
            PreparedUpdate<UserBean> stmt = builder.prepare();
            String sql = stmt.getStatement();
            BaseLog.log(TAG, "sql:" + sql);
            int rs = udao.update(stmt);
            BaseLog.log(TAG, "rs:" + rs);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Runs even when the update threw, since the catch only logs.
        user = null;
        // Reloads row 1, now with an empty token, and writes it back through setUb so the cached
        // UserBean matches the table.
        setUb(queryUserBean());
    }
    
    /**
     * Row id 1 is the only user row this service reads or writes; the result is null when the row
     * is absent or the query throws.
     */
    public UserBean queryUserBean() {
        UserBean ub = null;
        try {
            ub = getHelper().getUserDao().queryForId(1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ub;
    }
    
    /**
     * Replaces the in-memory user and persists the converted bean, so getCurrentUser and getUb
     * return the same account.
     */
    public synchronized void setUser(User user) {
        this.user = user;
        UserBean ub = UserBean.userToUserBean(user);
        setUb(ub);
    }
    
    /**
     * Derived lazily, preferring the in-memory user and falling back to row 1 when no user is set.
     */
    public UserBean getUb() {
        if (ub == null) {
            if (user == null) {
                ub = queryUserBean();
            } else {
                ub = UserBean.userToUserBean(user);
            }
        }
        return ub;
    }
    
    /**
     * createOrUpdate inserts or updates by the bean's own id; the read of row 1 happens first so
     * its stored messageWarm can be carried over before the write.
     */
    public void setUb(UserBean ub) {
        this.ub = ub;
        try {
            // 保留数据库中已存的messageWarm值
            UserBean ubTemp = getHelper().getUserDao().queryForId(1);
            if (ubTemp != null && ubTemp.getMessageWarm() != null) {
                ub.setMessageWarm(ubTemp.getMessageWarm());
            }
            getHelper().getUserDao().createOrUpdate(ub);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private ExecutorService exe;
    private Sender sender;
    private Receiver receiver;
    
    public Sender getSender() {
        BaseLog.log(TAG, "sender:" + sender);
        return sender;
    }
    
    public Receiver getReceiver() {
        return receiver;
    }
    
    private Typeface tf;
    
    /**
     * getTf and createTypeface share the same lazy load from FONT_PATH; onCreate calls
     * createTypeface, so getTf normally returns the cached face.
     */
    public Typeface getTf() {
        if (tf == null) {
            tf = Typeface.createFromAsset(getAssets(), FONT_PATH);
        }
        return tf;
    }
    
    public void setTf(Typeface tf) {
        this.tf = tf;
    }
    
    public void createTypeface() {
        if (tf == null) {
            tf = Typeface.createFromAsset(getAssets(), FONT_PATH);
        }
    }
    
    private List<CityBean> cities;
    
    public List<CityBean> getCities() {
        return cities;
    }
    
    public void setCities(List<CityBean> cities) {
        this.cities = cities;
    }
    
    private List<ProvinceBean> provinces;
    
    public List<ProvinceBean> getProvinces() {
        return provinces;
    }
    
    public void setProvinces(List<ProvinceBean> provinces) {
        this.provinces = provinces;
    }
    
    /**
     * Runs from onStart, so getCities and getProvinces return null until the service has been
     * started.
     */
    private void initProvinceAndCity() {
        cities = ProvinceService.parseCityData(this);
        setCities(cities);
        provinces = ProvinceService.parseProvinceData(this);
        setProvinces(provinces);
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        BaseLog.log(TAG, "onCreate()");
        // The static instance is published before onStart runs, so its callers can see lists that
        // are still null.
        service = this;
        app = (MApplication) getApplication();
        createTypeface();
        initHessian();
        exe = Executors.newCachedThreadPool();
        // Sender takes the Hessian client created just above, so initHessian must run first; a
        // "test" request is queued before the Sender task is submitted.
        sender = new Sender(this, this, hessian);
        sender.addRequestData(new HessianBean("test", false, null, null));
        String deviceInfo = null;
        // The Receiver gets the info from row 1 of the device table, or null when that row is
        // missing or the query fails.
        try {
            DeviceBean device = getHelper().getDeviceDao().queryForId(1);
            if (device != null) {
                deviceInfo = device.getInfo();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        BaseLog.log(TAG, "deviceInfo:" + deviceInfo);
        receiver = new Receiver(this, this, hessian, deviceInfo);
        // Both tasks share the cached pool and are stopped in onDestroy through their stop
        // methods.
        exe.execute(receiver);
        exe.execute(sender);
        // The cache has to exist before location starts, because a successful fix stores the
        // Address through setAddress.
        cache = ACache.get(getApplicationContext());
        initAMapLocationManager();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notifications this app left from an earlier run.
        nm.cancelAll();
    }
    
    private ACache cache;
    private NotificationManager nm;
    /**
     * Notification id, raised by one for each notification shown; it stays 0 while none has been
     * posted, and onDestroy uses that to decide whether to cancel.
     */
    private int id = 0;
    
    private BroadcastReceiver baseBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BaseLog.log(TAG, "onReceive(),action:" + action);
            // The extra is 1 for mobile, 2 for another connected network and 0 for none; 0 and the
            // -1 default leave the current timeout unchanged.
            if (action.equals(NetReceiver.TAG)) {
                netType = intent.getIntExtra(NetReceiver.TAG, -1);
                BaseLog.log(TAG, "onReceive(),netType:" + netType);
                if (netType == 1) {
                    hessian.setTimeOut(20 * 1000);
                } else if (netType == 2) {
                    hessian.setTimeOut(10 * 1000);
                }
                setNetType(netType);
            } else if (action.equals(REMIND_GROUP)) {
                // 群组消息提示
                String groupNumber = intent.getStringExtra("groupNumber");
                BaseLog.log(TAG, "groupNumber:" + groupNumber);
                try {
                    // The group-settings DAO is fetched once and reused on later broadcasts.
                    if (dao == null) {
                        dao = getHelper().getGroupSettingsBeanDao();
                    }
                    QueryBuilder<GroupSettingsBean, Integer> builder = dao.queryBuilder();
                    builder.where().eq("groupNumber", groupNumber);
                    List<GroupSettingsBean> groupSettingsBeans = dao.query(builder.prepare());
                    builder.clear();
                    if (groupSettingsBeans != null && groupSettingsBeans.size() > 0) {
                        int remindType = groupSettingsBeans.get(0).getRemindType();
                        BaseLog.log(TAG, "remindType:" + remindType);
                        BaseLog.log(TAG, "isGMediaPlayerPrepared:" + isGMediaPlayerPrepared);
                        // Only remindType 0 plays the group sound, and only when the player is
                        // prepared and idle, so a burst of messages doesn't restart the clip.
                        if (remindType == 0) {
                            if (isGMediaPlayerPrepared && !gMediaPlayer.isPlaying()) {
                                gMediaPlayer.start();
                            }
                        }
                    } else {
                        // 收到某群组消息, 但DB中不存在,不做提示
                        BaseLog.log(TAG, "remindGroup not");
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else if (REMIND_PEOPLE.equals(action)) {
                // 个人消息提示
                try {
                    if (udao == null) {
                        udao = getHelper().getUserDao();
                    }
                    UserBean ub = udao.queryForId(1);
                    BaseLog.log(TAG, "isPMediaPlayerPrepared:" + isPMediaPlayerPrepared);
                    // A messageWarm of "0" plays the personal sound; any other value or a missing
                    // row stays silent.
                    if (ub != null && "0".equals(ub.getMessageWarm())) {
                        if (isPMediaPlayerPrepared && !pMediaPlayer.isPlaying()) {
                            pMediaPlayer.start();
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else if (NOTIFICATION.equals(action)) {
                // Notification提示
                if (nm != null) {
                    // Clears the notification with the current id before showNotification posts a
                    // new one.
                    nm.cancel(id);
                }
                showNotification();
            } else if (GPS.equals(action)) {
                // Location restarts only when GPS reports open; turning GPS off leaves the current
                // request as it is.
                boolean status = BFGpsUtil.isOpen(MService.this);
                if (status) {
                    closeLocationManager();
                    initAMapLocationManager();
                }
            } else if (GPS_INTERIOR.equals(action)) {
                boolean status = BFGpsUtil.isOpen(MService.this);
                if (status) {
                    closeLocationManager();
                    initAMapLocationManager();
                }
            } else if (DEVICE_ERROR.equals(action)) {
                String desc = intent.getStringExtra("DESC");
                Intent error = new Intent(MService.this, DeviceErrorActivity.class);
                // NEW_TASK is required to start an activity from a service context; CLEAR_TOP
                // drops any activities above an existing DeviceErrorActivity.
                error.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                error.putExtra("DESC", desc);
                startActivity(error);
            }
        }
    };
    
    
    private IntentFilter itf;
    
    private MApplication app;
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        BaseLog.log(TAG, "onStart(),startId:" + startId);
        itf = new IntentFilter();
        itf.addAction(REMIND_GROUP);
        itf.addAction(REMIND_PEOPLE);
        itf.addAction(NOTIFICATION);
        itf.addAction(NetReceiver.TAG);
        itf.addAction(GPS);
        itf.addAction(GPS_INTERIOR);
        itf.addAction(DEVICE_ERROR);
        registerReceiver(baseBroadcastReceiver, itf);
        initFaces();
        initMediaPlayer();
        initHP();
        initProvinceAndCity();
    }
    
    @Override
    public void onDestroy() {
        // Teardown stops the network tasks first, then unregisters the receiver and releases both
        // players, so no broadcast can reach a released player.
        super.onDestroy();
        BaseLog.log(TAG, "onDestroy()");
        service = null;
        if (sender != null) {
            sender.stop();
            sender = null;
        }
        if (receiver != null) {
            receiver.stop();
            receiver = null;
        }
        if (baseBroadcastReceiver != null && itf != null) {
            unregisterReceiver(baseBroadcastReceiver);
            itf = null;
            baseBroadcastReceiver = null;
        }
        if (gMediaPlayer != null) {
            gMediaPlayer.release();
            gMediaPlayer = null;
        }
        if (pMediaPlayer != null) {
            pMediaPlayer.release();
            pMediaPlayer = null;
        }
        if (nm != null && id != 0) {
            nm.cancelAll();
        }
        app.clearAllBg();
        // Sends a broadcast with action TAG so other components learn the service has stopped.
        BFBroadcastUtil.sendBroadcast(this, MService.TAG);
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BaseLog.log(TAG, "onStartCommand(),flags:" + flags + ",startId:" + startId);
        return super.onStartCommand(intent, flags, startId);
    }
    
    /** 显示通知 */
    private void showNotification() {
        try {
            UserBean ub = getHelper().getUserDao().queryForId(1);
            if (ub != null && ub.getMessageWarm() != null && !ub.getMessageWarm().equals("2")) {
                id++;
                if (nm == null) {
                    nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                } else {
                    nm.cancel(id);
                }
                Intent i = new Intent(this, LaunchActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent contentIntent =
                                PendingIntent.getActivity(this, R.string.appName, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification n = new Notification.Builder(this).setSmallIcon(R.drawable.bt_record_comment).setTicker("BB群呼新消息").setWhen(System.currentTimeMillis())
                                .setContentTitle("BB群呼").setContentText("有人群呼...必定精彩").setContentIntent(contentIntent).build();
                // Assigning flags replaces any flags the builder set and leaves only auto-cancel,
                // which removes the notification when it is tapped.
                n.flags = Notification.FLAG_AUTO_CANCEL;
                nm.notify(id, n);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    private String[] faces;
    private String[] hp;
    
    public String[] getFaces() {
        return faces;
    }
    
    public void setFaces(String[] faces) {
        this.faces = faces;
    }
    
    private void initFaces() {
        BaseLog.log(TAG, "initFaces()");
        try {
            // Holds the file names in the dfaces asset folder; it stays null if listing throws.
            faces = getAssets().list("dfaces");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The index falls in 0..hp.length-1: with five names, Math.random() of 0.99 gives 4.95, which
     * truncates to 4.
     */
    public String randomHP() {
        int index = (int) (Math.random() * hp.length);
        return hp[index];
    }
    
    private void initHP() {
        try {
            hp = getAssets().list("hp");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private Dao<GroupSettingsBean, Integer> dao = null;
    private Dao<UserBean, Integer> udao = null;
    
    private MediaPlayer gMediaPlayer;
    /**
     * The fixed session ids are the only thing onPrepared uses to tell the group player from the
     * personal one.
     */
    private int gMediaPlayerSessionId = 101;
    private boolean isGMediaPlayerPrepared = false;
    private MediaPlayer pMediaPlayer;
    private int pMediaPlayerSessionId = 102;
    private boolean isPMediaPlayerPrepared = false;
    
    
    /**
     * Each player is rebuilt: any old instance is released, then a new one reads its sound from an
     * asset descriptor and is prepared synchronously. A failure in one block leaves the other
     * player unaffected.
     */
    @SuppressLint("NewApi")
    private void initMediaPlayer() {
        // 群组消息提示
        try {
            if (gMediaPlayer != null) {
                gMediaPlayer.release();
            }
            gMediaPlayer = new MediaPlayer();
            gMediaPlayer.setAudioSessionId(gMediaPlayerSessionId);
            AssetFileDescriptor fd = getAssets().openFd("remind_g.ogg");
            gMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            gMediaPlayer.prepare();
            gMediaPlayer.setOnPreparedListener(this);
            gMediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // 个人消息提示
        try {
            if (pMediaPlayer != null) {
                pMediaPlayer.release();
            }
            pMediaPlayer = new MediaPlayer();
            pMediaPlayer.setAudioSessionId(pMediaPlayerSessionId);
            AssetFileDescriptor fd = getAssets().openFd("remind_p.ogg");
            pMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            pMediaPlayer.prepare();
            pMediaPlayer.setOnPreparedListener(this);
            pMediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        
    }
    
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Sets the prepared flag for whichever player carries the matching session id; the
        // broadcast handlers check that flag before they start playback.
        int sessionId = mp.getAudioSessionId();
        if (sessionId == gMediaPlayerSessionId) {
            isGMediaPlayerPrepared = true;
        } else if (sessionId == pMediaPlayerSessionId) {
            isPMediaPlayerPrepared = true;
        }
    }
    
    // Hessian
    private Hessian hessian;
    /**
     * False when constructing the Hessian client threw, true after a successful setup.
     */
    private boolean hessianResult = false;
    
    public boolean isHessianResult() {
        return hessianResult;
    }
    
    public void setHessianResult(boolean hessianResult) {
        this.hessianResult = hessianResult;
    }
    
    private int netType = -1;
    
    public int getNetType() {
        return netType;
    }
    
    public void setNetType(int netType) {
        this.netType = netType;
    }
    
    private void initHessian() {
        try {
            // Asks ConnectivityManager only when no NetReceiver broadcast has set netType yet.
            if (netType == -1) {
                netType = NetReceiver.getNetType(this);
            }
            hessian = new Hessian(getClassLoader());
            // 区分网络的超时时间
            BaseLog.log(TAG, "initHessian(),netType:" + netType);
            if (netType == 1) {
                hessian.setTimeOut(20 * 1000);
            } else if (netType == 2) {
                hessian.setTimeOut(10 * 1000);
            }
            hessianResult = true;
        } catch (Exception e) {
            e.printStackTrace();
            hessianResult = false;
        }
    }
    
    // 定位
    private LocationManagerProxy aMapLocManager = null;
    private boolean locationResult = false;
    
    /**
     * Opens GPS through BFGpsUtil when it is off, then asks the AMap proxy for "lbs" updates with
     * -1 as the interval and a 10-metre minimum distance, sent to this listener.
     */
    public void initAMapLocationManager() {
        BaseLog.log(TAG, "initAMapLocationManager()");
        if (!BFGpsUtil.isOpen(this)) {
            BFGpsUtil.openGPS(this);
        }
        aMapLocManager = LocationManagerProxy.getInstance(this);
        aMapLocManager.setGpsEnable(true);
        
        aMapLocManager.requestLocationData("lbs", -1L, 10.0F, this);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        
    }

    @Override
    public void onProviderEnabled(String provider) {
        
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        
    }
    
    public boolean isLocationResult() {
        return locationResult;
    }
    
    public void setLocationResult(boolean locationResult) {
        this.locationResult = locationResult;
    }
    
    private Address address;
    private AMapLocation amapLocation;
    private Location lastLocation;
    
    /**
     * Falls back to the copy cached from an earlier fix, so an address can be available before a
     * new fix arrives.
     */
    public Address getAddress() {
        if (address == null) {
            address = (Address) cache.getAsObject(Address.TAG);
        }
        return address;
    }
    
    /**
     * The cache is written first, so the Address outlasts a restart of the service.
     */
    private void setAddress(Address address) {
        cache.put(Address.TAG, address);
        this.address = address;
    }
    
    private void setAMapLocation(AMapLocation aMapLocation) {
        this.amapLocation = aMapLocation;
    }
    
    public AMapLocation getAMapLocation() {
        return amapLocation;
    }
    
    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }
    
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Success means a non-null fix with AMap error code 0; the fix becomes an Address that is
        // cached, and updates stop after the first good fix.
        if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
            // 定位成功
            locationResult = true;
            BaseLog.log(TAG, "Latitude:" + String.valueOf(aMapLocation.getLatitude()));
            BaseLog.log(TAG, "Longitude:" + String.valueOf(aMapLocation.getLongitude()));
            BaseLog.log(TAG, "City:" + aMapLocation.getCity());
            BaseLog.log(TAG, "CityCode:" + aMapLocation.getCityCode());
            BaseLog.log(TAG, "Province:" + aMapLocation.getProvince());
            BaseLog.log(TAG, "Street:" + aMapLocation.getStreet());
            BaseLog.log(TAG, "Extras:" + aMapLocation.getExtras().toString());
            BaseLog.log(TAG, "AdCode:" + aMapLocation.getAdCode());
            Address address = new Address();
            address.setLatitude(String.valueOf(aMapLocation.getLatitude()));
            address.setLongitude(String.valueOf(aMapLocation.getLongitude()));
            address.setCode(aMapLocation.getCityCode());
            address.setCity(aMapLocation.getCity());
            address.setProvince(aMapLocation.getProvince());
            address.setStreet(aMapLocation.getStreet());
            address.setDescr(aMapLocation.getExtras().toString());
            setAddress(address);
            setAMapLocation(aMapLocation);
            closeLocationManager();
        } else {
            // 定位失败
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            String provider = locationManager.getBestProvider(criteria, false);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                BaseLog.log(TAG, "lastLocation is not null");
                setLastLocation(location);
                locationResult = true;
            } else {
                BaseLog.log(TAG, "lastLocation is null");
                locationResult = false;
            }
        }
    }
    
    /**
     * Clearing the field lets the next initAMapLocationManager start a fresh request.
     */
    public void closeLocationManager() {
        BaseLog.log(TAG, "closeLocationManager()");
        if (aMapLocManager != null) {
            aMapLocManager.removeUpdates(this);
            aMapLocManager = null;
        }
    }
    
    /**
     * Static reference to the running service; it is null before onCreate and after onDestroy.
     */
    private static MService service;
    
    public static MService getMServiceInstance() {
        return service;
    }
}
