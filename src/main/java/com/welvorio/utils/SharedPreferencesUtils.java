/*
 * Stores and reads the folder path of a downloaded, not yet installed web package in a private
 * preferences file named app_config.
 */
package com.welvorio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvorio.MyApplication;

/**
 * 应用配置
 */
public class SharedPreferencesUtils {

    private static final String NAME = "app_config";
    private static final String KEY_DOWNLOAD_WIDGET = "download_widget";

    private static SharedPreferences getPreferences() {
        return MyApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * 已下载解压、待安装的网页包目录，没有时为空串
     */
    public static String getDownloadWidget() {
        return getPreferences().getString(KEY_DOWNLOAD_WIDGET, "");
    }

    public static void setDownloadWidget(String path) {
        // commit writes synchronously on the calling thread, so the path is on disk when this
        // returns.
        getPreferences().edit().putString(KEY_DOWNLOAD_WIDGET, path).commit();
    }
}
