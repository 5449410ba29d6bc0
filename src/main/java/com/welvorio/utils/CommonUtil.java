package com.welvorio.utils;

import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.welvorio.MyApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

/**
 * 常用工具
 */
public class CommonUtil {

    /** getNetIp 发给 Handler 的消息 what */
    private static final int WHAT_NET_IP = 200;

    /**
     * null 或空白文本
     */
    public static boolean isBlank(Object obj) {
        // toString is called on any non-null object, so a value whose text is only whitespace,
        // such as "  ", counts as blank.
        return obj == null || obj.toString().trim().length() == 0;
    }

    /**
     * 一万及以上显示为 "1.2w"，否则原数字
     */
    public static String isWNumber(int number) {
        if (number < 10000) {
            return String.valueOf(number);
        }
        // tenth is the thousands digit, truncated not rounded: 12345 gives 2345 / 1000 = 2, so
        // "1.2w"; 19999 gives "1.9w"; 20000 has tenth 0 and shows "2w" with no decimal.
        int tenth = (number % 10000) / 1000;
        return number / 10000 + (tenth == 0 ? "" : "." + tenth) + "w";
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
        return Math.round(dpValue * scale);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the platform's status bar height dimension by name and gives 0 when it is not
        // found.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 该 Activity 是否在本应用任务栈顶（前台）
     */
    public static boolean isForeground(Context context, String className) {
        if (context == null || isBlank(className)) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Only the first task returned is checked, and only its top activity's full class name is
        // compared, so className must be fully qualified.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0 && list.get(0).topActivity != null) {
            return className.equals(list.get(0).topActivity.getClassName());
        }
        return false;
    }

    /**
     * 相册选图返回的图片 content Uri（file:// 的转为媒体库 Uri）
     */
    public static Uri getPictureUri(Intent intent, Context context) {
        Uri uri = intent.getData();
        if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            // Finds the media store row whose DATA column equals the file path; with no match the
            // original file Uri is returned.
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                    new String[]{uri.getPath()}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        long id = cursor.getLong(0);
                        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return uri;
    }

    /**
     * 取本机网卡的 IPv4 地址，以 what=200、obj=地址 的消息发给 handler
     */
    public static void getNetIp(final Handler handler) {
        // Interface enumeration runs on a new thread, so the result only arrives later as a
        // message on the handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = null;
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    // The ip == null test ends the outer loop once the inner loop has found an
                    // address; interfaces that are down or loopback are skipped.
                    while (ip == null && interfaces != null && interfaces.hasMoreElements()) {
                        NetworkInterface ni = interfaces.nextElement();
                        if (!ni.isUp() || ni.isLoopback()) {
                            continue;
                        }
                        Enumeration<InetAddress> addresses = ni.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            InetAddress address = addresses.nextElement();
                            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                                ip = address.getHostAddress();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When no address is found or enumeration throws, nothing is sent and
                // MyApplication.lineIp keeps its old value.
                if (ip != null) {
                    MyApplication.lineIp = ip;
                    Message msg = handler.obtainMessage(WHAT_NET_IP, ip);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }
}
