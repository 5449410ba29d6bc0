/*
 * Application subclass that, on start, stores itself as the shared instance, reads the
 * UMENG_CHANNEL meta-data into channel and sets up FileDownloader. It also reads the logged-in
 * user back from MsgCache.
 */
package com.welvorio;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.liulishuo.filedownloader.FileDownloader;
import com.welvorio.utils.MsgCache;

/**
 * 应用入口：渠道、用户信息与下载库初始化
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    /** 渠道（清单 UMENG_CHANNEL） */
    public static String channel;
    /** 本机网络IP */
    public static String lineIp;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        channel = getMetaData("UMENG_CHANNEL");
        FileDownloader.setup(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * 读取登录时保存的用户，没有时返回空用户
     */
    public UserInfo getUserInfo() {
        Object userInfo = MsgCache.get(this).getAsObject(Constants.USER_INFO);
        // Anything other than a stored UserInfo, including nothing at all, yields a new UserInfo
        // whose string fields are all empty.
        return userInfo instanceof UserInfo ? (UserInfo) userInfo : new UserInfo();
    }

    public String getMetaData(String key) {
        try {
            // Returns null when the manifest has no meta-data block, when the key is absent, and
            // when the package lookup throws NameNotFoundException.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
