/*
 * String constants: an app ID, an upload-progress format with two %s slots, and a key for stored
 * web user info.
 */
package com.selvenor;

//常量配置
public class WebConstants {

    public final static String BuglyAppID = "YOUR_BUGLY_APP_ID";

    public final static String str_updata_wait = "正在上传 %s/%s";

    public static final String WEB_USER_INFO = "web_user_info";

}
