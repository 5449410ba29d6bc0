// Stand-in for the Aliyun short-video (VOD) upload SDK's string helper.
package com.alibaba.sdk.android.vod.upload.common.utils;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
