/*
 * Groups runtime permissions into a storage set and a camera set, choosing the storage permission
 * names once by platform level. It offers a check, a request and a dialog that leads to the app's
 * settings page. Only CAMERA as the kind selects the camera set; any other value, null included,
 * falls back to storage. Request results come back through the activity's permission callback with
 * the given request code.
 */
package com.welvorio.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

/**
 * 运行时权限：储存、相机
 */
public class PermissionUtils {

    public static final String STORAGE = "storage";
    public static final String CAMERA = "camera";

    /** 储存（Android 13 起读图片视频的权限） */
    public static final String[] storage = Build.VERSION.SDK_INT >= 33
            ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"}
            : new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /** 储存和相机 */
    public static final String[] camera = Build.VERSION.SDK_INT >= 33
            ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.CAMERA"}
            : new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};

    private static String[] permissionsOf(String kind) {
        return CAMERA.equals(kind) ? camera : storage;
    }

    public static boolean checkPermissionAllGranted(Activity activity, String kind) {
        for (String permission : permissionsOf(kind)) {
            // Returns false at the first permission not granted, and true only when each one in
            // the set is granted.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String kind, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissionsOf(kind), requestCode);
    }

    /**
     * 提示缺少哪项权限，并可打开应用详情页去授权
     */
    public static void openAppDetails(final Activity activity, String what) {
        // what only fills the message text; the negative button just dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage("该功能需要访问「" + what + "」权限，请到「应用信息 -> 权限」中授予！")
                .setPositiveButton("去手动授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system details page for this package so the user can grant the
                        // permission there; the outcome is not reported back.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
