/*
 * Hosts HTML5 pages and serves their native requests: onHtml5AccessRequest dispatches on the
 * request name to login caching, photo and video capture, uploads, voice recording, location, hot
 * updates, package downloads and an inline video player. Results return to the page as named
 * events through sendEventToHtml5, mostly from short-lived threads. Activity and permission
 * results are routed by shared request codes, and a main-thread handler sequences recording, the
 * loading overlay and a delayed long-press event. Fields such as crop, outputImage, file,
 * downloadUrl and the upload credentials carry state from each request to its later callback, and
 * onDestroy releases what those flows set up.
 */
package com.welvorio;

import android.annotation.TargetApi;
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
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
import com.github.anzewei.parallaxbacklayout.ParallaxBack;
import com.github.anzewei.parallaxbacklayout.ParallaxHelper;
import com.github.anzewei.parallaxbacklayout.widget.ParallaxBackLayout;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.okhttp.callbacks.StringCallback;
import com.okhttp.utils.OkHttpUtils;
import com.welvorio.activity.AliVideoPlayActivity;
import com.welvorio.activity.ClipPictureActivity;
import com.welvorio.activity.VideoInfoActivity;
import com.welvorio.activity.WebGalleryActivity;
import com.welvorio.activity.WebMediaActivity;
import com.welvorio.activity.WebPassWordManagerActivity;
import com.welvorio.image.ImageModel;
import com.welvorio.manager.DialogManager;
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
import com.welvorio.view.CustomRecyclerView;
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
import java.nio.charset.Charset;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enables swipe-back from the left screen edge with a parallax effect; onCreate also switches it
 * on through ParallaxHelper and sets the edge mode on the resulting layout.
 */
@ParallaxBack(edge = ParallaxBack.Edge.LEFT, layout = ParallaxBack.Layout.PARALLAX)
public class WebPageModule extends ExternalActivity implements LocationSource, AMapLocationListener {

    private static final String TAG = "WebPageModule";

    /**
     * Request codes for startActivityForResult, routed by onActivityResult. RESULT_GALLERY,
     * RESULT_CAMERA and RESULT_DOWNLOAD also serve as permission request codes routed by
     * onRequestPermissionsResult, so every value must stay distinct or one result would be taken
     * for another.
     */
    private static final int RESULT_GALLERY = 100;
    private static final int RESULT_CAMERA = 200;
    private static final int RESULT_CROP = 300;
    private static final int RESULT_SCAN = 400;
    private static final int RESULT_MEDIA = 500;
    private static final int RESULT_WXCAMERA = 600;
    private static final int RESULT_PASSWORD = 700;
    private static final int RESULT_MEDIA_ONE = 800;
    private static final int RESULT_DOWNLOAD = 900;
    /**
     * Message ids for handler: WHAT_START and WHAT_STOP bracket voice recording,
     * WHAT_SHOW_PROGRESS and WHAT_HIDE_PROGRESS drive the loading overlay, and WHAT_GTOUCH is the
     * delayed long-press event. The removeMessages calls elsewhere rely on these ids to cancel
     * pending work.
     */
    private static final int WHAT_START = 1;
    private static final int WHAT_STOP = 2;
    private static final int WHAT_TIME = 3;
    private static final int WHAT_SHOW_PROGRESS = 4;
    private static final int WHAT_HIDE_PROGRESS = 5;
    private static final int WHAT_GTOUCH = 6;

    /**
     * Shared listener for the FileDownloader task started by downLoadFile; it drives the progress
     * dialog and, on completion, opens the installer for the file held in the file field.
     */
    FileDownloadListener taskDownloadListener;

    // 录音播放器
    private MediaPlayer mediaPlayer = null;

    /**
     * Voice recorder; startRecordSound releases any previous one and creates a fresh instance, and
     * stopRecordSound releases it and sets the field back to null.
     */
    private MediaRecorder mediaRecorder = null;

    /**
     * Level meter inside voiceContentView, looked up when that overlay is attached and fed
     * amplitude levels every 100 ms while isRecording holds.
     */
    private VoiceRecorderView voiceRecorderView;

    /**
     * Map taken from an offscreen MapView the first time locationInfo is requested; the MapView is
     * never added to a layout, so the map serves only to host this activity as its LocationSource.
     */
    private AMap mAMap;
    /**
     * Listener handed in by activate(); onLocationChanged drops results while it is null, which is
     * the state deactivate() restores.
     */
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Location client created lazily in activate() and stopped, destroyed and nulled in
     * deactivate(); setUpMap reads it and mLocationOption, which only activate() creates.
     */
    private AMapLocationClient mlocationClient;

    //声明mLocationOption对象
    private AMapLocationClientOption mLocationOption = null;

    /**
     * True from a successful recorder start until stopRecordSound clears it; the amplitude polling
     * thread in initVoiceRecorderView loops on this flag, so clearing it ends that thread.
     */
    private boolean isRecording = false;

    /**
     * Path of the current recording, set in startRecordSound and read by stopRecordSound to
     * size-check and upload the clip.
     */
    private String curSoundPath = "";

    /**
     * Launch intent kept so the delayed start-up work in onPageFinished can still read the parem
     * and parem2 extras.
     */
    private Intent intent;

    /**
     * Name extra from the launch intent; onPageFinished acts on it once and then sets it to null,
     * so later page loads in this activity do not resend the start-up event.
     */
    private String pageName;

    /**
     * Target of the current FileDownloader download, set in downLoadFile and read by the listener
     * to rebuild the task id on dismiss and to open the finished package.
     */
    private File file;

    /**
     * Main-thread handler that sequences recording, the loading overlay and the long-press event.
     * Show and long-press messages are posted with delays so that a later hide, stop or cancel
     * request can remove them before they run.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what){
                case WHAT_START:
                    int minTime = msg.arg1;
                    int maxTime = msg.arg2;
                    // maxTime is in seconds, so maxTime 15 schedules the stop 15000 ms later.
                    // startRecordSound runs inside this same call, so even a zero delay lets
                    // recording start before the stop message is handled; minTime is read but not
                    // used here.
                    handler.sendEmptyMessageDelayed(WHAT_STOP, maxTime*1000);
                    startRecordSound();
                    break;
                case WHAT_STOP:
                    stopRecordSound();
                    break;
                // Reached only if no hideProgress arrived within 2 s of showProgress, so
                // operations that finish sooner show the overlay layout without ever revealing the
                // spinner view.
                case WHAT_SHOW_PROGRESS:
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                case WHAT_HIDE_PROGRESS:
                    // Dropping the pending show message first keeps a late WHAT_SHOW_PROGRESS from
                    // revealing the spinner again after the overlay has been hidden.
                    handler.removeMessages(WHAT_SHOW_PROGRESS);
                    loadingView.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    break;
                // Delivered 700 ms after gtouchStart unless gtouchStop, hideGifPlayer or a touch
                // move removed it first, which turns it into a press-and-hold signal sent to the
                // page as gtouchStartListener.
                case WHAT_GTOUCH:
                    new Thread(new Runnable() {
                        public void run() {
                            JSONObject json = new JSONObject();
                            sendEventToHtml5("gtouchStartListener", json);
                        }
                    }).start();
                    break;
            }
        }
    };

    /**
     * Opens a new instance of this activity with the open transition; a null or empty url adds no
     * startUrl extra at all rather than an empty one.
     */
    public static void startWebPage(Activity activity, String url) {
        Intent intent = new Intent(activity, WebPageModule.class);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("startUrl", url);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
    }

    /**
     * Delegates with a null parem; the four- and five-argument forms carry the extras.
     */
    public static void startWebPage(Activity activity, String url, String name) {
        startWebPage(activity, url, name, null);
    }

    public static void startWebPage(Activity activity, String url, String name, String parem) {
        startWebPage(activity, url, name, parem, null);
    }

    /**
     * Puts every extra unconditionally, nulls included; onPageFinished later reads name, parem and
     * parem2 from this intent to post a start-up event to the page.
     */
    public static void startWebPage(Activity activity, String url, String name, String parem, String parem2) {
        Intent intent = new Intent(activity, WebPageModule.class);
        intent.putExtra("startUrl", url);
        intent.putExtra("name", name);
        intent.putExtra("parem", parem);
        intent.putExtra("parem2", parem2);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns on swipe-back for this activity; the back layout is fetched with creation enabled
        // and given the default edge mode.
        ParallaxHelper.getInstance().enableParallaxBack(this);
        ParallaxBackLayout backLayout = ParallaxHelper.getParallaxBackLayout(this, true);
        backLayout.setEdgeMode(ParallaxBackLayout.EDGE_MODE_DEFAULT);

        // The voice and GIF overlays are inflated once here and attached or detached later;
        // because the same instances are reused, their show methods check getParent() before
        // adding them again.
        voiceContentView = getLayoutInflater().inflate(R.layout.view_voice_play, null);
        gifViewLayout = getLayoutInflater().inflate(R.layout.view_gif_play, null);
        // The task message layout is attached full-screen now and stays attached; DialogManager
        // renders task messages into its list for login, resume and payment events.
        taskMessageViewLayout = getLayoutInflater().inflate(R.layout.view_task_message_dialog_alert, null);
        taskMessageList = taskMessageViewLayout.findViewById(R.id.task_message_list);
        if (taskMessageViewLayout != null) {
            if (taskMessageViewLayout.getParent() == null) {
                addContentView(taskMessageViewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        // The loading overlay is added hidden on top of all content; its spinner runs an infinite
        // linear rotation from the start, so only the visibility of loadingLayout and loadingView
        // decides what the user sees.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingLayout = getLayoutInflater().inflate(R.layout.view_loading_dialog, null);
        loadingView = loadingLayout.findViewById(R.id.loadingView);
        ImageView loading = loadingLayout.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        Animation antv = AnimationUtils.loadAnimation(this, R.anim.loading_progressbar);
        LinearInterpolator interpolator = new LinearInterpolator();  //匀速
        antv.setInterpolator(interpolator);
        antv.setRepeatCount(Animation.INFINITE);
        loading.startAnimation(antv);
        addContentView(loadingLayout, params);

        // Dialog reused by uploadFiles and startVodsVideoUpload to show "uploaded n of m" text;
        // both show it from the UI thread.
        progressView = new ProgressView(this, R.style.ProgressDialogTheme);

        // Client used only for the credential request in getVodUploadInfo; its host name verifier
        // delegates each check to the platform default verifier.
        client = new OkHttpClient.Builder().hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // 按证书核对主机名
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }).build();

        // The VOD upload client is created and initialized once per activity; onResume, onPause
        // and onDestroy resume, pause and release it in step with the activity.
        vodsVideoUploadClient = new VODSVideoUploadClientImpl(getApplicationContext());
        vodsVideoUploadClient.init();

        intent = this.getIntent();
        pageName = intent.getStringExtra("name");

        // The callbacks read the file and downloadUrl fields when they run rather than capturing
        // them, so those fields must still describe the running task when progress, dismiss and
        // completion arrive.
        taskDownloadListener = new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                LogUtil.i(TAG, "pending: ");
            }

            @Override
            protected void started(BaseDownloadTask task) {
                super.started(task);
                LogUtil.i(TAG, "started: ");
                // Shows the progress dialog at 0 percent as soon as the task starts; the string
                // resource receives the percentage text as its format argument.
                LoadingManager.showProgress(WebPageModule.this,String.format(getResources().getString(R.string.str_download_wait)," 0%"));

                LoadingManager.OnDismissListener(WebPageModule.this, new LoadingManager.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Dismissing the dialog pauses the download: generateId from the same url
                        // and path yields the id the task was created under, so the matching task
                        // is the one paused.
                        int taskId = FileDownloadUtils.generateId(downloadUrl, file.getPath());
                        LogUtil.i(TAG, "onDismiss: "+taskId);
                        FileDownloader.getImpl().pause(taskId);
                    }
                });
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                LogUtil.i(TAG, "connected: ");
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // Percentage computed in double so the division does not truncate to zero: 512 of
                // 2048 bytes gives 0.25 * 100, cast to 25, shown as " 25%".
                int progress = (int) ((double) soFarBytes / (double) totalBytes * 100);
                LogUtil.i(TAG, "progress: "+progress);
                LoadingManager.updateProgress(WebPageModule.this, String.format(getResources().getString(R.string.str_download_wait)," "+progress+"%"));
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                LogUtil.i(TAG, "completed: ");
                LoadingManager.hideProgress(WebPageModule.this);
                // Opens the downloaded package with the system installer; from Android N a file
                // URI may not be handed to another app, so a FileProvider content URI with a
                // temporary read grant is used instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //判断版本是否在7.0以上
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
                    Uri apkUri = FileProvider.getUriForFile(getApplication(), getPackageName() + ".provider", file);
                    //添加这一句表示对目标应用临时授权该Uri所代表的文件
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    //设置激活安装的应用的类型，我这里设置的是Android 安装包
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                startActivity(intent);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                LogUtil.i(TAG, "paused: ");
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                // Failures hide the dialog and show a toast; nothing is reported back to the page.
                LogUtil.i(TAG, "error: ");
                LoadingManager.hideProgress(WebPageModule.this);
                ToastUtils.showShort(WebPageModule.this, "下载失败");
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                android.util.Log.i(TAG, "warn: ");
            }
        };

        // Registers for the MessageBus events handled by onEvent; onDestroy unregisters, so the
        // pairing must be kept.
        EventBus.getDefault().register(this);
    }

    /**
     * Every action still goes to the default dispatch; a move additionally hides the GIF overlay,
     * which also cancels any pending long-press event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean result = false;

        switch (ev.getAction()) {
            //按下
            case MotionEvent.ACTION_DOWN: {
                result = super.dispatchTouchEvent(ev);
                break;
            }
            // 移动
            case MotionEvent.ACTION_MOVE: {
                hideGifPlayer();
                result = super.dispatchTouchEvent(ev);
                break;
            }
            // 抬起
            case MotionEvent.ACTION_UP: {
                result = super.dispatchTouchEvent(ev);
                break;
            }

            default:
                result = super.dispatchTouchEvent(ev);
                break;
        }

        return result;

    }

    /**
     * Runs on the main thread for each MessageBus post; only the login code type is forwarded,
     * with param1 cast to a JSONObject and used as the event body, sent from a new thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageBus bus) {
        if (bus.getCodeType().equals("login")) {
            new Thread(new Runnable() {
                public void run() {
                    sendEventToHtml5("login", (JSONObject) bus.getParam1());
                }
            }).start();
        }
    }

    @Override
    protected void onPageFinished(WebViewProvider webViewProvider, String url) {
        super.onPageFinished(webViewProvider, url);
        // Either entry page receives the install channel through the page's appChannel function as
        // soon as it finishes loading.
        if (url.endsWith("/widget/index.html") || url.endsWith("/html/main/main.html")) {
            evaluateJavascript(webViewProvider.getWinName(), "appChannel('" + MyApplication.channel + "')");
        }
        // The start-up event is sent from a background thread after 100 ms, with 300 ms more for
        // userHome and openlabel, so it reaches the page some time after the load has finished.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                    JSONObject json = new JSONObject();
                    if (!CommonUtil.isBlank(pageName)) {
                        // userHome sends codeAction with homeId from parem and vid from parem2;
                        // openlogin sends an empty openlogin event; openlabel sends codeAction
                        // with keyWord from parem. Any other name sends nothing but is still
                        // cleared.
                        if(pageName.equals("userHome")){
                            Thread.sleep(300);
                            json.put("homeId",intent.getStringExtra("parem"));
                            String vid = intent.getStringExtra("parem2");
                            json.put("vid",vid);
                            sendEventToHtml5("codeAction", json);
                        }else if(pageName.equals("openlogin")){
                            sendEventToHtml5("openlogin", json);
                        }else if(pageName.equals("openlabel")){
                            Thread.sleep(300);
                            json.put("keyWord",intent.getStringExtra("parem"));
                            sendEventToHtml5("codeAction", json);
                        }
                        pageName = null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reports the player to the page as closeVIdeoListen with the caller's type, the current vid
     * and curPosition in whole seconds as againTime, from a new thread.
     */
    private void sendVideoTimeToHtml5(final int type) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", type);
                    json.put("vid", vid);
                    json.put("againTime", curPosition);
                    sendEventToHtml5("closeVIdeoListen", json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected boolean onHtml5AccessRequest(final WebViewProvider webViewProvider, final UZModuleContext moduleContext) {

        // Each request from the page arrives with a name and an optional extra object, and the
        // chain below dispatches on the name. Most branches read fields of extra directly, so
        // those requests expect extra to be present; the method returns true for every name,
        // matched or not.
        String name = moduleContext.optString("name");

        LogUtil.i(TAG, "onHtml5AccessRequest: name " + name);

        JSONObject extra = moduleContext.optJSONObject("extra");
        if (!CommonUtil.isBlank(extra)) {
            LogUtil.i(TAG, "onHtml5AccessRequest: extra " + extra.toString());
        }

        // login copies the server fields from extra into a UserInfo and persists it through
        // setUserInfo, so getUserInfo returns these values, including the upload URL and domain,
        // from then on.
        if (name.equals("login")) {
            String token = extra.optString("token");
            String id = extra.optString("id");
            String chatid = extra.optString("chatid");
            String noticeId = extra.optString("noticeId");
            String icon = extra.optString("icon");
            String chatUrl = extra.optString("chatServerUrl");
            String chatPort = extra.optString("chatPort");
            String pushServerUrl = extra.optString("pushServerUrl");
            String pushPort = extra.optString("pushPort");
            String uploadImgUrl = extra.optString("uploadImgUrl");
            String domain = extra.optString("domain");
            String userName = extra.optString("name");
            String userType = extra.optString("userType");

            UserInfo userInfo = new UserInfo();

            userInfo.setToken(token);
            userInfo.setId(id);
            userInfo.setChatid(chatid);
            userInfo.setNoticeId(noticeId);
            userInfo.setIcon(icon);
            userInfo.setHOST(chatUrl);
            userInfo.setChatPort(chatPort);
            userInfo.setPushServerUrl(pushServerUrl);
            userInfo.setTzPoint(pushPort);
            userInfo.setUploadImgUrl(uploadImgUrl);
            userInfo.setDomain(domain);
            userInfo.setName(userName);
            userInfo.setUserType(userType);
            setUserInfo(userInfo);

            // After one second the foreground instance fetches app messages itself, while a
            // background instance posts a task MessageBus event instead for its subscribers to
            // handle.
            if (CommonUtil.isForeground(this, "com.welvorio.WebPageModule")) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        getAppMsg();
                    }
                }, 1000);
            } else {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MessageBus.Builder builder = new MessageBus.Builder();
                        MessageBus bus = builder.codeType("task").build();
                        EventBus.getDefault().post(bus);
                    }
                }, 1000);
            }
        } else if ("openVideoPlay".equals(name)) {
            // openVideoPlay stores geometry and source from param first, because showVideoView and
            // init read those fields when building the player.
            JSONObject json = extra.optJSONObject("param");
            setPlaySource(json);
            showVideoView();
        } else if ("paseVideo".equals(name)) {
            // paseVideo only reports the position to the page; playback and the view are left as
            // they are.
            sendVideoTimeToHtml5(COMPLETED);
        } else if ("closeVideo".equals(name)) {
            removeVideoView(COMPLETED);
        } else if (name.equals("openAlbum")) {
            // crop is kept in the field so the later camera, gallery or picker result knows
            // whether to crop before uploading; type 0 lets the user choose, 1 opens the
            // single-image picker and 2 opens the camera.
            crop = extra.optInt("crop");
            int type = extra.optInt("type");
            if (type == 0) {
                PhotoAlertDialog(crop);
            } else if (type == 1) {
                // When storage permission is missing, the request is made and nothing opens now;
                // onRequestPermissionsResult continues under RESULT_GALLERY once the user answers.
                if (checkPermissionsAll(PermissionUtils.STORAGE, RESULT_GALLERY)) {
                    Intent takeCapture = new Intent(WebPageModule.this, WebMediaActivity.class);
                    takeCapture.putExtra("maxstr", 1);
                    takeCapture.putExtra("type", "img");
                    startActivityForResult(takeCapture, RESULT_MEDIA_ONE);
                }
            } else if (type == 2) {
                if (checkPermissionsAll(PermissionUtils.CAMERA, RESULT_CAMERA))
                    openCamera();
            }
        } else if ("appVersions".equals(name)) {
            // The version lookup runs on a new thread after 500 ms and is reported as aVersions
            // with the package versionName.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        JSONObject json = new JSONObject();
                        Thread.sleep(500);
                        json.put("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                        sendEventToHtml5("aVersions", json);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {

                    }
                }
            }).start();
        } else if (name.equals("hotUpdate")) {
            // The hot update downloads and unpacks on a background DownloadWidget thread; the page
            // learns the outcome through hotUpdateListener.
            JSONObject jsonObject = moduleContext.optJSONObject("extra");
            String url = jsonObject.optString("url");

            new Thread(new DownloadWidget(url)).start();
        } else if (name.equals("DownloadNewVersion")) {
            // The url is kept in downloadUrl because the download listener needs it again to
            // rebuild the task id when the progress dialog is dismissed.
            downloadUrl = extra.optString("url");
            downLoadFile(downloadUrl);

        } else if (name.equals("scanning")) {
            Intent takeCapture = new Intent(WebPageModule.this, CommonScanActivity.class);
            takeCapture.putExtra("ScanMode", 768);
            startActivityForResult(takeCapture, RESULT_SCAN);
        } else if (name.equals("uploadImgs")) {
            // uploadImgs expects files to be an array of local paths; each path is uploaded and
            // replaced by its returned URL before uploadImgsListener fires.
            JSONArray files = extra.optJSONArray("files");
            uploadFiles(files);
        } else if (name.equals("uploadVideo")) {
            try {
                final String cover = extra.optString("cover");
                final String video = extra.optString("video");
                // Type 1 fetches upload credentials first and then starts the combined video and
                // cover upload.
                getVodUploadInfo("1", cover, video);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (name.equals("openMedia")) {
            // openMedia passes maxstr and type through to the picker; its resultJson comes back
            // under RESULT_MEDIA and is forwarded unchanged by openMediaListener.
            int maxstr = extra.optInt("maxstr");
            String type = extra.optString("type");
            Intent takeCapture = new Intent(WebPageModule.this, WebMediaActivity.class);
            takeCapture.putExtra("maxstr", maxstr);
            takeCapture.putExtra("type", type);
            startActivityForResult(takeCapture, RESULT_MEDIA);
        } else if (name.equals("recordVideo")) {
            int type = extra.optInt("type");
            int minTime = extra.optInt("minTime");
            int maxTime = extra.optInt("maxTime");
            // recordVideo opens the camera screen with the requested min and max times; the result
            // returns under RESULT_WXCAMERA as either a captured picture or a recorded video.
            CameraActivity.startCameraActivity(WebPageModule.this,minTime,maxTime,"#44bf19",258,RESULT_WXCAMERA);

        } else if (name.equals("photoBrowser")) {
            String placeholderImg = extra.optString("placeholderImg");
            JSONArray thumbnails = extra.optJSONArray("thumbnails");
            JSONArray imgs = extra.optJSONArray("imgs");
            JSONArray orgImgs = extra.optJSONArray("orgImgs");
            int activeIndex = extra.optInt("activeIndex");

            // Builds one ImageModel per image path and hands the whole list, wrapped as the single
            // element of a parcelable list, to the gallery with the start index; an empty imgs
            // array opens nothing.
            if (imgs.length() > 0) {
                List<ImageModel> imgList = new ArrayList<>();

                for (int i = 0; i < imgs.length(); i++) {
                    ImageModel imageModel = new ImageModel.Builder().path(imgs.optString(i)).build();
                    imgList.add(imageModel);
                }

                Intent showImg = new Intent(WebPageModule.this, WebGalleryActivity.class);
                Bundle bundle = new Bundle();
                ArrayList mlist = new ArrayList<>();
                mlist.add(imgList);
                bundle.putParcelableArrayList("data", mlist);
                bundle.putInt("activeIndex", activeIndex);
                showImg.putExtras(bundle);
                startActivity(showImg);
            }
        } else if (name.equals("videoBrowser")) {
            int crop = extra.optInt("crop");
            String url = extra.optString("url");
            Intent videobro = new Intent(WebPageModule.this, AliVideoPlayActivity.class);
            videobro.putExtra("url", url);
            startActivity(videobro);
        } else if (name.equals("passwordPage")) {
            Intent takeCapture = new Intent(WebPageModule.this, WebPassWordManagerActivity.class);
            startActivityForResult(takeCapture, RESULT_PASSWORD);
        } else if (name.equals("recordSound")) {
            int minTime = extra.optInt("minTime");
            int maxTime = extra.optInt("maxTime");

            // Recording starts through the handler so the WHAT_START case can schedule the
            // automatic stop after maxTime seconds.
            Message msg = handler.obtainMessage();
            msg.what = WHAT_START;
            msg.arg1 = minTime;
            msg.arg2 = maxTime;
            handler.sendMessage(msg);
        } else if (name.equals("locationInfo")) {
            // The location result arrives later through activate, onLocationChanged and
            // locationInfoListener rather than from this call.
            initLocation();
        } else if (name.equals("openWin")) {
            String openName = extra.optString("name");
            // Only the xueli window name is handled; its param object is passed as a JSON string
            // to the video info screen with the open transition.
            if (openName.equals("xueli")) {
                JSONObject jsonParam = extra.optJSONObject("param");

                Intent intent = new Intent(WebPageModule.this, VideoInfoActivity.class);
                intent.putExtra("json", jsonParam.toString());
                startActivity(intent);
                overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
            }
        } else if (name.equals("openMiniPage")) {
            String path = extra.optString("url");
            Intent showImg = new Intent(WebPageModule.this, PluginsModule.class);
            showImg.putExtra("startUrl", "file://" + path);
            startActivity(showImg);
        } else if (name.equals("getChannel")) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);
                        JSONObject json = new JSONObject();
                        json.put("channel", MyApplication.channel);
                        sendEventToHtml5("channelListener", json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {

                    }
                }
            }).start();
        } else if (name.equals("closeWin")) {
            overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
        } else if (name.equals("backSuccess")) {
            // backSuccess broadcasts a videoPlay MessageBus event to any other subscribers.
            MessageBus.Builder builder = new MessageBus.Builder();
            MessageBus bus = builder.codeType("videoPlay").build();
            EventBus.getDefault().post(bus);
        } else if (name.equals("showProgress")) {
            // The overlay layout becomes visible at once and the spinner view only after the 2 s
            // WHAT_SHOW_PROGRESS delay; hideProgress cancels that delay.
            runOnUiThread(new Runnable() {
                public void run() {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            });
            handler.sendEmptyMessageDelayed(WHAT_SHOW_PROGRESS, 2 * 1000);
        } else if (name.equals("hideProgress")) {
            handler.sendEmptyMessage(WHAT_HIDE_PROGRESS);
        } else if(name.equals("gtouchStart")){
            // gtouchStart arms the 700 ms long-press timer and gtouchStop disarms it;
            // removeMessages clears every pending WHAT_GTOUCH at once.
            handler.sendEmptyMessageDelayed(WHAT_GTOUCH,700);
        }else if(name.equals("gtouchStop")){
            handler.removeMessages(WHAT_GTOUCH);
        }else if(name.equals("showGifPlayer")){
            // Geometry values are in dp and converted in showGifPlayer: marginTop and showHeight
            // place the visible strip, while x, y, width and height place the GIF inside it.
            int marginTop = extra.optInt("marginTop");
            int showHeight = extra.optInt("showHeight");
            int x = extra.optInt("x");
            int y = extra.optInt("y");
            int width = extra.optInt("width");
            int height = extra.optInt("height");
            String url = extra.optString("url");
            showGifPlayer(marginTop,showHeight,x,y,width,height,url);
        }else if(name.equals("hideGifPlayer")){
            hideGifPlayer();
        }else if(name.equals("paySuccess")){
            // Shows a single payment message in the task message list, with 1000 as the same
            // duration argument userTask passes as tipsTime.
            final String num = extra.optString("num");
            runOnUiThread(new Runnable() {
                public void run() {
                    List<TaskMessage> data = new ArrayList<>();
                    for(int i=0;i<1;i++){
                        data.add(new TaskMessage("支付成功！",num,"送您"));
                    }
                    DialogManager.ShowTaskMessageDialog(WebPageModule.this, taskMessageList, data, 1000);
                }
            });
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each case requires every requested permission granted, checked in the order of the
        // PermissionUtils list; the first denial stops the check and sends the user to the app
        // details screen with a label for the missing group, otherwise the deferred action runs.
        switch (requestCode) {
            case RESULT_GALLERY:
                boolean isOk = true;
                for (int i = 0; i < PermissionUtils.storage.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isOk = false;
                        break;
                    }
                }
                if (isOk) {
                    // Storage granted: the system image picker opens under the same request code,
                    // so its result lands in the RESULT_GALLERY branch of onActivityResult.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, RESULT_GALLERY);
                } else {
                    PermissionUtils.openAppDetails(WebPageModule.this, "储存");
                }
                break;
            case RESULT_CAMERA:
                isOk = true;
                for (int i = 0; i < PermissionUtils.camera.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isOk = false;
                        break;
                    }
                }
                if (isOk) {
                    openCamera();
                } else {
                    PermissionUtils.openAppDetails(WebPageModule.this, "储存和相机");
                }
                break;
            case RESULT_DOWNLOAD:
                isOk = true;
                for (int i = 0; i < PermissionUtils.storage.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isOk = false;
                        break;
                    }
                }
                if (isOk) {
                    // Storage granted for a download: the system DownloadManager path is taken
                    // with the stored downloadUrl.
                    downLoadApk(getApplication(), downloadUrl);
                } else {
                    PermissionUtils.openAppDetails(WebPageModule.this, "储存");
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_GALLERY:
                    if (data != null && data.getData() != null) {
                        // Resolves the picked image URI and reads the file path from the DATA
                        // column of the first row; crop 0 uploads it directly, any other value
                        // crops it first.
                        final Uri uri = CommonUtil.getPictureUri(data, this);
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        cursor.close();
                        if (crop == 0) {
                            uploadAlbum(picturePath);
                        } else {
                            startPhotoClip(picturePath);
                        }
                    }
                    break;
                case RESULT_CAMERA:
                    // The camera app writes to outputImage, prepared by openCamera, so the path
                    // comes from that field rather than from data.
                    if (crop == 0) {
                        uploadAlbum(outputImage.getPath());
                    } else {
                        startPhotoClip(outputImage.getPath());
                    }
                    break;
                case RESULT_CROP:
                    if (data != null) {
                        // The crop screen returns its output path as clipPicture; uploading it
                        // ends with openAlbumListener on the page.
                        String clipPicture = data.getStringExtra("clipPicture");
                        uploadAlbum(clipPicture);
                    }
                    break;
                case RESULT_SCAN:
                    if (data != null) {
                        // The scanned text is sent to the page as url in scanningListener.
                        final String result = data.getStringExtra("result");
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("url", result);
                                    sendEventToHtml5("scanningListener", json);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    break;
                case RESULT_MEDIA:
                    if (data != null) {
                        final String resultJson = data.getStringExtra("resultJson");
                        openMediaListener(resultJson);
                    }
                    break;
                case RESULT_WXCAMERA:
                    if (data != null) {
                        // capture uploads the photo like an album pick; record uploads video and
                        // cover through the credential flow. Any other type is ignored.
                        String type = data.getStringExtra("type");
                        if(type.equals("capture")){
                            final String picturePath = data.getStringExtra("picturePath");
                            final String thumbnailPath = data.getStringExtra("thumbnailPath");
                            uploadAlbum(picturePath);
                        }else if(type.equals("record")){
                            final String coverPath = data.getStringExtra("coverPath");
                            final String videoPath = data.getStringExtra("videoPath");
                            try {
                                getVodUploadInfo("1", coverPath,videoPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case RESULT_PASSWORD:
                    if (data != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject json = new JSONObject();
                                    // The password page returns its value as number, which is sent
                                    // to the page as password.
                                    json.put("password", data.getStringExtra("number"));
                                    sendEventToHtml5("passwordPageListener", json);
                                    Log.d(TAG, "passwordPageListener");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    break;
                case RESULT_MEDIA_ONE:
                    if (data != null) {
                        // The single-image picker result is always cropped before upload, whatever
                        // crop holds.
                        String ImageUrl = data.getStringExtra("ImageUrl");
                        startPhotoClip(ImageUrl);
                    }
                    break;
            }
        }
    }

    /**
     * Parses the picker's JSON on a new thread and sends it as openMediaListener; malformed JSON
     * is logged and nothing is sent.
     */
    private void openMediaListener(final String resultJson) {
        Log.d(TAG, "openMediaListener: resultJson " + resultJson);
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject json = new JSONObject(resultJson);
                    sendEventToHtml5("openMediaListener", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The map is created once and reused by later locationInfo requests; setUpMap then
     * reconfigures it each time.
     */
    private void initLocation() {
        if (mAMap == null) {
            MapView mapView = new MapView(this);
            mAMap = mapView.getMap();
        }
        setUpMap();
    }

    private void setUpMap() {
        // Registers this activity as the location source; the client and option used further down
        // are the ones activate() creates.
        mAMap.setLocationSource(this);// 设置定位监听
        mAMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        mAMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        // 设置定位的类型为定位模式，有定位、跟随或地图根据面向方向旋转几种
        mAMap.setMyLocationType(1);

        // Switches the shared option to one-shot mode before restarting the client, so each
        // locationInfo request yields a single fix.
        mLocationOption.setOnceLocation(true);
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.startLocation();

        // Zoom is pinned to 16 and then the min/max preference is reset; the location button
        // enabled above is hidden again.
        mAMap.setMinZoomLevel(Float.valueOf("16"));
        mAMap.moveCamera(CameraUpdateFactory.zoomTo(Float.valueOf("16")));

        mAMap.resetMinMaxZoomPreference();
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);

    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        Log.d(TAG, "onLocationChanged: ");
        // Results arriving after deactivate() cleared mListener are dropped. A failed fix still
        // reaches the page, with empty strings, zero coordinates and success false.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                locationInfoListener(amapLocation.getProvince(), amapLocation.getCity(),
                        amapLocation.getDistrict(),amapLocation.getPoiName(),amapLocation.getAddress(),
                        amapLocation.getLongitude(), amapLocation.getLatitude(), true);
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                Log.e(TAG, "AmapErr: " + errText);
                locationInfoListener("", "", "", "", "", 0, 0, false);
            }
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // Called when the map's location layer starts; client and option are built only when no
        // client exists, so repeated activation reuses them until deactivate() clears the client.
        Log.d(TAG, "activate: ");
        mListener = onLocationChangedListener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
            // 注意设置合适的定位时间的间隔（最小间隔支持为2000ms），并且在合适时间调用stopLocation()方法来取消定位请求
            // 在定位结束后，在合适的生命周期调用onDestroy()方法
            // 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
            mlocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        Log.d(TAG, "deactivate: ");
        // Clears the listener first so late fixes are dropped, then stops and destroys the client;
        // nulling it lets the next activate() build a fresh one.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * Sends the locationInfoListener payload from a new thread after a 50 ms pause, with success
     * false marking a failed fix.
     */
    private void locationInfoListener(final String province, final String city, final String district,final String addrName,
                                      final String detailAddr, final double longitude, final double latitude,final boolean state) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(50);
                    JSONObject json = new JSONObject();
                    json.put("province", province);
                    json.put("city",city);
                    json.put("district", district);
                    json.put("addrName", addrName);
                    json.put("detailAddr", detailAddr);
                    json.put("latitude", latitude);
                    json.put("longitude", longitude);
                    json.put("success", state);
                    sendEventToHtml5("locationInfoListener", json);
                    Log.d(TAG, "locationInfoListener: "+json.toString());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shared state for one uploadImgs batch: list holds paths that are overwritten in place by
     * returned URLs, and progress counts finished uploads. A new batch replaces both.
     */
    private List<String> list;
    private int progress = 0;

    /**
     * Empty arrays do nothing. All uploads start together, each callback capturing its own index
     * finalI so a reply fills the right slot whatever the finish order; when progress reaches the
     * list size the dialog closes after 500 ms and the URL list goes to the page.
     */
    private void uploadFiles(JSONArray files) {
        if (files.length() != 0) {
            list = new ArrayList<>();
            for (int i = 0; i < files.length(); i++) {
                try {
                    list.add((String) files.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            progress = 0;
            runOnUiThread(new Runnable() {
                public void run() {
                    progressView.show();
                    progressView.updateProgress(String.format("正在上传 %s/%s", progress, list.size()));
                }
            });
            for (int i = 0; i < list.size(); i++) {
                final int finalI = i;
                // The form field is file and the part name is the path after the last slash, so
                // /x/y/a.jpg uploads as a.jpg; a path without a slash is used whole.
                OkHttpUtils.post().addFile("file", list.get(i).substring(list.get(i).lastIndexOf("/") + 1), new File(list.get(i)))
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
                                    // With 3 files, the callback that raises progress to 3 is the
                                    // one that schedules the delayed dismissal and the
                                    // uploadImgsListener event.
                                    progress++;
                                    JSONObject json = new JSONObject(response);
                                    String file = json.getString("ok");
                                    list.set(finalI, file);

                                    Log.d(TAG, "onResponse: " + progress);
                                    progressView.updateProgress(String.format("正在上传 %s/%s", progress, list.size()));
                                    if (progress == list.size()) {
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (progressView != null) {
                                                            progressView.dismiss();
                                                        }
                                                    }
                                                });
                                                uploadImgsListener(list);
                                            }
                                        }, 500);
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
    }

    /**
     * Sends the URLs as the urls array in uploadImgsListener from a new thread; an empty list
     * sends nothing.
     */
    private void uploadImgsListener(final List<String> list) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (list.size() > 0) {
                        JSONObject json = new JSONObject();
                        JSONArray array = new JSONArray();
                        for (String url : list) {
                            array.put(url);
                        }
                        json.put("urls", array);
                        sendEventToHtml5("uploadImgsListener", json);
                        Log.d(TAG, "run: uploadImgsListener " + json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Synchronized with stopRecordSound so start and stop never interleave on the recorder fields.
     * A playing player is stopped and dropped, any old recorder is released, and a new microphone
     * recorder writing AMR-NB is configured before the output file is chosen.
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
        // 设置声音来源为麦克风
        mediaRecorder
                .setAudioSource(MediaRecorder.AudioSource.MIC);
        // 设置封装格式
        mediaRecorder
                .setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        // 设置编码格式
        mediaRecorder
                .setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // The name is the current epoch milliseconds followed by _AMR.amr, so each recording gets
        // its own temp file.
        String fileName =System.currentTimeMillis()+ "_AMR.amr";

        File file = FileUtils.createTempFile(fileName);
        // If the temp file could not be created, nothing is recorded and isRecording stays false.
        if (file != null && file.exists()) {
            curSoundPath = file.getPath();
            // 设置录音保存的路径
            mediaRecorder
                    .setOutputFile(curSoundPath);
            try {
                // 准备、开始
                mediaRecorder.prepare();
                mediaRecorder.start();
                // isRecording and the overlay are set only after start succeeds; a prepare or
                // start failure is logged and leaves both unchanged.
                isRecording = true;
                // 显示录音音量视图
                initVoiceRecorderView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void stopRecordSound() {
        Log.d(TAG, "stopRecordSound: ");
        // Clearing isRecording first ends the amplitude polling loop before the recorder it reads
        // is released.
        isRecording = false;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.setPreviewDisplay(null);
                // 停止录音
                mediaRecorder.stop();
                mediaRecorder.reset();
                // 释放录音资源
                mediaRecorder.release();
                mediaRecorder = null;
                // Only a clip that exists and has a positive size is uploaded.
                File soundFile = new File(curSoundPath);
                double size = FileSizeUtil.getFileOrFilesSize(curSoundPath, 1);
                Log.d(TAG, "stopRecordSound: size " + size);
                if(soundFile.exists()&&size > 0){
                    uploadSound(curSoundPath);
                }

                removeVoiceRecorderView();

                // Removing WHAT_STOP keeps the timed stop from running again after a stop
                // triggered earlier by the back key.
                handler.removeMessages(WHAT_STOP);

            } catch (IllegalStateException e) {
                LogUtil.e(TAG, "Exception " + android.util.Log.getStackTraceString(e));
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "Exception " + android.util.Log.getStackTraceString(e));
            } catch (Exception e) {
                LogUtil.e(TAG, "Exception " + android.util.Log.getStackTraceString(e));
            } finally {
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
     * Overlay roots plus the GIF layout's children, which showGifPlayer looks up each time it
     * attaches the layout.
     */
    private View voiceContentView;
    private View gifViewLayout;
    private View viewLayout;
    private View coverContainer;
    private ImageView videoCover;

    /**
     * Attaches the recording overlay once on the UI thread and starts a polling thread that, every
     * 100 ms while isRecording holds, posts the recorder's peak amplitude scaled to a level of 0
     * to 6: amplitude * 7 / 32768, so 16384 gives 3 and 32767 gives 6.
     */
    public void initVoiceRecorderView() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (voiceContentView != null) {
                    if (voiceContentView.getParent() == null) {
                        addContentView(voiceContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        voiceRecorderView = voiceContentView.findViewById(R.id.voice_recorder);

                        new Thread(new Runnable() {
                            public void run() {
                                while (isRecording) {
                                    try {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                // The recorder may already be released by the time a
                                                // posted update runs, so the update checks both
                                                // views before reading it.
                                                if (voiceRecorderView != null && mediaRecorder != null) {
                                                    // -- 实时更新音量大小
                                                    int level = mediaRecorder.getMaxAmplitude() * 7 / 32768;
                                                    voiceRecorderView.startRecorder(level);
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
            }
        });
    }

    /**
     * Detaches the recording overlay on the UI thread if it is attached; calling it while detached
     * does nothing.
     */
    private void removeVoiceRecorderView() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (voiceContentView != null) {
                    if (voiceContentView.getParent() != null) {
                        Log.d(TAG, "removeVoiceRecorderView: ");
                        ((ViewGroup) voiceContentView.getParent()).removeView(voiceContentView);
                    }
                }
            }
        });

    }

    /**
     * Uploads the clip with a loading dialog around the request and sends the returned ok URL as
     * recordSoundListener; errors send nothing to the page.
     */
    private void uploadSound(String curSoundPath) {
        Log.d(TAG, "uploadSound: " + curSoundPath);
        String filename = curSoundPath.substring(curSoundPath.lastIndexOf("/") + 1);
        OkHttpUtils.post().addFile("file", filename, new File(curSoundPath))
                .url(getUserInfo().uploadImgUrl)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        LoadingManager.showLoadingDialog(WebPageModule.this);
                    }

                    @Override
                    public void onAfter(int id) {
                        LoadingManager.hideLoadingDialog(WebPageModule.this);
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
     * URL of the current package download; set by DownloadNewVersion and read by the download
     * listener and by the RESULT_DOWNLOAD permission path.
     */
    private String downloadUrl;

    /**
     * Saves under the app's external files directory in a download folder, named by the URL's last
     * path segment, so a URL ending in /pkg.apk saves as download/pkg.apk.
     */
    private void downLoadFile(String downUrl){
        file = new File(getExternalFilesDir(null) + File.separator + "download" + File.separator +
                downUrl.substring(downUrl.lastIndexOf("/") + 1));
        BaseDownloadTask task = FileDownloader.getImpl().create(downUrl)
                .setPath(file.getPath())
                .setCallbackProgressTimes(1000)
                .setListener(taskDownloadListener);

        task.start();
    }

    /**
     * Queues the package with the system DownloadManager on Wi-Fi only into the public download
     * folder as the app name plus .apk, deleting any older copy first; a receiver registered once
     * opens the installer on completion.
     */
    public void downLoadApk(Context context, String url) {
        Uri uri = Uri.parse(url);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request requestApk = new DownloadManager.Request(uri);
        //只允许在WIFI下下载
        requestApk.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        String fileName = getResources().getString(R.string.app_name) + ".apk";

        File file = new File(Environment.getExternalStorageDirectory() + "/download", fileName);
        if (file.exists()) {
            file.delete();
        }
        //设置下载路径和文件名
        requestApk.setDestinationInExternalPublicDir("/download", getResources().getString(R.string.app_name) + ".apk");
        //在系统下载界面中显示
        requestApk.setVisibleInDownloadsUi(true);
        requestApk.allowScanningByMediaScanner();

        requestApk.setTitle(getResources().getString(R.string.app_name)+"更新下载");
        requestApk.setDescription(getResources().getString(R.string.app_name)+"更新下载");
        //加入下载队列
        manager.enqueue(requestApk);

        //注册广播接收者，监听下载状态
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        //通知栏点击事件的广播
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        //查看更多下载事件的广播
        intentFilter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // Registered only on the first call so repeated downloads do not stack receivers;
        // onDestroy unregisters it.
        if (mDownloadBroadcast == null) {
            mDownloadBroadcast = new DownloadBroadcast(file);
            registerReceiver(mDownloadBroadcast, intentFilter);
        }
    }

    /**
     * Background task for hot updates: streams the widget ZIP over HTTP into widget.zip, then
     * extracts it. Any failure reports status false, while success is reported from inside
     * unWidgetZip.
     */
    private class DownloadWidget implements Runnable {

        private String url = "";

        public DownloadWidget(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            LogUtil.i(TAG, "downloading "+url);
            // The URL sits in downloadTask for the duration of the transfer and is removed at the
            // end whether it succeeded or not.
            downloadTask.add(url);
            InputStream is = null;
            OutputStream os = null;
            try {
                File widgetZipFile = FileUtils.createWidgetFile("widget.zip");

                URL u = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                // 15 s to connect and 30 s between reads before the attempt fails and reports
                // false.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                is = conn.getInputStream();

                os = new FileOutputStream(widgetZipFile);
                // Copies in 1 KiB chunks until read returns -1 at the end of the stream.
                byte[] bs = new byte[1024];
                int len;
                while ((len = is.read(bs)) != -1) {
                    os.write(bs, 0, len);
                }

                unWidgetZip("widget.zip", FileUtils.getWidgetPath());
            } catch (Exception e) {
                e.printStackTrace();
                hotUpdateListener(false);
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            downloadTask.remove(url);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public boolean unWidgetZip(String widgetFile, String unWidgetPath) throws IOException {
        File file = new File(unWidgetPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        Log.d(TAG, "unWidgetZip: widgetFile " + unWidgetPath + widgetFile);
        InputStream inwt = new FileInputStream(unWidgetPath + widgetFile);
        ZipInputStream zinwt = new ZipInputStream(inwt, Charset.forName("GBK"));
        ZipEntry zt = null;

        zt = zinwt.getNextEntry();
        // 1 MiB copy buffer shared by all entries.
        byte data[] = new byte[1024 * 1024];
        //循环读取zip文件夹中的所有文件。

        String h5widgetFileName = null;
        while (zt != null) {
            if (!zt.isDirectory()) {
                // Every entry target goes through widgetEntryFile, which refuses names that
                // resolve outside the extraction folder.
                File outFile = widgetEntryFile(unWidgetPath, zt.getName());
                outFile.createNewFile();
                FileOutputStream out = new FileOutputStream(outFile);
                int len;
                // ZipInputStream.read returns data only for the current entry and stops at its
                // end, so each loop writes exactly one entry.
                while ((len = zinwt.read(data)) > 0) {
                    out.write(data, 0, len);
                }
                out.close();
            } else {
                // For a directory entry such as app/html/ the folder name becomes app.
                h5widgetFileName = zt.getName();
                h5widgetFileName = h5widgetFileName.substring(0, h5widgetFileName.indexOf("/"));

                Log.d(TAG, "unWidgetZip: h5widgetFileName " + h5widgetFileName);
                File outFile = widgetEntryFile(unWidgetPath, zt.getName());
                outFile.mkdir();
            }
            zt = zinwt.getNextEntry();
        }
        // The page is told of success, then the widget folder path, the widget path plus the
        // folder name and a separator, is stored in preferences.
        hotUpdateListener(true);
        SharedPreferencesUtils.setDownloadWidget(FileUtils.getWidgetPath() + h5widgetFileName + File.separator);
        zinwt.close();

        return true;
    }

    /**
     * Resolves an entry against the extraction folder by canonical paths, so .. segments and links
     * are resolved first; a name such as ../x lands outside and raises IOException, which aborts
     * extraction and reports false.
     */
    private File widgetEntryFile(String unWidgetPath, String entryName) throws IOException {
        String basePath = new File(unWidgetPath).getCanonicalPath();
        File outFile = new File(unWidgetPath + File.separator + entryName);
        String outPath = outFile.getCanonicalPath();
        if (!outPath.equals(basePath) && !outPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid zip entry: " + entryName);
        }
        return outFile;
    }

    /**
     * Reports the hot-update result to the page as hotUpdateListener with a boolean status, from a
     * new thread.
     */
    private void hotUpdateListener(final boolean status) {
        Log.d(TAG, "hotUpdateListener: status " + status);
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("status", status);
                    sendEventToHtml5("hotUpdateListener", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Lets the user choose from the media_list_dialog items: item 0 opens the system picker and
     * item 1 the camera, each behind its permission check.
     */
    public void PhotoAlertDialog(int crop) {
        this.crop = crop;
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
        dialog.setTitle("");
        dialog.setItems(R.array.media_list_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (checkPermissionsAll(PermissionUtils.STORAGE, RESULT_GALLERY)) {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(intent, RESULT_GALLERY);
                        }
                        break;
                    case 1:
                        if (checkPermissionsAll(PermissionUtils.CAMERA, RESULT_CAMERA))
                            openCamera();
                        break;
                }
            }
        });
        dialog.show();
    }

    private File outputImage;
    private int crop = 0;

    /**
     * Creates a timestamped temp file and asks the camera app to write there; outputImage
     * remembers it for the RESULT_CAMERA branch. From N the file is shared through the
     * FileProvider content URI.
     */
    private void openCamera() {
        String fileName = System.currentTimeMillis() + "_Avatar.jpg";

        File file = FileUtils.createTempFile(fileName);
        if (file != null && file.exists()) {
            outputImage = file;

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(getApplication(), getPackageName() + ".provider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            }
            startActivityForResult(intent, RESULT_CAMERA);
        }
    }

    /**
     * Opens the crop screen with a fixed 1:1 ratio; its output path returns under RESULT_CROP.
     */
    private void startPhotoClip(String path) {
        Intent intent = new Intent(this, ClipPictureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putBoolean("fixed_ratio", true);
        bundle.putFloat("width", 1);
        bundle.putFloat("height", 1);
        intent.putExtras(bundle);
        startActivityForResult(intent, RESULT_CROP);
    }

    /**
     * Uploads one image with a loading dialog around the request and sends the returned ok URL to
     * the page as openAlbumListener; failures send nothing.
     */
    private void uploadAlbum(String clipPicture) {
        Log.d(TAG, "uploadAlbum: " + clipPicture);
        String filename = clipPicture.substring(clipPicture.lastIndexOf("/") + 1);
        OkHttpUtils.post().addFile("file", filename, new File(clipPicture))
                .url(getUserInfo().uploadImgUrl)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        LoadingManager.showLoadingDialog(WebPageModule.this);
                    }

                    @Override
                    public void onAfter(int id) {
                        LoadingManager.hideLoadingDialog(WebPageModule.this);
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

    private void openAlbumListener(final String url) {
        Log.d(TAG, "openAlbumListener: url " + url);
        new Thread(new Runnable() {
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


    /**
     * Upload credentials from getVodUploadInfo, kept in fields so a token refresh can update the
     * running client; startVodsVideoUpload refuses to start while any of the four required values
     * is empty.
     */
    private VODSVideoUploadClient vodsVideoUploadClient;
    private String accessKeyId = "";
    private String accessKeySecret = "";
    private String securityToken = "";
    private String expriedTime = "";
    private String returnUrl = "";
    private String requestID = null;

    //获取视频上传的凭证
    public void getVodUploadInfo(final String type, final String coverPath, final String videoPath) throws Exception {
        // Requests credentials for the stored user's id; type 1 then starts a video upload with
        // coverPath and videoPath, while type 2 refreshes the running upload's token and ignores
        // the paths.
        Log.d(TAG, "getVodUploadInfo: ");
        LoadingManager.showLoadingDialog(this);
        Request request = new Request.Builder()
                .url(getUserInfo().getDomain() + "/storage/createSecurityToken?session="+getUserInfo().id)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d(TAG, "onFailure: ");
                LoadingManager.hideLoadingDialog(WebPageModule.this);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // A non-2xx reply hides the loading dialog, shows a failure toast and ends the
                // callback by throwing.
                if (!response.isSuccessful()) {
                    LoadingManager.hideLoadingDialog(WebPageModule.this);
                    responseBody.close();
                    ToastUtils.showLong(getApplication(), "上传失败");
                    throw new IOException("Unexpected code " + response);
                }

                Headers responseHeaders = response.headers();
                // Prints every response header to standard output.
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                LoadingManager.hideLoadingDialog(WebPageModule.this);
                try {
                    JSONObject json = new JSONObject(responseBody.string());
                    Log.d(TAG, "onResponse: json received");
                    JSONObject jsonObject = json.optJSONObject("data");
                    // Credentials come from the data object; a missing data object shows a failure
                    // toast and changes nothing.
                    if (!CommonUtil.isBlank(jsonObject)) {
                        accessKeyId = jsonObject.optString("AccessKeyId");
                        accessKeySecret = jsonObject.optString("AccessKeySecret");
                        securityToken = jsonObject.optString("SecurityToken");
                        expriedTime = jsonObject.optString("Expiration");
                        returnUrl = jsonObject.optString("returnUrl");
                        if (type.equals("1")) {
                            startVodsVideoUpload(coverPath, videoPath);
                        }else if(type.equals("2")){
                            //异步请求获取新的sts成功后,进行调用，实现断点续传，注意：必须在onSTSTokenExpried回调触发后并且Token过期失效后才能进行调用。
                            vodsVideoUploadClient.refreshSTSToken(accessKeyId,accessKeySecret,securityToken,expriedTime);
                        }
                    } else {
                        ToastUtils.showLong(getApplication(), "上传失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks the credentials and both files, builds a session with 2 retries, 15 s timeouts and
     * 512000-byte parts, shows the progress dialog at 0/100 and uploads video and cover together.
     */
    private void startVodsVideoUpload(final String coverPath, final String videoPath) {
        if (StringUtil.isEmpty(accessKeyId) || StringUtil.isEmpty(accessKeySecret) || StringUtil.isEmpty(securityToken) || StringUtil.isEmpty(expriedTime)
                || !new File(videoPath).exists() || !new File(coverPath).exists()) {
            ToastUtils.showLong(getApplication(), "上传失败");
            LoadingManager.hideLoadingDialog(this);
            return;
        }

        VodHttpClientConfig vodHttpClientConfig = new VodHttpClientConfig.Builder()
                .setMaxRetryCount(2)//可选，请求重试次数
                .setConnectionTimeout(15 * 1000)//可选，创建连接超时时间
                .setSocketTimeout(15 * 1000)//可选，Socket超时时间
                .build();

        // The title is the video file name, with an empty description and category 1.
        SvideoInfo svideoInfo = new SvideoInfo();
        svideoInfo.setTitle(new File(videoPath).getName());
        svideoInfo.setDesc("");
        svideoInfo.setCateId(1);

//设置点播基本信息（必须设置）
        VodSessionCreateInfo vodSessionCreateInfo = new VodSessionCreateInfo.Builder()
                .setImagePath(coverPath)//必填， 视频封面图片本地路径
                .setVideoPath(videoPath)//必填， 视频本地路径
                .setAccessKeyId(accessKeyId)//必填，STS服务颁发，NOTE： AK不是t开头的的STS临时AK，如果是将无法正常上传
                .setAccessKeySecret(accessKeySecret)//必填，STS服务颁发
                .setSecurityToken(securityToken)//必填，STS服务颁发
                .setRequestID(requestID)//用于问题跟踪
                .setExpriedTime(expriedTime)//必填，STS服务颁发
                .setIsTranscode(true)
                .setSvideoInfo(svideoInfo)
                .setPartSize(1024 * 500)//可选 设置分片上传时 每个分片的大小
                .setVodHttpClientConfig(vodHttpClientConfig)
                .build();
        runOnUiThread(new Runnable() {
            public void run() {
                progressView.show();
                progressView.updateProgress(String.format("正在上传 %s/%s", 0, 100));
            }
        });
        vodsVideoUploadClient.uploadWithVideoAndImg(vodSessionCreateInfo, new VODSVideoUploadCallback() {
            @Override
            public void onUploadSucceed(String videoId, String imageUrl) {
                Log.d(TAG, "onUploadSucceedvideoId: " + videoId + "  imageUrl " + imageUrl);
                 /*videoId 视频id
                 imageUrl 视频封面图*/
                try {
                    JSONObject json = new JSONObject();
                    // The playable URL is returnUrl followed by the video id and .mp4, so
                    // returnUrl base/ and id v1 give base/v1.mp4.
                    json.put("video", returnUrl + videoId + ".mp4");
                    json.put("cover", imageUrl);
                    Intent intent = new Intent();
                    intent.putExtra("resultJson",json.toString());
                    uploadVideoListener(json);
                    runOnUiThread(new Runnable() {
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
                // Upload failures only close the progress dialog; the page is not notified.
                Log.d(TAG, "onUploadFailedcode" + code + "message" + message);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressView != null) {
                            progressView.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onUploadProgress(long uploadedSize, long totalSize) {
                Log.d(TAG, "onUploadProgress" + uploadedSize * 100 / totalSize);
                // Integer percentage: 250 of 1000 bytes gives 25, shown as 25/100.
                progressView.updateProgress(String.format("正在上传 %s/%s", uploadedSize * 100 / totalSize, 100));
            }

            @Override
            public void onSTSTokenExpried() {
                // Fetches fresh credentials with type 2, which hands them to refreshSTSToken so
                // the running upload can continue.
                Log.d(TAG, "onSTSTokenExpried");
                // 重新获取STS Token
                try {
                    getVodUploadInfo("2", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onUploadRetry(String code, String message) {
                Log.d(TAG, "onUploadRetrycode" + code + "message" + message);
            }

            @Override
            public void onUploadRetryResume() {
                Log.d(TAG, "onUploadRetryResume");
            }
        });
    }

    /**
     * Sends the video and cover URLs to the page as uploadVideoListener from a new thread.
     */
    private void uploadVideoListener(final JSONObject json) {
        Log.d(TAG, "uploadVideoListener: " + json.toString());
        new Thread(new Runnable() {
            public void run() {
                sendEventToHtml5("uploadVideoListener", json);
            }
        }).start();
    }

    /**
     * Replaces any existing GIF overlay, then places a strip at marginTop with height showHeight
     * and a GIF box at x, y inside it, all converted from dp. When the box runs past the strip the
     * overflow becomes a negative bottom margin: y 100, height 80, showHeight 150 gives -30 dp.
     */
    private void showGifPlayer(final int marginTop, final int showHeight, final int x, final int y, final int width, final int height, final String url){
        runOnUiThread(new Runnable() {
            public void run() {
                hideGifPlayer();

                addContentView(gifViewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                viewLayout = gifViewLayout.findViewById(R.id.view_layout);
                coverContainer = gifViewLayout.findViewById(R.id.video_cover_container);
                videoCover = gifViewLayout.findViewById(R.id.video_cover);

                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp1.topMargin = CommonUtil.dip2px(WebPageModule.this, marginTop);
                lp1.height = CommonUtil.dip2px(WebPageModule.this, showHeight);
                viewLayout.setLayoutParams(lp1);

                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2.leftMargin = CommonUtil.dip2px(WebPageModule.this, x);
                lp2.topMargin = CommonUtil.dip2px(WebPageModule.this, y);
                if(y+height>showHeight){
                    lp2.bottomMargin = CommonUtil.dip2px(WebPageModule.this, -(y+height-showHeight));
                }
                lp2.width = CommonUtil.dip2px(WebPageModule.this, width);
                lp2.height = CommonUtil.dip2px(WebPageModule.this, height);
                coverContainer.setLayoutParams(lp2);

                GlideLoader.LoderGifImage(WebPageModule.this, url, videoCover);
            }
        });
    }

    /**
     * Cancels a pending long-press event, then detaches the GIF layout on the UI thread if it is
     * attached.
     */
    private void hideGifPlayer() {
        handler.removeMessages(WHAT_GTOUCH);

        runOnUiThread(new Runnable() {
            public void run() {
                if (gifViewLayout != null) {
                    if (gifViewLayout.getParent() != null) {
                        ((ViewGroup) gifViewLayout.getParent()).removeView(gifViewLayout);
                    }
                }
            }
        });
    }

    /**
     * Views of the inline player layout, re-inflated and re-bound on each showVideoView.
     */
    private View videoContentView;

    private View videoContainer;
    private View fullscreen;
    private View playView;
    private ImageView videoPlay;
    private ImageView thumbnails;
    private View back;

    private TextView positionTxt;
    private TextView durationTxt;
    private SeekBar progressBar;

    /**
     * Type passed to removeVideoView by closeVideo and by a fresh showVideoView, and reported by
     * paseVideo; the back button passes 1 instead.
     */
    private final int COMPLETED = 2;
    /**
     * Player box position and size in dp from setPlaySource; smallScreenPlayer restores them after
     * fullscreen.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    private String mUrl;
    private String coverUrl;
    private int time;
    private int vid;
    /**
     * Last playback position in whole seconds, refreshed by showVideoProgressInfo and reported as
     * againTime.
     */
    private int curPosition;
    private int againTime;

    private AliVcMediaPlayer mPlayer;
    /**
     * inSeek freezes the progress display from a user seek until the seek or next first frame
     * completes; isCompleted records that playback reached the end.
     */
    private boolean inSeek = false;
    private boolean isCompleted = false;

    private SurfaceView mSurfaceView;

    /**
     * Only one network-change dialog at a time: a new one is built only when none is showing.
     */
    private AlertDialog netChangeDialog = null;
    private NetWatchdog netWatchdog;

    /**
     * Rebuilds the inline player on the UI thread: any existing one is torn down, a fresh layout
     * is added and placed from the setPlaySource geometry, the controls are wired, the cover is
     * shown until the first frame, and init() starts playback.
     */
    private void showVideoView() {

        runOnUiThread(new Runnable() {
            public void run() {
                removeVideoView(COMPLETED);

                videoContentView = getLayoutInflater().inflate(R.layout.view_video_play, null);
                addContentView(videoContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                videoContainer = videoContentView.findViewById(R.id.videoContainer);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = CommonUtil.dip2px(WebPageModule.this, x);
                layoutParams.topMargin = CommonUtil.dip2px(WebPageModule.this, y);
                layoutParams.width = CommonUtil.dip2px(WebPageModule.this, width);
                layoutParams.height = CommonUtil.dip2px(WebPageModule.this, height);
                videoContainer.setLayoutParams(layoutParams);

                mSurfaceView = videoContentView.findViewById(R.id.surfaceView);
                positionTxt = videoContentView.findViewById(R.id.currentPosition);
                durationTxt = videoContentView.findViewById(R.id.totalDuration);
                progressBar = videoContentView.findViewById(R.id.progress);
                playView = videoContentView.findViewById(R.id.playView);
                videoPlay = videoContentView.findViewById(R.id.videoPlay);
                thumbnails = videoContentView.findViewById(R.id.thumbnails);
                back = videoContentView.findViewById(R.id.back);
                fullscreen = videoContentView.findViewById(R.id.fullscreen);


                playView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onClick: getPlayerState " + mPlayer.getPlayerState());
                        // The play button maps player state 2 to pause, 4 to resume and 3 to
                        // replay; any other state ignores the tap.
                        if (mPlayer.getPlayerState() == 2) {
                            pause();
                        } else if (mPlayer.getPlayerState() == 4) {
                            resume();
                        } else if (mPlayer.getPlayerState() == 3) {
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
                        // Back in landscape returns to portrait and the small box; otherwise it
                        // closes the player with type 1.
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            smallScreenPlayer();
                        } else {
                            removeVideoView(1);
                        }
                    }
                });

                GlideLoader.LoderImage(WebPageModule.this, coverUrl, thumbnails);
                thumbnails.setVisibility(View.VISIBLE);
                init();
            }
        });

    }

    /**
     * 初始化
     */
    private void init() {
        // Resets the progress display and disables seeking by touch, then wires the seek and
        // surface callbacks before the player is created and started.
        progressBar.setProgress(0);
        positionTxt.setText(Formatter.formatTime(0));
        durationTxt.setText(Formatter.formatTime(0));
        videoPlay.setImageResource(R.mipmap.ic_media_pause);

        progressBar.setEnabled(false);
        // 设置进度条监听
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // After completion a seek leaves inSeek false so the display keeps updating;
                // otherwise updates stay frozen until onSeekCompleted or the next first frame
                // clears the flag.
                if (mPlayer != null) {
                    mPlayer.seekTo(seekBar.getProgress());
                    if (isCompleted){
                        inSeek = false;
                    }else {
                        inSeek = true;
                    }
                    Log.d(TAG, "onStopTrackingTouch , inSeek= " + inSeek);
                }
            }
        });

        // 设置surface回调
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                holder.setKeepScreenOn(true);
                Log.e(TAG, "surfaceCreated ");
                // Binds the new surface to the player when one exists.
                if (mPlayer != null) {
                    mPlayer.setVideoSurface(holder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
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

        // The player is created after the callbacks are wired, then the network watcher starts and
        // start() prepares the source URL.
        initVodPlayer();
        //开启网络监听
        netWatchdog = new NetWatchdog(this);
        netWatchdog.setNetChangeListener(new MyNetChangeListener(this));
        netWatchdog.startWatch();
        start();
    }

    /**
     * Reads position, size, source, cover, time, againTime and vid from the page's param object;
     * missing keys become 0 or an empty string.
     */
    private void setPlaySource(JSONObject json){
        Log.d(TAG, "setPlaySource: ");
        x = json.optInt("x");
        y = json.optInt("y");
        width = json.optInt("width");
        height = json.optInt("height");
        mUrl = json.optString("url");
        coverUrl = json.optString("coverUrl");
        time = json.optInt("time");
        againTime = json.optInt("againTime");
        vid = json.optInt("vid");
    }

    /**
     * wifi到4g的回调
     */
    private void onWifiTo4G() {
        // Local files ignore network changes: if mUrl names an existing file, nothing is paused or
        // shown.
        if (mUrl != null) {
            File file = new File(mUrl);
            if (file.exists()) {
                //本地视频不需要考虑网络
                return;
            }
        }
        if (mPlayer.isPlaying()) {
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
                            // Continue resumes a paused player; in any other state playback
                            // restarts from the seek bar position.
                            if (mPlayer.getPlayerState() == 4) {
                                resume();
                            } else {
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

    /**
     * 4g到wifi的回调
     */
    private void on4GToWifi() {
        Toast.makeText(getApplicationContext(), R.string.net_change_to_wifi, Toast.LENGTH_SHORT).show();
    }

    /**
     * 无网络连接回调
     */
    private void onNetDisconnected() {
        Toast.makeText(getApplicationContext(), R.string.net_disconnect, Toast.LENGTH_SHORT).show();

    }

    /**
     * 网络监听回调
     */
    private static class MyNetChangeListener implements NetWatchdog.NetChangeListener {
        /**
         * Weak reference so the network watcher does not keep a destroyed activity alive;
         * callbacks arriving after the activity is collected are dropped.
         */
        private WeakReference<WebPageModule> activityWeakReference;

        public MyNetChangeListener(WebPageModule activity) {
            activityWeakReference = new WeakReference<WebPageModule>(activity);
        }

        @Override
        public void onWifiTo4G() {
            WebPageModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.onWifiTo4G();
            }
        }

        @Override
        public void on4GToWifi() {
            WebPageModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.on4GToWifi();
            }
        }

        @Override
        public void onNetDisconnected() {
            WebPageModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.onNetDisconnected();
            }
        }
    }


    /**
     * 视频点播的初始化
     */
    private void initVodPlayer() {
        // Creates the player on the surface view with a playing cache under external storage and
        // looping off, and routes every callback through static listener classes holding weak
        // references.
        mPlayer = new AliVcMediaPlayer(this, mSurfaceView);
        //设置存储在本地的路径
        String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/test_save_cache";


        mPlayer.setPlayingCache(true, sdDir, 3600, 300);   //开启播放缓存
        mPlayer.setCirclePlay(false);   //设置视频是否循环播放 true循环 false不循环

        //播放准备结束回调接口
        mPlayer.setPreparedListener(new MyPrepareListener(this));
        //PCM数据回调处理接口
        mPlayer.setPcmDataListener(new MyPcmDataListener(this));
        //循环播放开始回调接口
        mPlayer.setCircleStartListener(new MyCircleStartListener(this));
        //视频渲染开始的那一帧回调
        mPlayer.setFrameInfoListener(new MyFrameInfoListener(this));

        //播放出错处理接口
        mPlayer.setErrorListener(new MyErrorListener(this));
        //播放完成回调接口
        mPlayer.setCompletedListener(new MyCompletedListener(this));
        //seek结束回调接口
        mPlayer.setSeekCompleteListener(new MySeekCompleteListener(this));
        //播放停止回调接口
        mPlayer.setStoppedListener(new MyPlayerStoppedListener(this));

        //视频源http的需要 referer
        mPlayer.setRefer("http://aliyun.com");
        //for test log
        mPlayer.enableNativeLog();

        if (mPlayer != null) {
            mPlayer.setVideoScalingMode(com.alivc.player.MediaPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }

    }

    /**
     * 视频播放准备完成
     */
    private void onPrepared() {
        // Playback begins as soon as preparation ends, and the button image switches to the play
        // icon.
        LogUtil.d(TAG, "onPrepared: ");
        mPlayer.play(); //使用播放准备接口控制播放开始
        videoPlay.setImageResource(R.mipmap.ic_media_play);

    }

    /**
     * PCM数据回调
     *
     * @param pcmData    PCM数据
     * @param dataLength 数据长度
     */
    private void onPcmData(byte[] pcmData, int dataLength) {

    }

    /**
     * 循环播放开始回调
     */
    private void onCircleStart() {
        Log.d("lfj0929", "MediaPlayerCircleStartListener onCircleStart  ");
    }

    /**
     * 视频渲染开始的那一帧回调
     */
    private void onFrameInfoListener() {
        // First rendered frame: the seek flag clears, the cover image hides, and the
        // once-per-second progress loop starts.
        inSeek = false;
        thumbnails.setVisibility(View.GONE);
        showVideoProgressInfo();

        updateLogInfo();
    }

    /**
     * Reads the player's timing entries; the open, find-stream and open-stream values are offset
     * by create_player, and absent keys are skipped.
     */
    private void updateLogInfo() {
        Map<String, String> debugInfo = mPlayer.getAllDebugInfo();
        long createPts = 0;

        if (debugInfo.get("create_player") != null) {
            String time = debugInfo.get("create_player");
            createPts = (long) Double.parseDouble(time);
        }

            /*打开url花的时间*/
        if (debugInfo.get("open-url") != null) {
            String time = debugInfo.get("open-url");
            long openPts = (long) Double.parseDouble(time) + createPts;
        }

            /*在流媒体中找第一个码的时间, 即开始缓冲时间*/
        if (debugInfo.get("find-stream") != null) {
            String time = debugInfo.get("find-stream");
            long videoFindPts = (long) Double.parseDouble(time) + createPts;

        }

            /*解码第一帧显示出来的时间*/
        if (debugInfo.get("open-stream") != null) {
            String time = debugInfo.get("open-stream");
            long videoPts = (long) Double.parseDouble(time) + createPts;

        }
    }

    /**
     * Updates position, duration and buffer on the seek bar unless a seek is pending, stores the
     * position in seconds (65432 ms gives 65), and re-arms itself one second later through
     * progressUpdateTimer.
     */
    private void showVideoProgressInfo() {

        if (mPlayer != null) {
            int curPosition = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();
            int bufferPosition = mPlayer.getBufferPosition();
            this.curPosition = curPosition/1000;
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

    /**
     * Time formatting helpers for the player labels.
     */
    public static class Formatter {
        /**
         * Rounds to the nearest second and prints mm:ss, adding the hour only when nonzero:
         * 3725400 ms gives second 3725 and 01:02:05, 65432 ms gives 01:05, 499 ms gives 00:00 and
         * 500 ms gives 00:01.
         */
        public static String formatTime(int ms) {
            String timeStr = "";
            int second = (ms + 500) / 1000;
            int sec = second % 60;
            int min = (second / 60) % 60;
            int hour = (second / 60) / 60;
            if (hour > 9) {
                timeStr += hour + ":";
            } else if (hour > 0) {
                timeStr += "0" + hour + ":";
            }
            if (min > 9) {
                timeStr += min + ":";
            } else if (min > 0) {
                timeStr += "0" + min + ":";
            } else {
                timeStr += "00:";
            }
            if (sec > 9) {
                timeStr += sec;
            } else if (sec > 0) {
                timeStr += "0" + sec;
            } else {
                timeStr += "00";
            }
            return timeStr;
        }

        /**
         * Formats an epoch time given in seconds as HH:mm:ss of the day in the device's default
         * time zone; the date part is dropped.
         */
        public String formatDate(long seconds) {
            String finalStr = "";
            long mills = seconds * 1000;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mills);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            finalStr += (hour < 10 ? "0" + hour : hour) + ":";
            int minite = calendar.get(Calendar.MINUTE);
            finalStr += (minite < 10 ? "0" + minite : minite) + ":";
            int second = calendar.get(Calendar.SECOND);
            finalStr += (second < 10 ? "0" + second : second);
            return finalStr;
        }
    }

    /**
     * Handler for message 0, which refreshes the progress display; startUpdateTimer removes any
     * pending message before posting, so at most one refresh is queued.
     */
    private Handler progressUpdateTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showVideoProgressInfo();
        }
    };

    private void startUpdateTimer() {
        progressUpdateTimer.removeMessages(0);
        progressUpdateTimer.sendEmptyMessageDelayed(0, 1000);
    }

    private void stopUpdateTimer() {
        progressUpdateTimer.removeMessages(0);
    }

    /**
     * Each player listener holds the activity through a weak reference and forwards to the
     * matching private method only while the activity still exists.
     */
    private static class MyPrepareListener implements com.alivc.player.MediaPlayer.MediaPlayerPreparedListener {
        private WeakReference<WebPageModule> vodModeActivityWeakReference;

        public MyPrepareListener(WebPageModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebPageModule>(vodModeActivity);
        }

        @Override
        public void onPrepared() {
            WebPageModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onPrepared();
            }
        }
    }

    private static class MyPcmDataListener implements com.alivc.player.MediaPlayer.MediaPlayerPcmDataListener {
        private WeakReference<WebPageModule> vodModeActivityWeakReference;

        public MyPcmDataListener(WebPageModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebPageModule>(vodModeActivity);
        }

        @Override
        public void onPcmData(byte[] pcmData, int dataLength) {
            WebPageModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onPcmData(pcmData, dataLength);
            }
        }
    }

    private static class MyCircleStartListener implements com.alivc.player.MediaPlayer.MediaPlayerCircleStartListener {
        private WeakReference<WebPageModule> vodModeActivityWeakReference;

        public MyCircleStartListener(WebPageModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebPageModule>(vodModeActivity);
        }

        @Override
        public void onCircleStart() {
            WebPageModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onCircleStart();
            }
        }
    }

    private static class MyFrameInfoListener implements com.alivc.player.MediaPlayer.MediaPlayerFrameInfoListener {
        private WeakReference<WebPageModule> vodModeActivityWeakReference;

        public MyFrameInfoListener(WebPageModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebPageModule>(vodModeActivity);
        }

        @Override
        public void onFrameInfoListener() {
            WebPageModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onFrameInfoListener();
            }
        }
    }


    private static class MyErrorListener implements com.alivc.player.MediaPlayer.MediaPlayerErrorListener {
        private WeakReference<WebPageModule> vodModeActivityWeakReference;

        public MyErrorListener(WebPageModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebPageModule>(vodModeActivity);
        }

        @Override
        public void onError(int i, String s) {
            WebPageModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onError(i, s);
            }
        }
    }

    /**
     * 播放出错
     */
    private void onError(int i, String s) {
        // Errors pause playback and show a network toast; the view stays open.
        LogUtil.e(TAG, "onError: i=" + i + " msg=" + s);
        pause();
        Toast.makeText(getApplicationContext(), "网络连接似乎出现问题，请重试", Toast.LENGTH_SHORT).show();

    }

    private static class MyCompletedListener implements com.alivc.player.MediaPlayer.MediaPlayerCompletedListener {

        private WeakReference<WebPageModule> vodModeActivityWeakReference;

        public MyCompletedListener(WebPageModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebPageModule>(vodModeActivity);
        }

        @Override
        public void onCompleted() {
            WebPageModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onCompleted();
            }
        }
    }

    /**
     * 视频播放完成
     */
    private void onCompleted() {
        // Completion sets isCompleted, paints the final position and stops the refresh loop.
        LogUtil.d(TAG, "onCompleted: ");
        isCompleted = true;
        showVideoProgressInfo();
        stopUpdateTimer();
        videoPlay.setImageResource(R.mipmap.ic_media_pause);
    }

    private static class MySeekCompleteListener implements com.alivc.player.MediaPlayer.MediaPlayerSeekCompleteListener {
        private WeakReference<WebPageModule> vodModeActivityWeakReference;

        public MySeekCompleteListener(WebPageModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebPageModule>(vodModeActivity);
        }

        @Override
        public void onSeekCompleted() {
            WebPageModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onSeekCompleted();
            }
        }
    }

    /**
     * 视频seek完成
     */
    private void onSeekCompleted() {
        // Clearing inSeek lets showVideoProgressInfo repaint the bar on its next tick.
        inSeek = false;
        LogUtil.d(TAG, "MediaPlayerSeekCompleteListener inSeek = " + inSeek);
    }

    private static class MyPlayerStoppedListener implements com.alivc.player.MediaPlayer.MediaPlayerStoppedListener {

        private WeakReference<WebPageModule> vodModeActivityWeakReference;

        public MyPlayerStoppedListener(WebPageModule vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<WebPageModule>(vodModeActivity);
        }

        @Override
        public void onStopped() {
            WebPageModule vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onStopped();
            }
        }
    }

    /**
     * 视频播放停止
     */
    private void onStopped() {
        LogUtil.d(TAG, "onStopped: " + getString(R.string.log_play_stopped));
    }

    /**
     * 点播开始
     */
    private void start() {
        // Prepares the stored source; onPrepared then starts playback.
        LogUtil.e(TAG, "VodmodeAtivity start() mPlayer  =  " + mPlayer);
        if (mPlayer != null) {
            mPlayer.prepareToPlay(mUrl);
        }
    }

    /**
     * 暂停
     */
    private void pause() {
        if (mPlayer != null) {
            VcPlayerLog.d("lfj0927", "mPlayer.pause start");
            mPlayer.pause();
            videoPlay.setImageResource(R.mipmap.ic_media_pause);
            VcPlayerLog.d("lfj0927", "mPlayer.pause end");
        }
    }

    /**
     * 停止
     */
    private void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * 恢复播放
     */
    private void resume() {
        if (mPlayer != null) {
            VcPlayerLog.d("lfj0927", "mPlayer.play start");
            mPlayer.play();
            videoPlay.setImageResource(R.mipmap.ic_media_play);
            VcPlayerLog.d("lfj0927", "mPlayer.play end");
        }
    }

    private void destroyPlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.destroy();
        }
    }

    /**
     * Replays by stopping and then preparing the same source again.
     */
    private void replay() {
        LogUtil.d(TAG, "VodmodeAtivity replay()");
        stop();
        start();
    }

    /**
     * Acts only while the player layout is attached, so repeated calls do nothing. It reports the
     * position with the given type, then stops and destroys the player, stops the refresh loop and
     * network watcher, and detaches the layout.
     */
    private void removeVideoView(final int type) {

        runOnUiThread(new Runnable() {
            public void run() {
                if (videoContentView != null) {
                    if (videoContentView.getParent() != null) {
                        sendVideoTimeToHtml5(type);
                        stop();
                        destroyPlayer();
                        stopUpdateTimer();
                        netWatchdog.stopWatch();
                        mPlayer = null;
                        ((ViewGroup) videoContentView.getParent()).removeView(videoContentView);
                        videoContentView = null;
                    }
                }
            }
        });

    }

    /**
     * Flips between landscape fullscreen and the portrait small box.
     */
    private void toggleOrientation() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            smallScreenPlayer();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            fullScreenPlayer();
        }
    }

    /**
     * Fullscreen places the box at the origin, sized from the screen dimensions passed through
     * dip2px.
     */
    private void fullScreenPlayer() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        layoutParams.leftMargin = CommonUtil.dip2px(this, 0);
        layoutParams.topMargin = CommonUtil.dip2px(this, 0);
        layoutParams.width = CommonUtil.dip2px(this, CommonUtil.getScreenWidth(this));
        layoutParams.height = CommonUtil.dip2px(this, CommonUtil.getScreenHeight(this));
        videoContainer.setLayoutParams(layoutParams);
    }

    private void smallScreenPlayer() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        layoutParams.leftMargin = CommonUtil.dip2px(this, x);
        layoutParams.topMargin = CommonUtil.dip2px(this, y);
        layoutParams.width = CommonUtil.dip2px(this, width);
        layoutParams.height = CommonUtil.dip2px(this, height);
        videoContainer.setLayoutParams(layoutParams);
    }


    private DownloadBroadcast mDownloadBroadcast;

    /**
     * Hot-update URLs currently downloading; synchronized because DownloadWidget threads add and
     * remove entries.
     */
    private List<String> downloadTask = Collections.synchronizedList(new ArrayList<String>());

    private View taskMessageViewLayout;
    private CustomRecyclerView taskMessageList;
    private ProgressView progressView;
    private OkHttpClient client;

    private View loadingLayout;
    private View loadingView;

    /**
     * Receiver for system download broadcasts; only completion opens the installer for the file it
     * was created with, while notification-click and view-downloads broadcasts are delivered and
     * ignored.
     */
    private class DownloadBroadcast extends BroadcastReceiver {
        private final File file;

        public DownloadBroadcast(File file) {
            this.file = file;
            Log.d(TAG, "DownloadBroadcast: " + file.getAbsolutePath());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {//下载完成
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //判断版本是否在7.0以上
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
                    Uri apkUri = FileProvider.getUriForFile(getApplication(), getPackageName() + ".provider", file);
                    //添加这一句表示对目标应用临时授权该Uri所代表的文件
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    //设置激活安装的应用的类型，我这里设置的是Android 安装包
                    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                startActivity(install);
            }
        }

    }

    /**
     * Fetches the app message settings with the current token; on success, openTime and tipsTime
     * from data drive userTask. Errors are ignored.
     */
    private void getAppMsg() {
        OkHttpUtils.post()
                .url(MyApplication.getInstance().getUserInfo().getDomain()+"/web/dictionary/getAppMsg")
                .addParams("token", MyApplication.getInstance().getUserInfo().getToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject json = new JSONObject(response);
                            boolean success = json.optBoolean("success");
                            if (success) {
                                // data arrives as a JSON string field, so it is parsed a second
                                // time.
                                JSONObject data = new JSONObject(json.optString("data"));
                                userTask(data.optInt("openTime"), data.optInt("tipsTime"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Fetches the user's task messages and, when there are any, shows them in the task list after
     * openTime milliseconds unless the activity is finishing.
     */
    private void userTask(final int openTime, final int tipsTime) {
        OkHttpUtils.post()
                .url(MyApplication.getInstance().getUserInfo().getDomain()+"/userTask/findTaskMsgInfo")
                .addParams("token", MyApplication.getInstance().getUserInfo().token)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject json = new JSONObject(response);
                            boolean success = json.optBoolean("success");
                            if (success) {
                                JSONArray data = json.optJSONArray("data");
                                if (data != null && data.length() > 0) {
                                    final List<TaskMessage> list = new ArrayList<>();
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject object = data.optJSONObject(i);
                                        TaskMessage taskMessage = new TaskMessage(object.optString("msg"),object.optString("num"),object.optString("ext"));
                                        list.add(taskMessage);
                                    }
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            if(!isFinishing()){
                                                DialogManager.ShowTaskMessageDialog(WebPageModule.this, taskMessageList, list, tipsTime);
                                            }
                                        }
                                    }, openTime);

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Persists the user in the application-wide MsgCache under user_info; getUserInfo reads the
     * same key.
     */
    public void setUserInfo(UserInfo userInfo) {
        MsgCache cache = MsgCache.get(this.getApplication());
        cache.put("user_info", userInfo);
    }

    /**
     * Never returns null: a missing or blank entry yields an empty UserInfo, so callers read empty
     * fields instead of failing.
     */
    public UserInfo getUserInfo() {
        MsgCache cache = MsgCache.get(getApplication());
        UserInfo userInfo = (UserInfo) cache.getAsObject("user_info");
        if (CommonUtil.isBlank(userInfo))
            userInfo = new UserInfo();
        return userInfo;
    }

    /**
     * Returns true below Android M or when the whole group is held; otherwise requests it under
     * requestCode and returns false, and the caller's action continues from
     * onRequestPermissionsResult.
     */
    public boolean checkPermissionsAll(String type, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isAllGranted = PermissionUtils.checkPermissionAllGranted(WebPageModule.this, type);
            if (!isAllGranted) {
                // 如果所需权限都没授予，就去提示用户开启
                PermissionUtils.requestPermissions(WebPageModule.this, type, requestCode);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onResume() {
        // Each resume restarts paused uploads and, when a token is stored, refetches app messages
        // so task messages can appear again.
        super.onResume();
        vodsVideoUploadClient.resume();
        if (!CommonUtil.isBlank(MyApplication.getInstance().getUserInfo().token)) {
            getAppMsg();
        }
    }

    @Override
    protected void onPause() {
        // Pauses the inline video only while it is attached, then pauses uploads.
        super.onPause();
        if (videoContentView != null) {
            if (videoContentView.getParent() != null) {
                pause();
            }
        }
        vodsVideoUploadClient.pause();
    }

    @Override
    public void onBackPressed() {
        // Back in landscape only returns to portrait, restoring the small box if the player is
        // shown; in portrait it first closes an attached player and leaves the page only when no
        // player is shown.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (videoContentView != null) {
                if (videoContentView.getParent() != null) {
                    smallScreenPlayer();
                }
            }
        } else {
            if (videoContentView != null) {
                if (videoContentView.getParent() != null) {
                    removeVideoView(1);
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown stops the refresh loop before its handler is dropped, stops the watcher and
        // player, unregisters the download receiver, releases the upload client, unregisters from
        // EventBus, cancels HTTP requests tagged with this activity and pauses all FileDownloader
        // tasks.
        stopUpdateTimer();
        progressUpdateTimer = null;
        if (netWatchdog != null) {
            netWatchdog.stopWatch();
        }
        netWatchdog = null;
        destroyPlayer();
        if (mDownloadBroadcast != null) {
            unregisterReceiver(mDownloadBroadcast);
        }
        LogUtil.e(TAG, "onDestroy()");
        vodsVideoUploadClient.release();
        EventBus.getDefault().unregister(this);
        OkHttpUtils.getInstance().cancelTag(this);
        FileDownloader.getImpl().pauseAll();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the recording overlay is attached, back stops and uploads the recording and
        // consumes the key instead of leaving the page.
        if (keyCode == KeyEvent.KEYCODE_BACK && voiceContentView != null) {
            if (voiceContentView.getParent() != null) {
                stopRecordSound();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
