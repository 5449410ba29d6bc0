/*
 * Holds an app ID, an upload-progress format whose two %s slots take the current and total counts,
 * and a user-info key.
 */
package com.welvorio;

/**
 * 常量配置类
 */

public class Constants {

    public final static String BuglyAppID = "YOUR_BUGLY_APP_ID";

    public final static String str_updata_wait = "正在上传 %s/%s";

    public static final String USER_INFO = "user_info";
}
