/*
 * Hosts a web page in an activity and carries out the native actions the page asks for: storing
 * the login record, picking, taking or clipping photos, uploading files and audio, uploading video
 * with temporary credentials, finding the location, scanning, an inline video player, an APK
 * download and a zip-based page update. onHtml5AccessRequest picks the action from the request
 * name, and the outcome goes back to the page through sendEventToHtml5 under a named event,
 * usually sent from a short background thread. Request codes tie startActivityForResult and
 * permission requests to onActivityResult and onRequestPermissionsResult. Fields such as crop,
 * outputImage, progress, the upload credentials and the player views hold state between a request
 * and its later callback. Uploads read their URL, domain and user id from the record saved by the
 * login request.
 */
package com.welvorio;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.vod.upload.VODSVideoUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODSVideoUploadClient;
import com.alibaba.sdk.android.vod.upload.VODSVideoUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.common.utils.StringUtil;
import com.alibaba.sdk.android.vod.upload.model.SvideoInfo;
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig;
import com.alibaba.sdk.android.vod.upload.session.VodSessionCreateInfo;
import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.VcPlayerLog;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.apicloud.CommonScanActivity;
import com.cjt2325.cameralibrary.CameraActivity;
import com.okhttp.callbacks.StringCallback;
import com.okhttp.utils.OkHttpUtils;
import com.welvorio.activity.AliVideoPlayActivity;
import com.welvorio.activity.ClipPictureActivity;
import com.welvorio.activity.VideoInfoActivity;
import com.welvorio.activity.WebGalleryActivity;
import com.welvorio.activity.WebMediaActivity;
import com.welvorio.activity.WebPassWordManagerActivity;
import com.welvorio.image.ImageModel;
import com.welvorio.manager.LoadingManager;
import com.welvorio.utils.CommonUtil;
import com.welvorio.utils.FileSizeUtil;
import com.welvorio.utils.FileUtils;
import com.welvorio.utils.GlideLoader;
import com.welvorio.utils.LogUtil;
import com.welvorio.utils.MsgCache;
import com.welvorio.utils.NetWatchdog;
import com.welvorio.utils.PermissionUtils;
import com.welvorio.utils.SharedPreferencesUtils;
import com.welvorio.utils.ToastUtils;
import com.welvorio.view.ProgressView;
import com.welvorio.view.VoiceRecorderView;
import com.uzmap.pkg.openapi.ExternalActivity;
import com.uzmap.pkg.openapi.WebViewProvider;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the map's LocationSource and also as its location listener, so the same object starts
 * the location client in activate and forwards each fix to the page in onLocationChanged.
 */
public class WebLoginModule extends ExternalActivity implements LocationSource,AMapLocationListener {
    private static final String TAG = "WebPageModule";
    /**
     * Message codes for handler. WHAT_START carries minTime and maxTime in arg1 and arg2 and
     * starts recording; WHAT_STOP ends it.
     */
    private static final int WHAT_START = 0x01;
    private static final int WHAT_STOP = 0x02;
    private static final int WHAT_TIME = 0x03;

    /**
     * Request codes that pair startActivityForResult with onActivityResult. RESULT_GALLERY and
     * RESULT_CAMERA are also used as permission request codes, so onRequestPermissionsResult can
     * resume the same action once access is granted.
     */
    private static final int RESULT_GALLERY = 100;
    private static final int RESULT_CAMERA = 200;
    private static final int RESULT_CROP = 300;
    private static final int RESULT_SCAN = 400;
    private static final int RESULT_MEDIA = 500;
    private static final int RESULT_WXCAMERA = 600;
    private static final int RESULT_PASSWORD = 700;

    /**
     * Paths for the current multi-file upload. Each slot is overwritten in place with the URL
     * returned for its file, so the list sent to the page keeps the order of the request.
     */
    private List<String> list;

    private int time=0;
    private int againTime=0;
    private String mUrl;
    private String coverUrl;
    /**
     * vid and curPosition are what sendVideoTimeToHtml5 reports. curPosition is the playback
     * position in whole seconds and is refreshed by showVideoProgressInfo.
     */
    private int vid;
    private int curPosition;
    /**
     * Used only for the credential request in getVodUploadInfo; file and audio uploads go through
     * OkHttpUtils.
     */
    private OkHttpClient client;

    private AMap mAMap;
    /**
     * Set in activate and cleared in deactivate. onLocationChanged reports a fix only while this
     * is non-null, so it works as a gate and is never called with the location.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;

    /**
     * The startUrl extra is left out when url is null or empty.
     */
    public static void startWebPage(Context context, String url) {
        Log.d(TAG, "startWebPage: ");
        Intent intent = new Intent(context, WebLoginModule.class);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("startUrl", url);
        }
        context.startActivity(intent);
    }

    /**
     * uid is passed without a check; onPageFinished later sends it to the page as homeId.
     */
    public static void startWebPage(Context context,String url,String uid) {
        Log.d(TAG, "startWebPage: ");
        Intent intent = new Intent(context, WebLoginModule.class);
        intent.putExtra("startUrl",url);
        intent.putExtra("uid",uid);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        // Inflated once and reused for every recording. Other methods tell whether the recording
        // overlay is showing by checking whether this view has a parent.
        voiceContentView = getLayoutInflater().inflate(R.layout.view_voice_play, null);

        // Each host check is handed to the platform default verifier that HttpsURLConnection uses.
        client = new OkHttpClient.Builder()
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                }).build();
        // One upload client exists per activity. It follows the activity lifecycle through resume,
        // pause and release in onResume, onPause and onDestroy.
        vodsVideoUploadClient = new VODSVideoUploadClientImpl(getApplicationContext());
        vodsVideoUploadClient.init();

        // Shared by the multi-file upload and the video upload to show an "n/total" progress text.
        progressView=new ProgressView(this,R.style.ProgressDialogTheme);
    }

    @Override
    protected void onPageFinished(WebViewProvider webViewProvider, String url) {
        super.onPageFinished(webViewProvider, url);

        // Runs off the UI thread and waits 100 ms before sending. When uid is blank, codeAction
        // still goes out with an empty object. When uid equals openlogin, the page first gets
        // openlogin and then codeAction, both carrying homeId.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    JSONObject jsonObject=new JSONObject();
                    Intent intent=getIntent();
                    if (!CommonUtil.isBlank(intent.getStringExtra("uid"))){
                        jsonObject.put("homeId",intent.getStringExtra("uid"));
                        if (intent.getStringExtra("uid").equals("openlogin")){
                            sendEventToHtml5("openlogin",jsonObject);
                        }
                    }
                    sendEventToHtml5("codeAction",jsonObject);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }


    /**
     * Reports the closing reason as type, together with vid and the last position in seconds,
     * under closeVIdeoListen. Type 1 comes from the back button or back key; type 2 comes from
     * paseVideo, closeVideo or opening another video.
     */
    private void sendVideoTimeToHtml5(final int type){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json=new JSONObject();
                    json.put("type",type);
                    json.put("vid",vid);
                    json.put("againTime",curPosition);
                    sendEventToHtml5("closeVIdeoListen",json);
                    LogUtil.d(TAG, "run: closeVIdeoListen "+json.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //网页请求原生功能的回调
    @Override
    protected boolean onHtml5AccessRequest(WebViewProvider view, UZModuleContext moduleContext) {

        // name selects the action and extra holds its arguments. Most branches either start an
        // activity whose result returns in onActivityResult, or start asynchronous work whose
        // outcome is sent later as a named event. The method therefore never waits for an outcome
        // and returns true in every case.
        String name = moduleContext.optString("name");
        Log.e(TAG, "onHtml5AccessRequest: name " + name);
        JSONObject jsonObject = moduleContext.optJSONObject("extra");
        // The login payload is left out of the log because it carries the token.
        if (!CommonUtil.isBlank(jsonObject) && !"login".equals(name)) {
            Log.e(TAG, "onHtml5AccessRequest: extra " + jsonObject.toString());
        }
        if (name.equals("login")) {
            String token = jsonObject.optString("token");//网页传来token
            String id = jsonObject.optString("id");
            String chatid = jsonObject.optString("chatid");
            String noticeId = jsonObject.optString("noticeId");
            String icon = jsonObject.optString("icon");
            String chatServerUrl = jsonObject.optString("chatServerUrl");
            String chatPort = jsonObject.optString("chatPort");
            String pushServerUrl = jsonObject.optString("pushServerUrl");
            String pushPort = jsonObject.optString("pushPort");
            String uploadImgUrl = jsonObject.optString("uploadImgUrl");
            String domain = jsonObject.optString("domain");
            String userName = jsonObject.optString("name");
            // Saved through setUserInfo. Later uploads and the credential request read
            // uploadImgUrl, domain and id back through getUserInfo.
            UserInfo userInfo = new UserInfo();
            userInfo.setToken(token);//用户信息存入
            userInfo.setId(id);
            userInfo.setChatid(chatid);
            userInfo.setNoticeId(noticeId);
            userInfo.setIcon(icon);
            userInfo.setHOST(chatServerUrl);
            userInfo.setChatPort(chatPort);
            userInfo.setPushServerUrl(pushServerUrl);
            userInfo.setTzPoint(pushPort);
            userInfo.setUploadImgUrl(uploadImgUrl);
            userInfo.setDomain(domain);
            userInfo.setName(userName);
            setUserInfo(userInfo);
        } else if ("openVideoPlay".equals(name)){
            // setPlaySource has to run first, because showVideoView lays out the container from x,
            // y, width and height and loads coverUrl, all of which are set there.
            setPlaySource(jsonObject.optJSONObject("param"));
            showVideoView();

        } else if ("paseVideo".equals(name)){
            // Only reports the current position with type 2; playback is not changed here.
            sendVideoTimeToHtml5(2);
        } else if ("closeVideo".equals(name)){
            removeVideoView(2);

        } else if (name.equals("openAlbum")) {
            int crop = jsonObject.optInt("crop");
            // crop is kept in a field so that the later camera or gallery result knows what to do.
            // A value of 0 uploads the picture directly; any other value opens the 1:1 clip screen
            // first.
            PhotoAlertDialog(crop);

        } else if ("appVersions".equals(name)) {

            // Waits 500 ms on a background thread, then sends the installed versionName as
            // aVersions.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jo = new JSONObject();

                        Thread.sleep(500);

                        jo.put("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName );
                        sendEventToHtml5("aVersions", jo);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                    }
                }
            }).start();
        } else if(name.equals("hotUpdate")){
            //热更新
            JSONObject extra = moduleContext.optJSONObject("extra");
            String webUrl=extra.optString("url");
            // Download and unpacking run on their own thread because both use blocking I/O.
            new Thread(new DownloadWidget(webUrl)).start();
        }else if (name.equals("DownloadNewVersion")){//apk安装包下载
            String webUrl=jsonObject.optString("url");
            // The application context is used only to reach the download service. The destination
            // resources and the receiver registration use this activity.
            downLoadApk(getApplication(),webUrl);
        }else if (name.equals("scanning")){
            Intent intent=new Intent(this, CommonScanActivity.class);
            intent.putExtra("ScanMode", 768);
            // The scan result comes back as RESULT_SCAN and is forwarded to the page as
            // scanningListener.
            startActivityForResult(intent,RESULT_SCAN);
        }else if (name.equals("uploadImgs")){
            JSONArray files = jsonObject.optJSONArray("files");
            // Returns at once for an empty array. Otherwise the URLs arrive later through
            // uploadImgsListener.
            uploadFiles(files);
        }else if (name.equals("uploadVideo")){
            try {
                String cover = jsonObject.optString("cover");
                String video = jsonObject.optString("video");
                // Type 1 first fetches fresh credentials and then uploads the cover and the video
                // together.
                getVodUploadInfo("1",cover,video);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (name.equals("openMedia")){
            int maxstr = jsonObject.optInt("maxstr");
            String type = jsonObject.optString("type");
            Intent intent=new Intent(this, WebMediaActivity.class);
            intent.putExtra("maxstr",maxstr);
            intent.putExtra("type",type);
            // WebMediaActivity returns its selection as a JSON string under resultJson, which
            // openMediaListener forwards as parsed JSON.
            startActivityForResult(intent,RESULT_MEDIA);
        }else if (name.equals("recordVideo")){
           int type = jsonObject.optInt("type");
           int minTime = jsonObject.optInt("minTime");
           int maxTime = jsonObject.optInt("maxTime");
            // The camera screen returns under RESULT_WXCAMERA with either a captured picture or a
            // recorded video and its cover.
            CameraActivity.startCameraActivity(this,minTime,maxTime,"#44bf19",258,RESULT_WXCAMERA);
        }else if (name.equals("photoBrowser")){
            String placeholder = jsonObject.optString("placeholderImg");
            JSONArray thumbnails = jsonObject.optJSONArray("thumbnails");
            JSONArray imgs = jsonObject.optJSONArray("imgs");
            JSONArray orgImgs = jsonObject.optJSONArray("orgImgs");
            int activeIndex = jsonObject.optInt("activeIndex");
            // Only the imgs array builds the gallery, and nothing opens when it has no entries.
            if (imgs.length()>0){
                List<ImageModel> imgList=new ArrayList<>();
                for (int i=0;i<imgs.length();i++){
                    ImageModel model = new ImageModel.Builder()
                            .path(imgs.optString(i))
                            .build();
                    imgList.add(model);
                }
                Intent intent=new Intent(this,WebGalleryActivity.class);
                Bundle bundle = new Bundle();
                // The image list is wrapped as the single element of a parcelable list under data.
                // activeIndex selects the first image shown.
                ArrayList mlist = new ArrayList();
                mlist.add(imgList);
                bundle.putParcelableArrayList("data",mlist);
                bundle.putInt("activeIndex",activeIndex);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }else if (name.equals("videoBrowser")){
            int crop = jsonObject.optInt("crop");
            String url = jsonObject.optString("url");
            Intent intent=new Intent(this, AliVideoPlayActivity.class);
            intent.putExtra("url",url);
            startActivity(intent);
        }else if (name.equals("passwordPage")){
            Intent intent=new Intent(this,WebPassWordManagerActivity.class);
            startActivityForResult(intent,RESULT_PASSWORD);
        }else if (name.equals("recordSound")){
            int minTime = jsonObject.optInt("minTime");
            int maxTime = jsonObject.optInt("maxTime");
            // Sent through handler so that recording starts on the thread that owns handler, which
            // also schedules the automatic stop after maxTime seconds.
            Message message = handler.obtainMessage();
            message.what=WHAT_START;
            message.arg1=minTime;
            message.arg2=maxTime;
            handler.sendMessage(message);
        }else if (name.equals("locationInfo")){
            // The result comes back asynchronously through onLocationChanged and reaches the page
            // as locationInfoListener.
            initLocation();
        }else if (name.equals("openWin")){
            // Only the xueli sub-window is handled. Its param object is passed on as a JSON
            // string.
            if (jsonObject.optString("name").equals("xueli")){
                JSONObject json = jsonObject.optJSONObject("param");
                Intent intent=new Intent(this, VideoInfoActivity.class);
                intent.putExtra("json",json.toString());
                startActivity(intent);
            }

        }else if (name.equals("openMiniPage")){
            String url = jsonObject.optString("url");
            Intent intent=new Intent(this,PluginsModule.class);
            // url is treated as a local path and opened in PluginsModule with a file scheme
            // prefix.
            intent.putExtra("startUrl","file://"+url);
            startActivity(intent);
        }

        return true;
    }

    //动态处理权限
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first N results are checked, where N is the length of the matching
        // PermissionUtils array. A denial among them sends the user to the app settings instead of
        // continuing the action.
        boolean granted = true;
        switch (requestCode) {
            case RESULT_GALLERY:
                for (int i = 0; i < PermissionUtils.storage.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, RESULT_GALLERY);
                } else {
                    PermissionUtils.openAppDetails(this, "储存");
                }
                break;
            case RESULT_CAMERA:
                for (int i = 0; i < PermissionUtils.camera.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    openCamera();
                } else {
                    PermissionUtils.openAppDetails(this, "储存和相机");
                }
                break;
        }
    }

    //activity 返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case RESULT_CAMERA://相机返回
                    // outputImage was filled by openCamera before the capture started. crop
                    // decides between a direct upload and the clip screen.
                    if (crop == 0) {
                        uploadAlbum(outputImage.getPath());
                    } else {
                        startPhotoClip(outputImage.getPath());
                    }
                    break;

                case RESULT_GALLERY://相册返回
                    if (data != null && data.getData() != null) {
                        // The picked Uri is turned into a file path through the DATA column,
                        // because uploadAlbum and the clip screen both expect a path.
                        Uri uri = CommonUtil.getPictureUri(data, this);
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        // 从系统表中查询指定Uri对应的照片
                        Cursor cursor = getContentResolver().query(uri, filePathColumn, null,
                                null, null);
                        // 获取照片路径
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String path = cursor.getString(columnIndex);
                        cursor.close();
                        if (crop == 0) {
                            uploadAlbum(path);
                        } else {
                            startPhotoClip(path);
                        }
                    }
                    break;

                case RESULT_CROP://裁剪返回
                    if (data != null) {
                        // The clip screen returns the path of the saved file under clipPicture.
                        String string = data.getStringExtra("clipPicture");
                        uploadAlbum(string);
                    }
                    break;
                case RESULT_SCAN://扫码返回
                    if (data != null) {
                        String result = data.getStringExtra("result");
                        // As elsewhere, the event is sent from a new thread, so the result
                        // callback does not wait on the send.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject json=new JSONObject();
                                    json.put("url",result);
                                    sendEventToHtml5("scanningListener",json);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    break;
                case RESULT_MEDIA://多媒体选择回调
                    if (data!=null){
                        String media = data.getStringExtra("resultJson");
                        openMediaListener(media);
                    }
                    break;
                case RESULT_WXCAMERA://微信小视频 图片
                    if (data!=null){
                        String type = data.getStringExtra("type");
                        // capture uploads the still picture the same way as an album photo. record
                        // hands the cover and the video to the VOD upload.
                        if (type.equals("capture")) {
                            String picturePath = data.getStringExtra("picturePath");
                            String thumbnailPath = data.getStringExtra("thumbnailPath");
                            uploadAlbum(picturePath);
                        } else if (type.equals("record")) {
                            String coverPath = data.getStringExtra("coverPath");
                            String videoPath= data.getStringExtra("videoPath");
                            try {
                                getVodUploadInfo("1",coverPath,videoPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case RESULT_PASSWORD:
                    if (data!=null){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject json=new JSONObject();
                                    // The password page returns its value under number, and it is
                                    // sent to the page as password.
                                    json.put("password",data.getStringExtra("number"));
                                    sendEventToHtml5("passwordPageListener",json);
                                    Log.d(TAG, "passwordPageListener sent");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    break;
            }
        }
    }
    //多媒体选择回调
    private void openMediaListener(final String resultJson) {
        // resultJson must be valid JSON. A parse failure is only logged, and no event reaches the
        // page.
        Log.d(TAG, "openMediaListener: resultJson "+resultJson);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendEventToHtml5("openMediaListener",new JSONObject(resultJson));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    //初始化定位
    private void initLocation(){
        // The map comes from a MapView that is never added to the layout. It is used only to drive
        // location through this LocationSource.
        if (mAMap == null) {
            mAMap = new MapView(this).getMap();
        }
        setUpMap();
    }
    private void setUpMap() {
        //设置定位监听
        mAMap.setLocationSource(this);
        // 设置是否显示定位按钮
        mAMap.getUiSettings().setMyLocationButtonEnabled(true);
        // 设置是否显示定位层并可触发定位，默认是flase
        mAMap.setMyLocationEnabled(true);
        // 设置定位的类型
        mAMap.setMyLocationType(1);
        // mLocationOption and mlocationClient are assigned only in activate, so this step relies
        // on activate having already run for this map. One-shot mode makes the restarted client
        // deliver a single fix.
        mLocationOption.setOnceLocation(true);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        // 启动定位
        mlocationClient.startLocation();
        //设置地图缩放级别
        mAMap.setMinZoomLevel(Float.valueOf("16"));
        // Zoom level 16 is applied to the camera before the min and max zoom limits are reset, so
        // only the current view keeps that zoom.
        mAMap.moveCamera(CameraUpdateFactory.zoomTo(Float.valueOf("16")));
        mAMap.resetMinMaxZoomPreference();
    mAMap.getUiSettings().setMyLocationButtonEnabled(false);
    }
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        Log.d(TAG, "onLocationChanged: ");
        // A failed fix still produces an event: empty text fields, zero coordinates and success
        // false. As a result, the page gets one event for each fix delivered while the listener is
        // set.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                locationInfoListener(amapLocation.getProvince(),amapLocation.getCity(),amapLocation.getDistrict(),
                        amapLocation.getPoiName(),amapLocation.getAddress(),amapLocation.getLongitude(),amapLocation.getLatitude(),true);
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                Log.e(TAG, "AmapErr: " +errText);
                locationInfoListener("","","","","",0,0,false);
            }
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        Log.d(TAG, "activate: ");
        // The client and its options are created only on the first activation, with high-accuracy
        // mode. Later activations keep them and only replace the listener.
        mListener = listener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        }
    }
    @Override
    public void deactivate() {
        Log.d(TAG, "deactivate: ");
        // Stops and destroys the client, then nulls it so the next activate builds a new one.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * Waits 50 ms on a background thread, then sends all fields, including the success flag, as
     * locationInfoListener.
     */
    private void locationInfoListener(final String province, final String city, final String district, final String addrName, final String detailAddr, final double longitude, final double latitude, final boolean state){
       new Thread(new Runnable() {
           @Override
           public void run() {
               try {
                   Thread.sleep(50);
                   JSONObject json=new JSONObject();
                   json.put("province",province);
                   json.put("city",city);
                   json.put("district",district);
                   json.put("addrName",addrName);
                   json.put("detailAddr",detailAddr);
                   json.put("latitude",latitude);
                   json.put("longitude",longitude);
                   json.put("success",state);
                   sendEventToHtml5("locationInfoListener",json);
                   Log.d(TAG, "locationInfoListener: "+json.toString());
               } catch (InterruptedException e) {
                   e.printStackTrace();
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           }
       }).start();
    }
    private ProgressView progressView;
    /**
     * Starts one POST per file at once and counts completions in progress. When the count reaches
     * the number of files, it waits 500 ms, hides the dialog and sends the list. For example, with
     * three files the text goes 0/3, 1/3, 2/3 and 3/3, and only the third completion triggers the
     * event.
     */
    private void uploadFiles(JSONArray files) {
        if (files.length()==0){
            return;
        }
        list=new ArrayList<>();
        for (int i=0;i<files.length();i++){
            try {
                list.add((String) files.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // progress is reset before any request is sent, because the callbacks compare it with
        // list.size().
        progress=0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.show();
                progressView.updateProgress(String.format("正在上传 %s/%s", progress, list.size()));
            }
        });

        //多文件和参数上传
        for (int i=0;i<list.size();i++){
            // finalI lets each callback write its URL back into the slot of its own file.
            final int finalI = i;
            OkHttpUtils.post()
                    .addFile("file",
                            list.get(i).substring(list.get(i)
                            .lastIndexOf("/") + 1), new File(list.get(i)))
                    .url(getUserInfo().uploadImgUrl)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onBefore(Request request, int id) {
                        }

                        @Override
                        public void onAfter(int id) {
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // 上传失败的文件地址为空，照常计入进度
                            onResponse("{\"ok\":\"\"}", id);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            Log.d(TAG, "onResponse: " + response);

                            try {
                                progress+=1;
                                // progress is raised before the body is parsed. A body without an
                                // ok string therefore still counts toward the total, while its
                                // slot keeps the local path.
                                JSONObject json = new JSONObject(response);
                                String url = json.getString("ok");
                                list.set(finalI,url);
                                Log.d(TAG, "onResponse: "+progress);
                                progressView.updateProgress(String.format("正在上传 %s/%s", progress, list.size()));
                                if (progress==list.size()){
                                    // The final step runs 500 ms later. The dialog is dismissed
                                    // through runOnUiThread, while the list is sent from its own
                                    // thread.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressView != null) {
                                                        progressView.dismiss();
                                                    }
                                                }
                                            });
                                            uploadImgsListener(list);
                                        }
                                    },500);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void inProgress(float progress, long total, int id) {
                            super.inProgress(progress, total, id);
                        }
                    });
        }
    }
    //多文件上传接口回调
    private void uploadImgsListener(final List<String> list) {
       // Sends the URLs in request order under urls. An empty list sends nothing.
       new Thread(new Runnable() {
           @Override
           public void run() {
               try {
                   if (list.size()>0){
                       JSONObject json = new JSONObject();
                       JSONArray array = new JSONArray();
                       for (String item:list){
                           array.put(item);
                       }
                       json.put("urls",array);
                       sendEventToHtml5("uploadImgsListener",json);
                       Log.d(TAG, "run: uploadImgsListener "+json);
                   }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           }
       }).start();
    }

    private int progress=0;

    /* 录音 */
    private MediaPlayer mediaPlayer = null;
    /**
     * Created in startRecordSound and released in stopRecordSound. A null value means no recording
     * is in progress.
     */
    private MediaRecorder mediaRecorder = null;
    /**
     * Controls the amplitude polling loop in initVoiceRecorderView. It is set only after start
     * succeeds and is cleared first in stopRecordSound, which ends the loop.
     */
    private boolean isRecording = false;
    /**
     * Path of the file being recorded. stopRecordSound reads it to check the file's size and to
     * upload it.
     */
    private String curSoundPath="";
    private View voiceContentView;  //音量控制布局
    private VoiceRecorderView voiceRecorderView;
    /**
     * Example: maxTime 60 schedules WHAT_STOP 60 000 ms after the start. An earlier stop by the
     * back key removes that pending message, so it does not fire later.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_START: {
                    int minTime=msg.arg1;
                    int maxTime=msg.arg2;
                    handler.sendEmptyMessageDelayed(WHAT_STOP, maxTime * 1000);
                    startRecordSound();
                }
                break;
                case WHAT_STOP: {
                    stopRecordSound();
                }
                break;
            }
        }
    };

    /**
     * Any previous recorder is released before a new one is built. Source, output format, encoder
     * and output file are set in that order before prepare and start, which is the order
     * MediaRecorder requires. If no temporary file can be created, it returns without starting.
     */
    private synchronized void startRecordSound() {
        Log.d(TAG, "startRecordSound: ");
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 声音源
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);// 输出格式
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 语音编码
        String suffix = ".amr";
        String fileName = System.currentTimeMillis() + "_AMR" + suffix;
        File file = FileUtils.createTempFile(fileName);
        if (file == null || !file.exists()) {
            return;
        }

        curSoundPath = file.getPath();
        mediaRecorder.setOutputFile(curSoundPath);
        try {
            mediaRecorder.prepare();// 准备录音
            mediaRecorder.start();
            isRecording=true;
            // The overlay appears only after start succeeds. A failed prepare or start leaves
            // isRecording false and shows no overlay.
            initVoiceRecorderView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stops and frees the recorder, then uploads the file only if it exists and has a size above
     * zero. If stop throws, mediaRecorder is still set when finally runs. The release, the overlay
     * removal and the removal of the pending WHAT_STOP then happen there instead, and nothing is
     * uploaded.
     */
    private synchronized  void stopRecordSound() {
        Log.d(TAG, "stopRecordSound: ");
        // Cleared before stopping, so the polling thread stops reading amplitude from a recorder
        // that is about to be released.
        isRecording=false;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.setPreviewDisplay(null);
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                File recordFile = new File(curSoundPath);
                double fileSize = FileSizeUtil.getFileOrFilesSize(curSoundPath, 1);
                Log.d(TAG, "stopRecordSound: size "+fileSize);
                if (recordFile.exists() && fileSize >0) {
                    uploadSound(curSoundPath);
                }
                removeVoiceRecorderView();
                handler.removeMessages(WHAT_STOP);
            } catch (IllegalStateException e) {
                LogUtil.e(TAG, "Exception " + Log.getStackTraceString(e));
            }catch (RuntimeException e) {
                LogUtil.e(TAG, "Exception " + Log.getStackTraceString(e));
            }catch (Exception e){
                LogUtil.e(TAG, "Exception " + Log.getStackTraceString(e));
            }finally {
                // 停止失败（如录音过短）时也释放录音并移除录音视图，不上传
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                    removeVoiceRecorderView();
                    handler.removeMessages(WHAT_STOP);
                }
            }
        }
    }

    /**
     * Adds the overlay only when it is not already attached, then polls every 100 ms on a
     * background thread and posts each reading to the UI thread. The amplitude is scaled to 0..6:
     * a getMaxAmplitude of 16384 gives 16384 * 7 / 32768 = 3, and 32767 gives 6.
     */
    public void initVoiceRecorderView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (voiceContentView != null && voiceContentView.getParent() == null) {
                    addContentView(voiceContentView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    voiceRecorderView = voiceContentView.findViewById(R.id.voice_recorder);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (isRecording) {
                                try {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (voiceRecorderView!=null){
                                                if (mediaRecorder!=null) {
                                                    int ratio = mediaRecorder.getMaxAmplitude() * 7 / 32768;
                                                    voiceRecorderView.startRecorder(ratio);
                                                }
                                            }
                                        }
                                    });
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            }
        });
    }
    /**
     * Does nothing when the overlay is not attached, so both the normal stop path and the failed
     * one can call it.
     */
    private void removeVoiceRecorderView(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (voiceContentView != null && voiceContentView.getParent() != null) {
                    Log.d(TAG, "removeVoiceRecorderView: ");
                    ((ViewGroup) voiceContentView.getParent()).removeView(voiceContentView);
                }

            }
        });

    }
    //上传录音
    private void uploadSound(String curSoundPath) {
        // Posts the recording to the same upload URL as images. The returned ok URL is sent as
        // recordSoundListener; a failed request leaves the page without an event.
        Log.d(TAG, "uploadSound: " + curSoundPath);

        // The upload part is named after the text following the last slash, so /a/b/x_AMR.amr
        // gives x_AMR.amr.
        String filename = curSoundPath.substring(curSoundPath.lastIndexOf("/") + 1);
        OkHttpUtils.post()
                .addFile("file", filename, new File(curSoundPath))
                .url(getUserInfo().uploadImgUrl)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        LoadingManager.showLoadingDialog(WebLoginModule.this);
                    }

                    @Override
                    public void onAfter(int id) {
                        LoadingManager.hideLoadingDialog(WebLoginModule.this);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.d(TAG, "onResponse: " + response);
                        try {
                            JSONObject json = new JSONObject(response);
                            String url = json.getString("ok");
                            recordSoundListener(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                    }
                });

    }
    private void recordSoundListener(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("url", url);
                    sendEventToHtml5("recordSoundListener", json);
                    Log.d(TAG, "run: recordSoundListener " + json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Registered at most once, by downLoadApk, and unregistered in onDestroy.
     */
    private DownloadBroadcast mDownloadBroadcast;

    //下载并安装 apk包
    public  void downLoadApk(Context context, String webUrl) {
        // Queues the APK with the system DownloadManager on Wi-Fi only. It then registers a
        // receiver that opens the installer when a download completes.
        Uri uri = Uri.parse(webUrl);
        //创建请求
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request requestApk = new DownloadManager.Request(uri);
        //设置请求允许的网络类型，这里只允许在wifi下进行
        requestApk.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        String  destinationApkName=getResources().getString(R.string.app_name)+".apk";

        // Any older copy at the public Downloads path is deleted first, so the path the receiver
        // installs from holds only the new download.
        File destinationApkFile=new File(Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DOWNLOADS,destinationApkName);
        if (destinationApkFile.exists()){
            destinationApkFile.delete();
        }

        requestApk.setDestinationInExternalFilesDir(this,Environment.DIRECTORY_DOWNLOADS,destinationApkName);
        // destinationApkFile names this same public Downloads path with the same file name, and
        // the receiver installs from it.
        requestApk.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,getResources().getString(R.string.app_name)+".apk");
        //在系统下载管理界面中显示
        requestApk.setVisibleInDownloadsUi(true);
        //允许媒体扫描
        requestApk.allowScanningByMediaScanner();

        requestApk.setTitle(getResources().getString(R.string.app_name)+"更新下载");
        requestApk.setDescription(getResources().getString(R.string.app_name)+"更新下载");

        manager.enqueue(requestApk);
        //注册广播接收者，监听下载状态
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        filter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // Only the first call registers. Later calls reuse that receiver and its file, which
        // carries the same name.
        if (mDownloadBroadcast==null){
            mDownloadBroadcast=new DownloadBroadcast(destinationApkFile);
            registerReceiver(mDownloadBroadcast, filter);
        }
    }


    /**
     * Holds the APK path fixed at construction. It starts the package installer on each
     * download-complete broadcast it receives.
     */
    private class DownloadBroadcast extends BroadcastReceiver {
        private final File file;

        public DownloadBroadcast(File file) {
            this.file = file;
            Log.d(TAG, "DownloadBroadcast: "+file.getAbsolutePath());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                //安装下载的版本
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From Android N on, a file URI cannot be handed to another app, so the APK goes
                // through this app's FileProvider with a read grant. Older versions pass the file
                // URI directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri apkUri = FileProvider.getUriForFile(getApplication(), getPackageName() + ".provider", file);
                    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                startActivity(install);
            }
        }
    }


    /**
     * unzipToFolder must end with a separator, because the archive path is built by plain
     * concatenation. Directory entries set h5widgetFileName to their first path segment, so the
     * last directory seen decides which folder is saved as the page root. Example: the entry
     * app/js/ gives app, and the stored path becomes getWidgetPath() + app + separator.
     */
    public boolean unWidgetZip(String widgetZipFileName, String unzipToFolder) throws IOException {
        File folderFile = new File(unzipToFolder);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }

        Log.d(TAG, "unWidgetZip: widgetFile "+unzipToFolder+widgetZipFileName);
        InputStream inputStream = new FileInputStream(unzipToFolder+widgetZipFileName);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        // The 1 MB buffer is reused for every entry.
        byte[] buffer = new byte[1024 * 1024];
        String h5widgetFileName=null;
        // Canonical paths resolve .. segments, so the prefix test below catches entries whose
        // resolved path falls outside the folder.
        String folderPath = folderFile.getCanonicalPath() + File.separator;
        while (zipEntry != null) {
            // 跳过解压后会落在目标目录之外的条目
            if (!new File(unzipToFolder + File.separator + zipEntry.getName()).getCanonicalPath().startsWith(folderPath)) {
                zipEntry = zipInputStream.getNextEntry();
                continue;
            }
            if (!zipEntry.isDirectory()) {
                File outFile = new File(unzipToFolder + File.separator + zipEntry.getName());
                // Regular entries expect their parent folders to exist already. This holds when
                // the archive lists each directory entry before the files inside it.
                outFile.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(outFile);
                int len;
                while ((len = zipInputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, len);
                }
                fileOutputStream.close();
            } else {
                h5widgetFileName = zipEntry.getName();
                h5widgetFileName = h5widgetFileName.substring(0, h5widgetFileName.indexOf("/"));
                Log.d(TAG, "unWidgetZip: h5widgetFileName "+h5widgetFileName);
                File outFile = new File(unzipToFolder + File.separator + zipEntry.getName());
                outFile.mkdir();
            }
            zipEntry = zipInputStream.getNextEntry();
        }
        // Success is reported before the stream is closed. If no directory entry appeared,
        // h5widgetFileName is still null and the stored path contains the text null. An I/O
        // failure throws to the caller, which reports false instead.
        hotUpdateListener(true);
        SharedPreferencesUtils.setDownloadWidget(FileUtils.getWidgetPath()+h5widgetFileName+ File.separator);
        zipInputStream.close();
        return true;
    }

    private void hotUpdateListener(final boolean status) {
        // Sends the outcome of the page update as hotUpdateListener with a boolean status.
        Log.d(TAG, "hotUpdateListener: status "+status);
       new Thread(new Runnable() {
           @Override
           public void run() {
               try {
                   JSONObject json=new JSONObject();
                   json.put("status",status);
                   sendEventToHtml5("hotUpdateListener",json);
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           }
       }).start();
    }

    /* 打开相机 */
    private File outputImage;
    /**
     * Set by PhotoAlertDialog and read when the camera or gallery result returns.
     */
    private int crop=0;
    /**
     * Item 0 picks from the gallery and item 1 takes a photo. When permission is missing, it is
     * requested with the same code, and onRequestPermissionsResult finishes the action after the
     * user answers.
     */
    public void PhotoAlertDialog(int crop) {
        this.crop = crop;
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
        dialog.setTitle("");
        dialog.setItems(R.array.media_list_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // 从图库选择图片
                        if (checkPermissionsAll(PermissionUtils.STORAGE, RESULT_GALLERY)) {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(intent, RESULT_GALLERY);
                        }
                        break;
                    case 1: // 手机拍照
                        if (checkPermissionsAll(PermissionUtils.CAMERA, RESULT_CAMERA)) {
                            openCamera();
                        }
                        break;
                }
            }
        });
        dialog.show();
    }
    /**
     * The camera writes into a new temporary JPEG named with the current millisecond time, and
     * outputImage keeps that file for onActivityResult. If the file cannot be created, no capture
     * starts.
     */
    private void openCamera() {
        String suffix = ".jpg";
        String fileName = System.currentTimeMillis() + "_Avatar" + suffix;
        File file = FileUtils.createTempFile(fileName);
        if (file == null || !file.exists()) {
            return;
        }
        outputImage = file;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 为了解决android7.0兼容性问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //将文件经本应用的 FileProvider 交给相机
            Uri uri = FileProvider.getUriForFile(getApplication(), getPackageName() + ".provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        startActivityForResult(intent, RESULT_CAMERA);
    }

    /**
     * Asks the clip screen for a fixed 1:1 area. Its saved file comes back as RESULT_CROP.
     */
    private void startPhotoClip(String path) {
        Intent intent = new Intent(this, ClipPictureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putBoolean("fixed_ratio", true);//是否限制宽高比
        bundle.putFloat("width", 1.0f);//裁剪区域的宽高比=width:height
        bundle.putFloat("height", 1.0f);
        intent.putExtras(bundle);
        startActivityForResult(intent, RESULT_CROP);
    }

    /**
     * Used for camera, gallery, clip and captured-picture results alike. A loading dialog covers
     * the request. The returned ok URL is sent as openAlbumListener; a failed request sends
     * nothing.
     */
    private void uploadAlbum(String clipPicture) {
        Log.d(TAG, "uploadAlbum: " + clipPicture);

        String filename = clipPicture.substring(clipPicture.lastIndexOf("/") + 1);
        OkHttpUtils.post()
                .addFile("file", filename, new File(clipPicture))
                .url(getUserInfo().uploadImgUrl)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        LoadingManager.showLoadingDialog(WebLoginModule.this);
                    }

                    @Override
                    public void onAfter(int id) {
                        LoadingManager.hideLoadingDialog(WebLoginModule.this);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.d(TAG, "onResponse: " + response);
                        try {
                            JSONObject json = new JSONObject(response);
                            String url = json.getString("ok");
                            openAlbumListener(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                    }
                });

    }

    /**
     * Downloads the archive to widget.zip with 15 s connect and 30 s read timeouts, then unpacks
     * it into the widget folder. Any failure along the way reports status false. Streams are
     * closed in finally in both cases.
     */
    private class DownloadWidget implements Runnable{
        private String url="";
        public DownloadWidget(String url){
            this.url = url;
        }

        @Override
        public void run() {
            LogUtil.i(TAG,"downloading " + url);
            // The URL stays in downloadTask while this download runs and is removed once it ends,
            // whether it succeeded or failed.
            downloadTask.add(url);
            InputStream is = null;
            OutputStream os = null;

            try{
                File widgetZipFile = FileUtils.createWidgetFile("widget.zip");
                URL u = new URL(url);
                HttpURLConnection conn = (HttpURLConnection)u.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15 * 1000);
                conn.setReadTimeout(30 * 1000);
                is = conn.getInputStream();
                os = new FileOutputStream(widgetZipFile);

                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte [] bs= new byte[1024];
                int len;
                while ((len=is.read(bs))!=-1){
                    os.write(bs,0,len);
                }
                unWidgetZip("widget.zip",FileUtils.getWidgetPath());
            } catch(Exception e){
                e.printStackTrace();
                hotUpdateListener(false);
            } finally{
                try{
                    if (os!=null)os.close();
                    if (is!=null)is.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            downloadTask.remove(url);
        }
    }

    /**
     * Synchronized because each update download runs on its own thread and adds and removes its
     * URL here.
     */
    private List<String>  downloadTask= Collections.synchronizedList(new ArrayList<String>());


    private void openAlbumListener(final String url) {
        // Sends the uploaded picture's URL as openAlbumListener.
        Log.d(TAG, "openAlbumListener: url " + url);
       new Thread(new Runnable() {
           @Override
           public void run() {
               try {
                   JSONObject json = new JSONObject();
                   json.put("url", url);
                   sendEventToHtml5("openAlbumListener", json);
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           }
       }).start();
    }
   //权限
    public boolean checkPermissionsAll(String permissionsName, int requestCode) {
        // Below Android M, permissions are granted at install, so the method returns true there.
        // Otherwise it requests any missing permission and returns false, the caller stops, and
        // the action resumes in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean allGranted = PermissionUtils.checkPermissionAllGranted(this, permissionsName);
            if (!allGranted) {
                PermissionUtils.requestPermissions(this, permissionsName, requestCode);
                return false;
            }
        }
        return true;
    }


    /**
     * Formats times for the player's position and duration labels.
     */
    public static class Formatter {
        /**
         * 将毫秒转成时间
         */
        public static String formatTime(int ms) {
            // Rounds to the nearest second, then drops the hours part when it is zero. Example:
            // 3725400 ms becomes 3725 s, which is 1 h, 2 min and 5 s, shown as 01:02:05. 59600 ms
            // rounds to 60 s and shows as 01:00.
            int totalSeconds = (ms + 500) / 1000;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60 % 60;
            int hours = totalSeconds / 60 / 60;

            String rtn = "";
            // Hours above 9 are not padded, so 36000000 ms shows 10:00:00. Minutes and seconds
            // fall back to 00 when zero.
            if (hours > 9) {
                rtn += hours + ":";
            } else if (hours > 0) {
                rtn += "0" + hours + ":";
            }
            if (minutes > 9) {
                rtn += minutes + ":";
            } else if (minutes > 0) {
                rtn += "0" + minutes + ":";
            } else {
                rtn += "00:";
            }
            if (seconds > 9) {
                rtn += seconds;
            } else if (seconds > 0) {
                rtn += "0" + seconds;
            } else {
                rtn += "00";
            }
            return rtn;
        }

        /**
         * 将秒数转成 HH:mm:ss 的字符串
         */
        public String formatDate(long seconds) {
            String rtn = "";
            // The value is treated as seconds since the epoch and read back as a clock time in the
            // device's default time zone. In UTC, 3725 gives 01:02:05; other zones shift the hour
            // by their offset, and values of a day or more wrap around.
            long millis = seconds * 1000;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millis);

            int hour = cal.get(Calendar.HOUR_OF_DAY);
            rtn += hour < 10 ? ("0" + hour) : hour;
            rtn += ":";
            int minute = cal.get(Calendar.MINUTE);
            rtn += minute < 10 ? ("0" + minute) : minute;
            rtn += ":";
            int second = cal.get(Calendar.SECOND);
            rtn += second < 10 ? ("0" + second) : second;
            return rtn;
        }

    }

    /**
     * These views are looked up again each time showVideoView inflates a new overlay.
     */
    private SurfaceView mSurfaceView; // 播放SurfaceView
    private TextView positionTxt; // 播放位置
    private TextView durationTxt; // 播放时长
    private SeekBar progressBar; // 播放进度条

    private View playView; // 播放相关View
    private ImageView videoPlay; // 开始播放
    private View fullscreen; // 全屏播放
    private ImageView thumbnails; //缩略图
    private View back; //返回

    /**
     * True from a user seek until the seek completes or a frame arrives. While it is true,
     * progress updates leave the labels and bar alone, so they do not jump back to the old
     * position.
     */
    private boolean inSeek;
    /**
     * Set when playback ends. A seek after that leaves inSeek false, so the labels follow the new
     * position right away.
     */
    private boolean isCompleted;

    /**
     * Layout of the small player in dp, as given by the page. smallScreenPlayer restores it after
     * full screen.
     */
    private int x;
    private int y;
    private int width;
    private int height;

    private View videoContainer;
    private View videoContentView;
    // 播放器
    private AliVcMediaPlayer mPlayer;
    /**
     * Created in init and stopped by removeVideoView and onDestroy.
     */
    private NetWatchdog netWatchdog;

    private  VODSVideoUploadClient vodsVideoUploadClient;
    /**
     * Temporary upload credentials, filled by getVodUploadInfo and read by startVodsVideoUpload.
     * returnUrl is the prefix for the video address reported to the page.
     */
    private String accessKeyId = "";
    private String accessKeySecret = "";
    private String securityToken = "";
    private String expriedTime = "";
    private String returnUrl = "";
    private String requestID =null;

    private void setPlaySource(JSONObject extra) {
        // Only copies values. A missing key gives 0 or an empty string through the opt getters.
        Log.d(TAG, "setPlaySource: ");
        x=extra.optInt("x");
        y=extra.optInt("y");
        width=extra.optInt("width");
        height=extra.optInt("height");
        mUrl=extra.optString("url");
        coverUrl=extra.optString("coverUrl");
        time=extra.optInt("time");
        againTime=extra.optInt("againTime");
        vid=extra.optInt("vid");
    }

    private void onWifiTo4G() {
        // A local file path skips the prompt. Otherwise playback pauses, and the dialog is built
        // only when none is showing. On OK, state 4 resumes; any other state restarts from the
        // bar's position through stop, seek and start.
        if(mUrl!=null){
            File file=new File(mUrl);
            if(file.exists()){
                return;
            }
        }
        if(mPlayer.isPlaying()){
            pause();
        }
        if (netChangeDialog == null || !netChangeDialog.isShowing()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.net_change_to_4g));
            alertDialog.setMessage(getString(R.string.net_change_to_continue));
            alertDialog.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(mPlayer.getPlayerState() == 4){
                            resume();
                        } else{
                            stop();
                            mPlayer.seekTo(progressBar.getProgress());
                            start();
                        }
                    }
                });
            alertDialog.setNegativeButton(getString(R.string.no), null);
            netChangeDialog = alertDialog.create();
            netChangeDialog.show();
        }

        Toast.makeText(getApplicationContext(), R.string.net_change_to_4g, Toast.LENGTH_SHORT).show();
    }

    private void on4GToWifi() { // toast only
        Toast.makeText(getApplicationContext(), R.string.net_change_to_wifi, Toast.LENGTH_SHORT)
            .show();
    }

    private void onNetDisconnected() {
        Toast.makeText(getApplicationContext(), R.string.net_disconnect, Toast.LENGTH_SHORT).show();
    }


    private void initVodPlayer() {
        // 创建播放器
        mPlayer = new AliVcMediaPlayer(this, mSurfaceView);
        //设置缓存
        String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/test_save_cache";
        mPlayer.setPlayingCache(true, sdDir, 60 * 60 /*时长, s */, 300 /*大小，MB*/);
        // 循环播放，默认关闭
        mPlayer.setCirclePlay(false);
        // 各事件监听器
        mPlayer.setPreparedListener(new MyPrepareListener(this));
        mPlayer.setPcmDataListener(new MyPcmDataListener(this));
        mPlayer.setCircleStartListener(new MyCircleStartListener(this));
        mPlayer.setFrameInfoListener(new MyFrameInfoListener(this));
        mPlayer.setErrorListener(new MyErrorListener(this));
        mPlayer.setCompletedListener(new MyCompletedListener(this));   // 播完监听器
        mPlayer.setSeekCompleteListener(new MySeekCompleteListener(this));
        mPlayer.setStoppedListener(new MyPlayerStoppedListener(this)); // 停止监听器
        mPlayer.setRefer("http://aliyun.com"); // 请求referer
        mPlayer.enableNativeLog();
        if (mPlayer != null) {
            mPlayer.setVideoScalingMode(
                com.alivc.player.MediaPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }
    }


    private void onPrepared() {
        // Playback starts as soon as preparation ends; start itself only prepares.
        LogUtil.d(TAG, "onPrepared: ");
        mPlayer.play();
        videoPlay.setImageResource(R.mipmap.ic_media_play);
    }


    private void onPcmData(byte[] bytes, int i) {
    }

    private void onCircleStart() {// 处理循环播放开始回调
        Log.d("lfj0929", "MediaPlayerCircleStartListener onCircleStart  ");
    }



    private void onFrameInfoListener() {
        // A rendered frame hides the cover image and starts the once-a-second progress refresh.
        inSeek = false;
        thumbnails.setVisibility(View.GONE);
        showVideoProgressInfo();
        updateLogInfo();
    }

    private void updateLogInfo() {
        // Each timing entry is parsed only when present, since Double.parseDouble(null) would
        // throw.
        long time = 0;
        Map<String, String> debugInfo = mPlayer.getAllDebugInfo();
        // 播放器创建时间
        if (debugInfo.get("create_player") != null) {
            String timeStr = debugInfo.get("create_player");
            double timeD = Double.parseDouble(timeStr);
            time = (long) (timeD);
        }
        // 打开地址时间
        if (debugInfo.get("open-url") != null) {
            String timeStr = debugInfo.get("open-url");
            double timeD = Double.parseDouble(timeStr);
        }
        // 播放器获得流时间
        if (debugInfo.get("find-stream") != null) {
            String timeStr = debugInfo.get("find-stream");
            double timeD = Double.parseDouble(timeStr);
        }
        // 开始拉流时间
        if (debugInfo.get("open-stream") != null) {
            String timeStr = debugInfo.get("open-stream");
            double timeD = Double.parseDouble(timeStr);
        }
    }

    private void showVideoProgressInfo() {
        // Reschedules itself through startUpdateTimer on every call, so the labels refresh about
        // once a second until stopUpdateTimer removes the pending message. Player positions are in
        // milliseconds, and curPosition keeps whole seconds: 65400 ms gives 65.
        if (mPlayer != null) {
            int curPosition = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();
            int bufferPosition = mPlayer.getBufferPosition();
            this.curPosition=curPosition/1000;
            if (!inSeek) {
                positionTxt.setText(Formatter.formatTime(curPosition));
                durationTxt.setText(Formatter.formatTime(duration));
                progressBar.setMax(duration);
                progressBar.setSecondaryProgress(bufferPosition);
                progressBar.setProgress(curPosition);
            }
        }
        startUpdateTimer();
    }

    private void startUpdateTimer() {
        // Removing first keeps at most one pending update, so repeated calls do not stack timers.
        progressUpdateTimer.removeMessages(0);
        progressUpdateTimer.sendEmptyMessageDelayed(0, 1000);
    }

    private void stopUpdateTimer() {
        progressUpdateTimer.removeMessages(0);
    }

    /**
     * Each message simply triggers showVideoProgressInfo, which schedules the next one.
     */
    private Handler progressUpdateTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showVideoProgressInfo();
        }
    };


    private void onError(int i, String msg) {
        // Pauses the player and shows the player's message after a fixed prefix.
        LogUtil.d(TAG, "onError: ");
        pause();
        Toast.makeText(getApplicationContext(), getString(R.string.toast_fail_msg) + msg,
            Toast.LENGTH_SHORT).show();
    }
    private void onCompleted() {
        // Shows the final position once, then stops the refresh, because showVideoProgressInfo
        // would otherwise keep scheduling itself.
        LogUtil.d(TAG, "onCompleted: ");
        isCompleted = true;
        showVideoProgressInfo();
        stopUpdateTimer();
        videoPlay.setImageResource(R.mipmap.ic_media_pause);
    }
    private void onSeekCompleted() {
        inSeek = false;
        LogUtil.d(TAG, "MediaPlayerSeekCompleteListener inSeek = " + inSeek);
    }

    private void onStopped() {
        LogUtil.d(TAG, "onStopped: " + getString(R.string.log_play_stopped));
    }

    // 各事件对应的listener，使用弱引用持有Activity
    private static class MyPrepareListener implements
        com.alivc.player.MediaPlayer.MediaPlayerPreparedListener {
        private WeakReference<WebLoginModule> vodModeActivityWeakReference;

        public MyPrepareListener(WebLoginModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebLoginModule>(vodModeActivity);
        }

        @Override
        public void onPrepared() {
            // get() returns null once the activity has been collected, and the event is then
            // dropped. The other listener classes below follow the same pattern.
            WebLoginModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onPrepared();
            }
        }
    }

    private static class MyPcmDataListener implements
            com.alivc.player.MediaPlayer.MediaPlayerPcmDataListener {
        private WeakReference<WebLoginModule> vodModeActivityWeakReference;

        public MyPcmDataListener(WebLoginModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebLoginModule>(vodModeActivity);
        }

        @Override
        public void onPcmData(byte[] bytes, int i) {
            WebLoginModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onPcmData(bytes,i);
            }
        }
    }

    private static class MyCircleStartListener implements
            com.alivc.player.MediaPlayer.MediaPlayerCircleStartListener {
        private WeakReference<WebLoginModule> vodModeActivityWeakReference;

        public MyCircleStartListener(WebLoginModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebLoginModule>(vodModeActivity);
        }

        @Override
        public void onCircleStart() {
            WebLoginModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onCircleStart();
            }
        }
    }

    private static class MyFrameInfoListener implements
        com.alivc.player.MediaPlayer.MediaPlayerFrameInfoListener {
        private WeakReference<WebLoginModule> vodModeActivityWeakReference;

        public MyFrameInfoListener(WebLoginModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebLoginModule>(vodModeActivity);
        }

        @Override
        public void onFrameInfoListener() {
            WebLoginModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onFrameInfoListener();
            }
        }
    }

    private static class MyErrorListener implements
        com.alivc.player.MediaPlayer.MediaPlayerErrorListener {
        private WeakReference<WebLoginModule> vodModeActivityWeakReference;

        public MyErrorListener(WebLoginModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebLoginModule>(vodModeActivity);
        }

        @Override
        public void onError(int i, String msg) {
            WebLoginModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onError(i, msg);
            }
        }
    }

    private static class MyCompletedListener implements
        com.alivc.player.MediaPlayer.MediaPlayerCompletedListener {
        private WeakReference<WebLoginModule> vodModeActivityWeakReference;

        public MyCompletedListener(WebLoginModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebLoginModule>(vodModeActivity);
        }

        @Override
        public void onCompleted() {
            WebLoginModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onCompleted();
            }
        }
    }

    private static class MySeekCompleteListener implements
        com.alivc.player.MediaPlayer.MediaPlayerSeekCompleteListener {
        private WeakReference<WebLoginModule> vodModeActivityWeakReference;

        public MySeekCompleteListener(WebLoginModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebLoginModule>(vodModeActivity);
        }

        @Override
        public void onSeekCompleted() {
            WebLoginModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onSeekCompleted();
            }
        }
    }

    private static class MyPlayerStoppedListener implements
        com.alivc.player.MediaPlayer.MediaPlayerStoppedListener {
        private WeakReference<WebLoginModule> vodModeActivityWeakReference;

        public MyPlayerStoppedListener(WebLoginModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebLoginModule>(vodModeActivity);
        }

        @Override
        public void onStopped() {
            WebLoginModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onStopped();
            }
        }
    }


    // 开始播放
    private void start() {
        LogUtil.e(TAG, "VodmodeAtivity start() mPlayer  =  " + mPlayer);
        if (mPlayer != null) {
            // Prepares the current mUrl; onPrepared then calls play.
            mPlayer.prepareToPlay(mUrl);
        }
    }
    // 暂停播放
    private void pause() {
        // The icons mirror the state: pause shows ic_media_pause, and resume and onPrepared show
        // ic_media_play.
        if (mPlayer != null) {
            VcPlayerLog.d("lfj0927", "mPlayer.pause start");
            mPlayer.pause();
            videoPlay.setImageResource(R.mipmap.ic_media_pause);
            VcPlayerLog.d("lfj0927", "mPlayer.pause end");
        }
    }
    // 停止播放
    private void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }
    // 恢复播放
    private void resume() {
        if (mPlayer != null) {
            VcPlayerLog.d("lfj0927", "mPlayer.play start");
            mPlayer.play();
            videoPlay.setImageResource(R.mipmap.ic_media_play);
            VcPlayerLog.d("lfj0927", "mPlayer.play end");
        }
    }


    // 销毁播放器
    private void destroyPlayer() {
        // mPlayer itself is not cleared here. removeVideoView nulls it after calling this.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.destroy();
        }
    }

    private void replay() {
        // Stops and prepares again. The play button uses this for player state 3.
        LogUtil.d(TAG, "VodmodeAtivity replay()");
        stop();
        start();
    }

    public void getVodUploadInfo(final String type, final String coverPath, final String videoPath) throws Exception{
        // Fetches temporary credentials for the saved user id from the domain's
        // createSecurityToken endpoint. Type 1 then uploads coverPath and videoPath. Type 2 only
        // refreshes the credentials of an upload in progress, so its paths may be null.
        Log.d(TAG, "getVodUploadInfo: ");
        LoadingManager.showLoadingDialog(this);
        Request request = new Request.Builder()
                .url(getUserInfo().getDomain()+"/storage/createSecurityToken?session=" + getUserInfo().id)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d(TAG, "onFailure: ");
                LoadingManager.hideLoadingDialog(WebLoginModule.this);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final ResponseBody body = response.body();
                if (response.isSuccessful()) {
                    Headers responseHeaders = response.headers();
                    for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                        System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                    }
                    LoadingManager.hideLoadingDialog(WebLoginModule.this);
                    try {
                        final JSONObject json = new JSONObject(body.string());
                        Log.d(TAG, "onResponse: json received");
                        JSONObject jsonObject = json.optJSONObject("data");
                        // A response without data stores nothing and reports the failure by toast.
                        if (!CommonUtil.isBlank(jsonObject)) {
                            accessKeyId = jsonObject.optString("AccessKeyId");
                            accessKeySecret = jsonObject.optString("AccessKeySecret");
                            securityToken = jsonObject.optString("SecurityToken");
                            expriedTime = jsonObject.optString("Expiration");
                            returnUrl = jsonObject.optString("returnUrl");

                            if (type.equals("1")){
                                startVodsVideoUpload(coverPath,videoPath);
                            }else if (type.equals("2")){
                                vodsVideoUploadClient.refreshSTSToken(accessKeyId, accessKeySecret, securityToken,
                                        expriedTime);
                            }
                        }else{
                            ToastUtils.showLong(getApplication(),"上传失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    LoadingManager.hideLoadingDialog(WebLoginModule.this);
                    body.close();
                    ToastUtils.showLong(getApplication(),"上传失败");
                    // The exception is thrown inside the OkHttp callback, so it goes to OkHttp
                    // rather than to the caller of getVodUploadInfo.
                    throw new IOException("Unexpected code " + response);
                }
            }
        });

    }

    private void startVodsVideoUpload(final String coverPath, final String videoPath) {


        // Refuses to start when any credential is empty or either file is missing, and hides the
        // loading dialog in that case.
        if (StringUtil.isEmpty(accessKeyId) || StringUtil.isEmpty(accessKeySecret)
                || StringUtil.isEmpty(securityToken) || StringUtil.isEmpty(expriedTime)
                || !new File(videoPath).exists() || !new File(coverPath).exists()) {
            ToastUtils.showLong(getApplication(),"上传失败");
            LoadingManager.hideLoadingDialog(WebLoginModule.this);
            return;
        }
        // Upload settings: up to 2 retries, 15 s connection and socket timeouts, and parts of
        // 512000 bytes, set in the session info below.
        VodHttpClientConfig vodHttpClientConfig = new VodHttpClientConfig.Builder()
                .setMaxRetryCount(2)
                .setConnectionTimeout(15 * 1000)
                .setSocketTimeout(15 * 1000)
                .build();

        SvideoInfo svideoInfo = new SvideoInfo();
        svideoInfo.setTitle(new File(videoPath).getName());
        svideoInfo.setDesc("");
        svideoInfo.setCateId(1);

        VodSessionCreateInfo vodSessionCreateInfo = new VodSessionCreateInfo.Builder()
                .setImagePath(coverPath)
                .setVideoPath(videoPath)
                .setAccessKeyId(accessKeyId)
                .setAccessKeySecret(accessKeySecret)
                .setSecurityToken(securityToken)
                .setRequestID(requestID)
                .setExpriedTime(expriedTime)
                .setIsTranscode(true)
                .setSvideoInfo(svideoInfo)
                .setPartSize(512000)
                .setVodHttpClientConfig(vodHttpClientConfig)
                .build();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.show();
                progressView.updateProgress(String.format("正在上传 %s/%s", 0, 100));
            }
        });
        vodsVideoUploadClient.uploadWithVideoAndImg(vodSessionCreateInfo, new VODSVideoUploadCallback() {
            @Override
            public void onUploadSucceed(String videoId,String imageUrl) {
                Log.d(TAG,"onUploadSucceedvideoId: " +videoId+"  imageUrl "+imageUrl);
                try {
                    JSONObject json=new JSONObject();
                    // The reported video address is returnUrl, then the video id, then .mp4. With
                    // returnUrl r/ and id abc, it becomes r/abc.mp4.
                    json.put("video",returnUrl+videoId+".mp4");
                    json.put("cover",imageUrl);
                    Intent intent=new Intent();
                    intent.putExtra("resultJson",json.toString());
                    uploadVideoListener(json);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressView != null) {
                                progressView.dismiss();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onUploadFailed(String code, String message) {
                Log.d(TAG,"onUploadFailed"+"code" + code+"message"+message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressView != null) {
                            progressView.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onUploadProgress(long uploadedSize, long totalSize) {
                Log.d(TAG,"onUploadProgress"+ (uploadedSize*100/totalSize));
                // The percentage comes from the byte counts: 256000 of 1024000 gives 25, shown as
                // 25/100.
                progressView.updateProgress(String.format("正在上传 %s/%s", uploadedSize*100/totalSize, 100));
            }

            @Override
            public void onSTSTokenExpried() {
                Log.d(TAG,"onSTSTokenExpried");
                try {
                    // Expired credentials are renewed with type 2, which refreshes the running
                    // upload instead of starting a new one.
                    getVodUploadInfo("2",null,null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onUploadRetry(String code, String message) {
                Log.d(TAG,"onUploadRetry"+"code" + code+"message"+message);
            }

            @Override
            public void onUploadRetryResume() {
                Log.d(TAG,"onUploadRetryResume");
            }
        });
    }

    //上传视频接口回调；
    private void uploadVideoListener(final JSONObject jsonObject) {
        // Sends the video and cover addresses as uploadVideoListener from a background thread.
        Log.d(TAG, "uploadVideoListener: "+jsonObject.toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendEventToHtml5("uploadVideoListener",jsonObject);
            }
        }).start();
    }
   //显示播放容器
    private void showVideoView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any open player is closed first, sending its position with type 2, so at most
                // one video overlay exists.
                removeVideoView(2);
                videoContentView = getLayoutInflater().inflate(R.layout.view_video_play, null);
                addContentView(videoContentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                videoContainer=videoContentView.findViewById(R.id.videoContainer);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Margins and size come from the page in dp and are converted with dip2px. The
                // cover image stays visible until the first frame.
                layoutParams.leftMargin=CommonUtil.dip2px(WebLoginModule.this,x);
                layoutParams.topMargin=CommonUtil.dip2px(WebLoginModule.this,y);
                layoutParams.width=CommonUtil.dip2px(WebLoginModule.this,width);
                layoutParams.height=CommonUtil.dip2px(WebLoginModule.this,height);
                videoContainer.setLayoutParams(layoutParams);
                mSurfaceView= videoContentView.findViewById(R.id.surfaceView);
                positionTxt= videoContentView.findViewById(R.id.currentPosition);
                durationTxt=videoContentView.findViewById(R.id.totalDuration);
                progressBar=videoContentView.findViewById(R.id.progress);
                playView=videoContentView.findViewById(R.id.playView);
                videoPlay=videoContentView.findViewById(R.id.videoPlay);
                thumbnails=videoContentView.findViewById(R.id.thumbnails);
                back= videoContentView.findViewById(R.id.back);
                fullscreen=videoContentView.findViewById(R.id.fullscreen);

                playView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onClick: getPlayerState "+mPlayer.getPlayerState());
                        // Player state 2 pauses, state 4 resumes and state 3 replays; other states
                        // are ignored.
                        if (mPlayer.getPlayerState() == 2) {
                            pause();
                        } else if (mPlayer.getPlayerState() == 4) {
                            resume();
                        } else if (mPlayer.getPlayerState() == 3){
                            replay();
                        }
                    }
                });
                fullscreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleOrientation();
                    }
                });
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In landscape, the back button returns to portrait and the small layout
                        // instead of closing. Otherwise it closes the player and reports type 1.
                        if (getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                            smallScreenPlayer();
                        }else{
                            removeVideoView(1);
                        }
                    }
                });
                GlideLoader.LoderImage(WebLoginModule.this,coverUrl,thumbnails);
                thumbnails.setVisibility(View.VISIBLE);
                init();
            }
        });
    }


    private void init() {
        // Resets the labels and the bar to zero, then wires seeking and the surface before
        // creating the player and starting preparation.
        progressBar.setProgress(0);
        positionTxt.setText(Formatter.formatTime(0));
        durationTxt.setText(Formatter.formatTime(0));
        videoPlay.setImageResource(R.mipmap.ic_media_pause);
        progressBar.setEnabled(false);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayer != null) {
                    // Seek positions are in milliseconds, the same unit as the bar's max, which
                    // showVideoProgressInfo sets to the duration.
                    mPlayer.seekTo(seekBar.getProgress());
                    if (isCompleted) {
                        inSeek=false;
                    } else {
                        inSeek=true;
                    }
                    Log.d(TAG, "onStopTrackingTouch , inSeek= " + inSeek);
                }
            }
        });

        // SurfaceView增加Callback
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // 设置surface
                holder.setKeepScreenOn(true); // 设置屏幕高亮
                Log.e(TAG, "surfaceCreated ");
                if (mPlayer != null) {
                    // The new surface is handed to the player only when one exists.
                    mPlayer.setVideoSurface(holder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                // 设置宽高
                Log.e(TAG, "surfaceChanged ");
                if (mPlayer != null) {
                    mPlayer.setSurfaceChanged();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.e(TAG, "surfaceDestroyed ");
            }
        });

        // 初始化播放器
        initVodPlayer();
        // The watchdog reports network changes through a weak-referenced listener to onWifiTo4G,
        // on4GToWifi and onNetDisconnected.
        netWatchdog = new NetWatchdog(this);
        netWatchdog.setNetChangeListener(new MyNetChangeListener(this));
        netWatchdog.startWatch();
        start();
    }

    private static class MyNetChangeListener implements NetWatchdog.NetChangeListener {

        private WeakReference<WebLoginModule> activityWeakReference;

        public MyNetChangeListener(WebLoginModule activity) {
            activityWeakReference = new WeakReference<WebLoginModule>(activity);
        }

        @Override
        public void onWifiTo4G() {
            WebLoginModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.onWifiTo4G();
            }
        }

        @Override
        public void on4GToWifi() {
            WebLoginModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.on4GToWifi();
            }
        }

        @Override
        public void onNetDisconnected() {
            WebLoginModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.onNetDisconnected();
            }
        }
    }

    private AlertDialog netChangeDialog = null;

    /**
     * Does nothing unless the overlay is attached. It first reports the position with the given
     * type, then tears down the player, the refresh timer and the watchdog, and drops the views.
     */
    private void removeVideoView(final int i) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoContentView != null && videoContentView.getParent() != null) {
                    sendVideoTimeToHtml5(i);
                    stop();
                    destroyPlayer();
                    stopUpdateTimer();
                    netWatchdog.stopWatch();
                    mPlayer=null;
                    ((ViewGroup) videoContentView.getParent())
                            .removeView(videoContentView);
                    videoContentView = null;
                }

            }
        });

    }


    //切换屏幕方向。
    private void toggleOrientation() {
        // Landscape goes back to portrait with the small layout; any other orientation switches to
        // landscape with the full-screen layout.
        if (getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){

            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            smallScreenPlayer();
        }else{
            // 切换横屏 横向
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
            fullScreenPlayer();
        }
    }
    private void fullScreenPlayer(){
        // Sets zero margins and a size taken from CommonUtil's screen width and height passed
        // through dip2px.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        layoutParams.leftMargin=CommonUtil.dip2px(WebLoginModule.this,0);
        layoutParams.topMargin=CommonUtil.dip2px(WebLoginModule.this,0);
        layoutParams.width=CommonUtil.dip2px(WebLoginModule.this,CommonUtil.getScreenWidth(this));
        layoutParams.height=CommonUtil.dip2px(WebLoginModule.this,CommonUtil.getScreenHeight(this));
        videoContainer.setLayoutParams(layoutParams);
    }

    private void smallScreenPlayer(){
        // Restores the layout from the page that setPlaySource saved.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        layoutParams.leftMargin=CommonUtil.dip2px(WebLoginModule.this,x);
        layoutParams.topMargin=CommonUtil.dip2px(WebLoginModule.this,y);
        layoutParams.width=CommonUtil.dip2px(WebLoginModule.this,width);
        layoutParams.height=CommonUtil.dip2px(WebLoginModule.this,height);
        videoContainer.setLayoutParams(layoutParams);
    }


    public void setUserInfo(UserInfo info){
        // Saved under user_info in MsgCache, where getUserInfo reads it back.
        MsgCache.get(getApplication()).put("user_info",info);
    }

    public UserInfo  getUserInfo(){
        // Never returns null. A missing or blank record yields an empty UserInfo, so callers read
        // its fields without a null check.
        UserInfo userInfo = (UserInfo) MsgCache.get(getApplication()).getAsObject("user_info");
        if (CommonUtil.isBlank(userInfo)){
            userInfo=new UserInfo();
        }
        return  userInfo;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the upload client continue any transfer that onPause paused.
        vodsVideoUploadClient.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The video pauses only when its overlay is attached; the upload client is paused in every
        // case.
        if (videoContentView != null && videoContentView.getParent() != null) {
            pause();
        }
        vodsVideoUploadClient.pause();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves landscape, then closes an open video with type 1, and only then falls
        // through to the default behaviour.
        if (getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            if (videoContentView != null && videoContentView.getParent() != null) {
                smallScreenPlayer();
            }
        }else{
            if (videoContentView != null && videoContentView.getParent() != null) {
                removeVideoView(1);
            }else{
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Timer messages are removed before the handler is dropped. The receiver is unregistered
        // only if downLoadApk registered one.
        stopUpdateTimer();
        progressUpdateTimer=null;
        if (netWatchdog!=null){
            netWatchdog.stopWatch();
        }
        netWatchdog=null;
        destroyPlayer();
        if (mDownloadBroadcast!=null){
            unregisterReceiver(mDownloadBroadcast);
        }
        LogUtil.e(TAG, "onDestroy()");
        vodsVideoUploadClient.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // While the recording overlay is shown, the back key ends the recording, which uploads a
        // non-empty file, and the key is consumed so the page does not go back as well.
        if (keyCode == KeyEvent.KEYCODE_BACK && voiceContentView!=null && voiceContentView.getParent()!=null){
            stopRecordSound();
            ret = true;
        }else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

}
