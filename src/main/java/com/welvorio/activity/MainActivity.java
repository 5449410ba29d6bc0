/*
 * Splash screen that waits 500 ms, then opens WebPageModule with a startUrl extra naming the web
 * bundle to load. The URL is chosen in order: a downloaded update bundle, which is first copied
 * into external storage; then an existing external bundle; then the bundle packaged in assets.
 * Storage permissions go through EasyPermissions, whose result callback calls the annotated
 * permissionsManager again.
 */
package com.welvorio.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.welvorio.R;
import com.welvorio.WebPageModule;
import com.welvorio.utils.CommonUtil;
import com.welvorio.utils.FileUtils;
import com.welvorio.utils.SharedPreferencesUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * app启动过渡页
 */
public class MainActivity extends AppCompatActivity{

    private String[] needPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private final int EXTERNAL_STORAGE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setStatusBarHeightAPI21();
        // When the launcher brings an existing task to the front, this new instance closes at once
        // instead of opening a second web page screen.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        openWebPageModule();
    }

    private void openWebPageModule() {
        // The no-argument Handler posts to this thread's looper, here the main thread, so the
        // delayed work runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, WebPageModule.class);
                //判断有没有较新的替换包 （如果有新安装包，那么就安装包，打开APP）
                if (!CommonUtil.isBlank(SharedPreferencesUtils.getDownloadWidget()) && FileUtils.fileIsExists(SharedPreferencesUtils.getDownloadWidget() + "index.html")) {
                    //升级
                    String androidWidgetPath = FileUtils.makeRootDirectory(FileUtils.getWidgetPath() + "widget").getAbsolutePath();
                    // Example: with download folder /x/ containing /x/index.html, its files are
                    // copied into the widget path plus "widget", the download is cleared, and the
                    // preference is reset to empty, so the next launch takes the second branch.
                    // The stored path is joined directly to index.html, so it must end with a
                    // separator.
                    FileUtils.copyFolder(SharedPreferencesUtils.getDownloadWidget(), androidWidgetPath);
                    FileUtils.clearDownloadWidgetFile(SharedPreferencesUtils.getDownloadWidget());
                    SharedPreferencesUtils.setDownloadWidget("");
                    intent.putExtra("startUrl", "file://" + FileUtils.getWidgetPath() + "widget/index.html");
                } else if (FileUtils.fileIsExists(FileUtils.getWidgetPath() + "widget/index.html")) {
                    //加载外存储的包
                    intent.putExtra("startUrl", "file://" + FileUtils.getWidgetPath() + "widget/index.html");
                } else {
                    //默认包
                    intent.putExtra("startUrl", "file:///android_asset/widget/index.html");
                }
                startActivity(intent);
                overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
                // Finishing after startActivity removes the splash from the back stack, so
                // pressing Back on the web page does not return here.
                finish();
            }
        }, 500);
    }

    @AfterPermissionGranted(EXTERNAL_STORAGE)
    private void permissionsManager() {
        // Opens the web page when both storage permissions are held. Otherwise it asks for them,
        // and on grant EasyPermissions calls this method again through the request code.
        if (EasyPermissions.hasPermissions(MainActivity.this, needPermissions)) {
            openWebPageModule();
        } else {
            EasyPermissions.requestPermissions(this, "请同意下面的权限", EXTERNAL_STORAGE, needPermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public void setStatusBarHeightAPI21() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View window = getWindow().getDecorView();
            window.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT); //状态栏透明
        }
    }
}
