/*
 * Tracks the active network type as none, wifi or mobile and tells a listener when it changes.
 * startWatch records the current type and registers a connectivity receiver; each broadcast
 * re-reads the type, updates lastType and picks a callback from the old and new types. stopWatch
 * unregisters, and the watching flag makes repeated start or stop calls do nothing.
 */
package com.welvorio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络变化监听：wifi 与移动网络之间切换、断网时回调
 */
public class NetWatchdog {

    private static final int NONE = 0;
    private static final int WIFI = 1;
    private static final int MOBILE = 2;

    private final Context context;
    private NetChangeListener netChangeListener;
    private int lastType = NONE;
    private boolean watching = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = currentType();
            // Broadcasts that leave the type unchanged fire nothing, including one arriving right
            // after registering.
            if (type == lastType) {
                return;
            }
            int oldType = lastType;
            lastType = type;
            if (netChangeListener == null) {
                return;
            }
            // Only three transitions call back: any type to none, wifi to mobile, and mobile to
            // wifi. Leaving none updates lastType silently, so NONE then WIFI fires nothing, and a
            // later WIFI then MOBILE fires onWifiTo4G.
            if (type == NONE) {
                netChangeListener.onNetDisconnected();
            } else if (type == MOBILE && oldType == WIFI) {
                netChangeListener.onWifiTo4G();
            } else if (type == WIFI && oldType == MOBILE) {
                netChangeListener.on4GToWifi();
            }
        }
    };

    public NetWatchdog(Context context) {
        // The application context keeps the registration from being tied to an activity.
        this.context = context.getApplicationContext();
    }

    public void setNetChangeListener(NetChangeListener listener) {
        this.netChangeListener = listener;
    }

    public void startWatch() {
        if (watching) {
            return;
        }
        // Reading the type before registering gives the receiver a baseline to compare against.
        lastType = currentType();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        watching = true;
    }

    public void stopWatch() {
        if (!watching) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
        watching = false;
    }

    private int currentType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return MOBILE;
        }
        // Connected networks of any other type, such as ethernet, count as none.
        return NONE;
    }

    public interface NetChangeListener {
        void onWifiTo4G();

        void on4GToWifi();

        void onNetDisconnected();
    }
}
