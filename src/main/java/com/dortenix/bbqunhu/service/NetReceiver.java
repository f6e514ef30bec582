/*
 * Turns ConnectivityManager state into a network code: 2 for an active non-mobile connection, 1
 * for an active mobile one and 0 otherwise. onReceive rebroadcasts that code with TAG as both the
 * action and the extra key, and MService uses it to pick the Hessian timeout. MService calls
 * getNetType directly when no broadcast has arrived yet, and it uses the same logic.
 */
package com.dortenix.bbqunhu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFBroadcastUtil;

public class NetReceiver extends BroadcastReceiver {

    public static final String TAG = NetReceiver.class.getName();

    public static int getNetType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
        NetworkInfo mobNetInfo = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isActiveConn = false;
        if (activeNetInfo != null) {
            isActiveConn = activeNetInfo.isConnected();
        }
        
        boolean isMobileConn = false;
        if (mobNetInfo != null) {
            isMobileConn = mobNetInfo.isConnected();
        }
        
        // Stays 0 unless the active network is connected; for example, an active Wi-Fi connection
        // gives 2 and an active mobile connection gives 1.
        int netType = 0;
        if (isActiveConn) {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                BaseLog.log(TAG, "有可使用的移动网络");
                netType = 1;
            } else {
                BaseLog.log(TAG, "有可使用的WIFI网络");
                netType = 2;
            }
        }
        
        // Sets 0 again only when neither network is connected; a mobile connection that isn't the
        // active one still leaves 0.
        if (!isActiveConn && !isMobileConn) {
            BaseLog.log(TAG, "没有有可使用的网络");
            netType = 0;
        }
        return netType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
        NetworkInfo mobNetInfo = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isActiveConn = false;
        if (activeNetInfo != null) {
            isActiveConn = activeNetInfo.isConnected();
        }

        boolean isMobileConn = false;
        if (mobNetInfo != null) {
            isMobileConn = mobNetInfo.isConnected();
        }

        int netType = 0;
        if (isActiveConn) {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                BaseLog.log(TAG, "有可使用的移动网络");
                netType = 1;
            } else {
                BaseLog.log(TAG, "有可使用的WIFI网络");
                netType = 2;
            }
        }

        if (!isActiveConn && !isMobileConn) {
            BaseLog.log(TAG, "没有有可使用的网络");
            netType = 0;
        }

        // MService's receiver filters on this action and reads the code from the extra with the
        // same key.
        BFBroadcastUtil.sendBroadcast(context, TAG, TAG, netType);
    }

}
