/*
 * Plays one video on a detail page and lets the viewer like it, follow its author, share it and
 * open related videos. The page shows the author, counts, title and clickable tags, and pages a
 * two-column list of related videos as the scroll view reaches its end. Start-up data arrives as a
 * JSON string in the "json" intent extra: initData parses it, initView fills the views, and
 * initVideoPlayer calls browseVideo, which starts playback and loads the first list page. Actions
 * are form POSTs through OkHttpUtils whose callbacks update shared fields such as like, focus,
 * likenumber, vId and isFocusTask on the main thread. Visitor accounts are routed to a login
 * dialog, and a successful login runs browseVideo again with the new token.
 */
package com.welvorio.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;
import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.okhttp.callbacks.GenericsCallback;
import com.okhttp.callbacks.StringCallback;
import com.okhttp.sample_okhttp.JsonGenericsSerializator;
import com.okhttp.utils.OkHttpUtils;
import com.welvorio.LikeVideoListEntity;
import com.welvorio.MessageBus;
import com.welvorio.MyApplication;
import com.welvorio.MyClickListener;
import com.welvorio.OnClickListener;
import com.welvorio.R;
import com.welvorio.TaskMessage;
import com.welvorio.VideoInfoEntity;
import com.welvorio.WebPageModule;
import com.welvorio.apapter.VideoInfoApapter;
import com.welvorio.manager.DialogManager;
import com.welvorio.manager.PlayerManager;
import com.welvorio.third.TencentHelper;
import com.welvorio.third.WXManager;
import com.welvorio.utils.CommonUtil;
import com.welvorio.utils.GlideLoader;
import com.welvorio.utils.GsonUtils;
import com.welvorio.utils.LogUtil;
import com.welvorio.utils.ToastUtils;
import com.welvorio.view.CustomRecyclerView;
import com.welvorio.view.FullyStaggeredGridLayoutManager;
import com.welvorio.view.ObservableScrollView;
import com.welvorio.view.SpacesItemDecoration;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as three listeners at once: View.OnClickListener for the back button, the scroll listener
 * that fades the header and pauses or resumes playback, and the project's OnClickListener for taps
 * on related-video items.
 */
public class VideoInfoActivity extends BaseActivity implements View.OnClickListener,
        ObservableScrollView.ScrollViewListener, OnClickListener {
    private static final String TAG = "VideoInfoActivity";
    /**
     * Filled from the intent json and replaced by updataView after a non-first browse. likenumber
     * and watchnumber are kept as strings and parsed with Integer.parseInt each time they are
     * shown or changed, so they must hold decimal integers.
     */
    private String pId, pIcon, playImg, palyurl, likenumber, watchnumber, title, vId, json,
            visitor, upgradeUrl, likeUrl, focusUrl, browseUrl, likeVideoUrl, addShareUrl;
    /**
     * hotVersion comes from the json and channel from application metadata; both go into the
     * related-list request and the share link.
     */
    private String hotVersion, channel;
    /**
     * The title, summary, image and shareMsg texts are set by getAppMsg; the URL, uid, type and id
     * come from the json's shareData object, and banneId is refreshed by updataView.
     */
    private String shareTitle, shareSummary, shareImg, shareUrl, shareUid, banneType, banneId, shareMsg;
    /**
     * openTime is the delay in milliseconds before the task dialog appears, and tipsTime is handed
     * to that dialog; both stay 0 until getAppMsg succeeds.
     */
    private int openTime, tipsTime;
    private TextView tvLike, tvPreview, tvTitle, tvLabeltype, noMoreView;
    /**
     * Tag text built as "#tag# " runs, with one clickable span per tag.
     */
    private SpannableString labeltype;
    private ImageView ivBack, ivLike, ivUserIcon, ivShare;
    private View focusConfirm, focusCancel, goldViewLayout, videoInfoLayout;
    private RelativeLayout topViewLayout, liveAnimateView;
    private ObservableScrollView scrollView;

    private SurfaceView mSurfaceView;
    private ImageView videoPlay;
    private AliVcMediaPlayer mPlayer;

    private View timeLayout;
    private SeekBar progressBar;
    private TextView tvPosition, tvDuration;

    /**
     * Height of the video area minus 50dp, measured after layout by initListeners; onScrollChanged
     * uses it as the point where the header turns opaque and playback pauses. It is 0 until the
     * first layout pass.
     */
    private int imageHeight;
    /**
     * loadMore tells the next likeVideoUrl response to append instead of replace. like and focus
     * mirror the server's state and are flipped locally after a successful toggle.
     */
    private boolean loadMore = false, like, focus;
    /**
     * size is the page size sent as a string; nextCursor is the paging cursor, starting at "0" for
     * the first page.
     */
    private String size = "6", nextCursor = "0";
    /**
     * While true, showVideoProgressInfo leaves the seek bar and time labels alone, so the
     * one-second refresh does not pull the thumb back during a drag or a pending seek.
     */
    private boolean inSeek = false;
    /**
     * Set by onCompleted and not cleared anywhere in this class. Once it is set, releasing the
     * seek bar clears inSeek at once.
     */
    private boolean isCompleted = false;
    /**
     * Video-area size derived from the cover URL; smallScreen restores these values. They stay 0
     * when the cover URL carries no size.
     */
    private int imageViewWidth = 0, imageViewHeight = 0;

    private FullyStaggeredGridLayoutManager manager;
    private RecyclerView recyclerView;
    private RelativeLayout fullscreen;
    private boolean isFullScreen = false;
    /**
     * liveAnimateImgWidth is the heart size in dp. scrollTopHeight is the latest scroll y, added
     * to the heart's top margin and compared with imageHeight in onResume.
     */
    private int liveAnimateImgWidth = 180, scrollTopHeight = 0;
    private VideoInfoApapter mApapter;
    /**
     * Most recent related-list response. Its hasnext and cursor drive paging, and favorite
     * searches it for the current video's item.
     */
    private LikeVideoListEntity videoList;
    /**
     * isFocusTask is set when a follow is refused for a visitor, so the browse that follows login
     * retries the follow and skips the follow dialog. isGoldShareTask marks a share opened from
     * the top-up dialog so that a finished share also logs "18".
     */
    private boolean isFocusTask = false,isGoldShareTask=false;

    private CustomRecyclerView taskMessageList;
    /**
     * True between onResume and onPause. onPrepared only starts playback while it is true, so
     * preparation that finishes in the background stays silent.
     */
    private boolean isShowing = false;
    /**
     * Network IP sent as lastIp when registering a login. It is copied from MyApplication or
     * delivered later through handler message 200.
     */
    private String lineIp;
    /**
     * Top-up dialog kept so that a later successful browse can dismiss it.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces the stored intent so later getIntent calls see the new one; the fields
        // parsed in onCreate are left unchanged.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_info);
        addActivity(this);
        // init runs before EventBus registration, so the views and player exist before an event
        // can trigger browseVideo or userTask.
        init();
        EventBus.getDefault().register(this);
        // When no IP is cached, getNetIp reports it later through the handler (what 200), which
        // fills lineIp before any register call uses it.
        if (CommonUtil.isBlank(MyApplication.lineIp)){
            CommonUtil.getNetIp(handler);
        }else {
            lineIp = MyApplication.lineIp;
        }
    }

    /**
     * Runs on the main thread. A "videoPlay" event re-browses the current vId as a non-first video
     * with the current token, refreshing the views; a "task" event re-fetches task messages. Both
     * act only when newActivity(this) returns true, and other code types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageBus event) {
        if (event.getCodeType().equals("videoPlay")) {
            if (newActivity(this)){
                browseVideo(MyApplication.getInstance().getUserInfo().getToken(), vId,false);
            }
        }else if (event.getCodeType().equals("task")){
            if (newActivity(this)){
                userTask(MyApplication.getInstance().getUserInfo().token);
            }
        }
    }

    /**
     * Toggles the like: it shows a loading icon, posts the video id with type "1", and on success
     * changes the count by one in the direction given by the current like value before flipping
     * it. For example, likenumber "12" with like false becomes "13" with like true.
     */
    private void favorite() {
        ivLike.setImageResource(R.drawable.ic_search_loading);
        OkHttpUtils.post().url(likeUrl).addParams("token", MyApplication.getInstance().getUserInfo().getToken())
                .addParams("vid", vId)
                .addParams("type", "1")
                .build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {

            }

            @Override
            public void onAfter(int id) {

            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // A network failure puts back the icon that matches the unchanged like state.
                ivLike.setImageResource(like ? R.mipmap.ic_details_like_ok : R.mipmap.ic_details_like);
            }

            // Needed because updataLikeImg calls setImageTintList.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean success = json.getBoolean("success");
                    if (success) {
                        int count = 0;
                        // The count is computed before like is flipped: if the video was liked,
                        // this request unliked it, so one is subtracted.
                        if (like) {
                            count = Integer.parseInt(likenumber) - 1;
                        } else {
                            count = Integer.parseInt(likenumber) + 1;
                        }
                        likenumber = String.valueOf(count);
                        tvLike.setText(CommonUtil.isWNumber(Integer.parseInt(likenumber)));

                        like = !like;
                        ivLike.setImageResource(like ? R.mipmap.ic_details_like_ok : R.mipmap.ic_details_like);
                        updataLikeImg(like);
                        // The related item is matched by comparing its vid as a string with vId.
                        // Only the first match is updated, and the adapter redraws just that
                        // position.
                        if (videoList != null && videoList.getData().size() > 0) {
                            for (int i = 0; i < videoList.getData().size(); i++) {
                                if (("" + videoList.getData().get(i).getVid()).equals(vId)) {
                                    videoList.getData().get(i).setLikeCount(count);
                                    mApapter.notifyItemChanged(i);
                                    break;
                                }
                            }
                        }
                    } else {
                        ivLike.setImageResource(like ? R.mipmap.ic_details_like_ok : R.mipmap.ic_details_like);
                        String msg = json.optString("msg");
                        // When the failure message equals this fixed server text, the login dialog
                        // opens; any other message, blank included, is shown as a toast.
                        if (!CommonUtil.isBlank(msg)&&msg.equals("当前为游客，无法操作")){
                            DialogManager.ShowLoginDialog(VideoInfoActivity.this, new DialogManager.LoginListener() {
                                @Override
                                public void onItemWX() {
                                    // Logs behaviour "21" before starting WX auth. addBehaviorLog
                                    // also clears isGoldShareTask.
                                    addBehaviorLog("21");
                                    WXManager.startAuth(getApplicationContext());
                                }

                                @Override
                                public void onItemQQ() {
                                    addBehaviorLog("22");
                                    // QQ login runs in two steps: auth, then refreshUserInfo,
                                    // whose JSON supplies nickname, gender and figureurl for
                                    // LoginQQ. Gender equal to the fixed string maps to "1", and
                                    // anything else, missing included, maps to "2".
                                    TencentHelper.auth(VideoInfoActivity.this, new IUiListener() {
                                        @Override
                                        public void onComplete(Object o) {
                                            TencentHelper.refreshUserInfo(VideoInfoActivity.this, new IUiListener() {
                                                @Override
                                                public void onError(UiError uiError) {
                                                    Log.e(TAG, "onError: ");
                                                }

                                                @Override
                                                public void onComplete(Object o) {
                                                    Log.e(TAG, "onComplete: "+o.toString());
                                                    try {
                                                        JSONObject json = new JSONObject(o.toString());
                                                        LoginQQ(TencentHelper.getOpenId(), json.optString("nickname"), json.optString("gender").equals("男") ? "1" : "2", json.optString("figureurl"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onCancel() {
                                                    Log.e(TAG, "onCancel: ");
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(UiError uiError) {

                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }

                                @Override
                                public void onItemPhone() {
                                    // Phone login is a bundled web page opened in "openlogin"
                                    // mode.
                                    WebPageModule.startWebPage(VideoInfoActivity.this, "file:///android_asset/widget/html/login/login.html","openlogin");
                                }
                            });
                        }else {
                            ToastUtils.showShort(getApplication(),msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable JSON also restores the icon for the unchanged like state.
                    ivLike.setImageResource(like ? R.mipmap.ic_details_like_ok : R.mipmap.ic_details_like);
                }
            }
        });
    }

    /**
     * Toggles following the author pId. Both the follow and unfollow buttons send the same
     * request, and focus is flipped locally on success. The follow dialog appears only when the
     * author becomes followed and this call is not the retry after login.
     */
    private void focusFans(String token) {
        OkHttpUtils.post().url(focusUrl).addParams("token", token)
                .addParams("fansId", pId)
                .addParams("type", "1")
                .addParams("vid", vId)
                .addParams("behaviorLogType", "3")
                .build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
            }

            @Override
            public void onAfter(int id) {
            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean success = json.getBoolean("success");
                    if (success) {
                        // Swaps which of the two buttons is visible: focusConfirm while not
                        // following, focusCancel while following.
                        focus = !focus;
                        focusConfirm.setVisibility(focus ? View.GONE : View.VISIBLE);
                        focusCancel.setVisibility(!focus ? View.GONE : View.VISIBLE);
                        if (focus && !isFocusTask){
                            DialogManager.ShowFocusDialog(VideoInfoActivity.this);
                        }
                        // Cleared after any successful toggle, so a retry happens once.
                        isFocusTask = false;
                    } else {
                        String msg = json.optString("msg");
                        if (!CommonUtil.isBlank(msg)&&msg.equals("当前为游客，不能关注")){
                            // Set before the login dialog so that browseVideo, run again after
                            // login, calls focusFans if the author is still not followed.
                            isFocusTask = true;
                            DialogManager.ShowLoginDialog(VideoInfoActivity.this, new DialogManager.LoginListener() {
                                @Override
                                public void onItemWX() {
                                    addBehaviorLog("21");
                                    WXManager.startAuth(getApplicationContext());
                                }

                                @Override
                                public void onItemQQ() {
                                    addBehaviorLog("22");
                                    TencentHelper.auth(VideoInfoActivity.this, new IUiListener() {
                                        @Override
                                        public void onComplete(Object o) {
                                            TencentHelper.refreshUserInfo(VideoInfoActivity.this, new IUiListener() {
                                                @Override
                                                public void onError(UiError uiError) {
                                                    Log.e(TAG, "onError: ");
                                                }

                                                @Override
                                                public void onComplete(Object o) {
                                                    Log.e(TAG, "onComplete: "+o.toString());
                                                    try {
                                                        JSONObject json = new JSONObject(o.toString());
                                                        LoginQQ(TencentHelper.getOpenId(), json.optString("nickname"), json.optString("gender").equals("男") ? "1" : "2", json.optString("figureurl"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onCancel() {
                                                    Log.e(TAG, "onCancel: ");
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(UiError uiError) {

                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }

                                @Override
                                public void onItemPhone() {
                                    WebPageModule.startWebPage(VideoInfoActivity.this, "file:///android_asset/widget/html/login/login.html","openlogin");
                                }
                            });
                        }else {
                            // Any other refusal drops the pending retry.
                            isFocusTask = false;
                            ToastUtils.showShort(getApplication(),msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports a view of the given video and fetches its details with the given token. The vId
     * parameter hides the field. isFirstVideo true keeps the views built from the intent and skips
     * the follow retry. Any success starts playback of the returned URL and reloads the related
     * list.
     */
    private void browseVideo(final String token, String vId, boolean isFirstVideo) {
        Log.e(TAG, "browseVideo");
        OkHttpUtils.post().url(browseUrl).addParams("token", token)
                .addParams("id", vId)
                .build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
            }

            @Override
            public void onAfter(int id) {
            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // A response arriving after the activity started finishing is ignored.
                    if(!isFinishing()){
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = jsonObject.optBoolean("success");
                        if (success){
                            VideoInfoEntity videoInfoEntity = GsonUtils.parseJsonToBean(response,VideoInfoEntity.class);
                            if (!isFirstVideo) {
                                updataView(videoInfoEntity);
                                // The follow retry runs only when a visitor follow is pending and
                                // the server reports the author as not followed; isFinance is the
                                // value that updataView stores as focus.
                                if (isFocusTask && !videoInfoEntity.getData().isFinance()){
                                    focusFans(token);
                                }
                            }
                            // Preparing the new URL replaces whatever was playing; onPrepared then
                            // plays it if the page is visible.
                            start(videoInfoEntity.getData().getUrl());
                            // Reloads from cursor "0". The result replaces the list unless a
                            // scroll-end load had already set loadMore.
                            likeVideoUrl(size, "0");
                            upgradeUrl();
                            // The gold banner appears 1.5 seconds after the response and hides
                            // after another second, only for a first look by a non-visitor.
                            if (videoInfoEntity.getData().isFirstLook() && !videoInfoEntity.getData().isVisitor()){
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        goldViewLayout.setVisibility(View.VISIBLE);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                goldViewLayout.setVisibility(View.GONE);
                                            }
                                        },1000);
                                    }
                                }, 1500);
                            }
                            if (alertDialog != null && alertDialog.isShowing()){
                                alertDialog.dismiss();
                            }
                        }else {
                            String msg = jsonObject.optString("msg");
                            int code = jsonObject.optInt("code");
                            // Code 4001 opens the top-up dialog. Its left button opens the gold
                            // page and logs "17"; its right button opens the share popup as a
                            // gold-share task. The dialog is kept so a later successful browse
                            // closes it.
                            if (code == 4001){
                                alertDialog = new AlertDialog.Builder(VideoInfoActivity.this).create();
                                DialogManager.ShowGoldTopUpDialog(VideoInfoActivity.this,alertDialog,shareMsg, new DialogManager.Listener() {
                                    @Override
                                    public void onItemLeft() {
                                        WebPageModule.startWebPage(VideoInfoActivity.this, "file:///android_asset/widget/html/mine/myGold.html");
                                        addBehaviorLog("17");
                                    }

                                    @Override
                                    public void onItemRight() {
                                        openSharePopup(true);
                                    }
                                });
                            }else if (code == 40002){
                                DialogManager.ShowLoginDialog(VideoInfoActivity.this, new DialogManager.LoginListener() {
                                    @Override
                                    public void onItemWX() {
                                        addBehaviorLog("21");
                                        WXManager.startAuth(getApplicationContext());
                                    }

                                    @Override
                                    public void onItemQQ() {
                                        addBehaviorLog("22");
                                        TencentHelper.auth(VideoInfoActivity.this, new IUiListener() {
                                            @Override
                                            public void onComplete(Object o) {
                                                TencentHelper.refreshUserInfo(VideoInfoActivity.this, new IUiListener() {
                                                    @Override
                                                    public void onError(UiError uiError) {
                                                        Log.e(TAG, "onError: ");
                                                    }

                                                    @Override
                                                    public void onComplete(Object o) {
                                                        Log.e(TAG, "onComplete: "+o.toString());
                                                        try {
                                                            JSONObject json = new JSONObject(o.toString());
                                                            LoginQQ(TencentHelper.getOpenId(), json.optString("nickname"), json.optString("gender").equals("男") ? "1" : "2", json.optString("figureurl"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        Log.e(TAG, "onCancel: ");
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(UiError uiError) {

                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    }

                                    @Override
                                    public void onItemPhone() {
                                        WebPageModule.startWebPage(VideoInfoActivity.this, "file:///android_asset/widget/html/login/login.html","openlogin");
                                    }
                                });
                                ToastUtils.showShort(getApplication(), msg);
                            }else {
                                ToastUtils.showShort(getApplication(), msg);
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests one page of related videos for vId starting at nextId. The response is stored in
     * videoList even when empty, so hasnext and the cursor always come from the latest page. The
     * adapter changes only for a non-empty page.
     */
    private void likeVideoUrl(String size, String nextId) {
        OkHttpUtils.post().url(likeVideoUrl).addParams("token", MyApplication.getInstance().getUserInfo().getToken())
                .addParams("size", size)
                .addParams("cursor", nextId)
                .addParams("vid", vId)
                .addParams("type", "0")
                .addParams("channel", channel)
                .addParams("hotVersion", hotVersion)
                .build().execute(new GenericsCallback<LikeVideoListEntity>(new JsonGenericsSerializator()) {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(LikeVideoListEntity response, int id) {
                videoList = response;
                if (!CommonUtil.isBlank(response)) {
                    if (response.getData().size() > 0) {
                        // loadMore is set by onScrollToEnd and reset only after a non-empty page,
                        // so an empty page leaves it set.
                        if (loadMore) {
                            mApapter.loadMoreData(videoList.getData());
                        } else {
                            mApapter.refreshData(videoList.getData());
                        }
                        loadMore = false;
                    }
                    // The end marker is shown when the server reports no further page; nothing
                    // here hides it again.
                    if (!response.isHasnext()) {
                        noMoreView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    /**
     * Posts the token to upgradeUrl; the response is parsed into LikeVideoListEntity but not used.
     */
    private void upgradeUrl() {
        OkHttpUtils.post().url(upgradeUrl).addParams("token", MyApplication.getInstance().getUserInfo().getToken())
                .build().execute(new GenericsCallback<LikeVideoListEntity>(new JsonGenericsSerializator()) {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(LikeVideoListEntity response, int id) {
            }
        });

    }

    /**
     * Reports a share of the current video with banneType "1". It is called after a QQ share
     * result (request 10103) and after a successful WX share broadcast.
     */
    private void userAddShare() {
        OkHttpUtils.post().url(addShareUrl).addParams("token", MyApplication.getInstance().getUserInfo().getToken())
                .addParams("banneType", "1")
                .addParams("banneId", vId)
                .build().execute(new GenericsCallback<LikeVideoListEntity>(new JsonGenericsSerializator()) {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(LikeVideoListEntity response, int id) {
            }
        });
    }

    /**
     * Posts a behaviour-log type to the server's behaviorLog endpoint. It clears isGoldShareTask
     * first, so any log call ends the gold-share state, including the "18" log that such a share
     * triggers.
     */
    private void addBehaviorLog(String type) {
        isGoldShareTask = false;
        OkHttpUtils.post().url(MyApplication.getInstance().getUserInfo().getDomain()+"/behaviorLog/addBehaviorLog").addParams("token", MyApplication.getInstance().getUserInfo().getToken()).addParams("type", type)
                .build().execute(new GenericsCallback<LikeVideoListEntity>(new JsonGenericsSerializator()) {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(LikeVideoListEntity response, int id) {
            }
        });
    }

    /**
     * Fetches details for a tapped related video, then opens a new instance of this activity whose
     * json is a copy of this one with the video fields overwritten.
     */
    private void getVideoDetails(String vid) {
        OkHttpUtils.post().url(MyApplication.getInstance().getUserInfo().getDomain()+"/video/getVideoDetails").addParams("token", MyApplication.getInstance().getUserInfo().getToken()).addParams("vid", vid)
                .build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
            }

            @Override
            public void onAfter(int id) {
            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.optBoolean("success");
                    if (success) {
                        VideoInfoEntity videoInfoEntity = GsonUtils.parseJsonToBean(response, VideoInfoEntity.class);
                        Intent intent = new Intent(VideoInfoActivity.this, VideoInfoActivity.class);
                        // Starts from this page's json so that endpoint URLs, hotVersion and
                        // shareData carry over to the new page. The copy must contain a shareData
                        // object for the banneId update below.
                        JSONObject json= new JSONObject(VideoInfoActivity.this.json);
                        json.put("like",videoInfoEntity.getData().isLike());
                        // The new page's focus flag is taken from isFinance, the same value
                        // updataView uses.
                        json.put("focus",videoInfoEntity.getData().isFinance());
                        json.put("likenumber",videoInfoEntity.getData().getLikeNum());
                        json.put("watchnumber",videoInfoEntity.getData().getLookNum());
                        // Tags become a JSONArray because initData reads "labeltype" as an array
                        // to rebuild the clickable spans.
                        json.put("labeltype",new JSONArray(videoInfoEntity.getData().getTagName()));
                        json.put("title",videoInfoEntity.getData().getTitle());
                        json.put("playImg",videoInfoEntity.getData().getCover());
                        json.put("palyurl",videoInfoEntity.getData().getUrl());
                        json.put("pId",""+videoInfoEntity.getData().getUid());
                        json.put("pIcon",videoInfoEntity.getData().getUserIcon());
                        json.put("vId",videoInfoEntity.getData().getId());
                        JSONObject shareJson = json.optJSONObject("shareData");
                        shareJson.put("banneId",videoInfoEntity.getData().getId());
                        intent.putExtra("json", json.toString());
                        startActivity(intent);
                        overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
                    } else {
                        String msg = jsonObject.optString("msg");
                        ToastUtils.showShort(getApplication(), msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads share texts and task-dialog timing. The data value is read as a string and parsed
     * again, which handles both an object value and a JSON-encoded string.
     */
    private void getAppMsg() {
        OkHttpUtils.post().url(MyApplication.getInstance().getUserInfo().getDomain()+"/web/dictionary/getAppMsg").addParams("token", MyApplication.getInstance().getUserInfo().getToken())
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.optBoolean("success");
                    if (success) {
                        JSONObject dataObject = new JSONObject(jsonObject.optString("data"));
                        shareMsg = dataObject.optString("shareMsg");
                        shareTitle = dataObject.optString("shareTitleMsg");
                        shareSummary = dataObject.optString("shareContentMsg");
                        shareImg = dataObject.optString("shareImgMsg");
                        // optInt yields 0 when a key is missing, so the task dialog would then
                        // appear at once.
                        openTime = dataObject.optInt("openTime");
                        tipsTime = dataObject.optInt("tipsTime");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches task messages for the token; if at least one exists, the dialog appears openTime
     * milliseconds later unless the activity is finishing. It runs on every onResume and on each
     * "task" event.
     */
    private void userTask(String token) {
        OkHttpUtils.post().url(MyApplication.getInstance().getUserInfo().getDomain()+"/userTask/findTaskMsgInfo").addParams("token", token)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.optBoolean("success");
                    if (success) {
                        JSONArray dataArr = jsonObject.optJSONArray("data");
                        if (dataArr != null && dataArr.length() > 0) {
                            final List<TaskMessage> list = new ArrayList<>();
                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject object = dataArr.optJSONObject(i);
                                // Each entry keeps msg, num and ext as strings; optString gives ""
                                // for a missing key.
                                list.add(new TaskMessage(object.optString("msg"), object.optString("num"), object.optString("ext")));
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        DialogManager.ShowTaskMessageDialog(VideoInfoActivity.this,taskMessageList,list,tipsTime);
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
     * The surface callback is added before the player exists, which is why surfaceCreated and
     * surfaceChanged check mPlayer for null. The player is then configured, and the first browse
     * with isFirstVideo true starts playback.
     */
    private void initVideoPlayer() {
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Keeps the screen awake while the surface exists.
                surfaceHolder.setKeepScreenOn(true);
                if (mPlayer != null) {
                    mPlayer.setVideoSurface(surfaceHolder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                if (mPlayer != null) {
                    mPlayer.setSurfaceChanged();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });
        mPlayer = new AliVcMediaPlayer(this, mSurfaceView);
        String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test_save_cache";
        // Turns on the player's playing cache in a folder on external storage, with the two limits
        // passed as given.
        mPlayer.setPlayingCache(true, sdDir, 60 * 60 , 300 );
        // Loops playback of the current URL.
        mPlayer.setCirclePlay(true);
        // Each listener is a static class holding a WeakReference, so the native player does not
        // keep the activity alive; each forwards to the matching private method below.
        mPlayer.setPreparedListener(new MyPrepareListener(this));
        mPlayer.setFrameInfoListener(new MyFrameInfoListener(this));

        mPlayer.setErrorListener(new MyErrorListener(this));
        mPlayer.setCompletedListener(new MyCompletedListener(this));
        mPlayer.setSeekCompleteListener(new MySeekCompleteListener(this));
        mPlayer.setStoppedListener(new MyPlayerStoppedListener(this));
        mPlayer.setRefer("http://aliyun.com");
        mPlayer.enableNativeLog();
        if (mPlayer != null) {
            mPlayer.setVideoScalingMode(MediaPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }
        // First browse: the views keep the intent's data and only playback and the list are
        // loaded.
        browseVideo(MyApplication.getInstance().getUserInfo().getToken(), vId,true);
    }

    /**
     * Plays only while the activity is showing; if preparation ends after onPause, the video waits
     * for onResume or a scroll-up to resume.
     */
    private void onPrepared() {
        Log.e(TAG, "onPrepared: ");
        if (mPlayer != null && isShowing) {
            mPlayer.play();
            videoPlay.setVisibility(View.GONE);
            videoPlay.setImageResource(R.mipmap.ic_media_play);
        }
    }

    /**
     * The first frame shows the seek bar, clears any pending seek state and starts the one-second
     * refresh loop.
     */
    private void onFrameInfoListener() {
        Log.e(TAG, "onFrameInfoListener: ");
        progressBar.setVisibility(View.VISIBLE);
        inSeek = false;
        showVideoProgressInfo();
    }

    /**
     * Reads position, duration and buffered position from the player and mirrors them on the seek
     * bar and labels unless a seek is in progress. It always reschedules the refresh, so the loop
     * runs until stopUpdateTimer removes the pending message.
     */
    private void showVideoProgressInfo() {
        if (mPlayer != null) {
            int curPosition = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();
            int bufferPosition = mPlayer.getBufferPosition();
            if (!inSeek) {
                tvPosition.setText(AliVideoPlayActivity.Formatter.formatTime(curPosition));
                tvDuration.setText(AliVideoPlayActivity.Formatter.formatTime(duration));
                progressBar.setMax(duration);
                progressBar.setSecondaryProgress(bufferPosition);
                progressBar.setProgress(curPosition);
            }
        }
        startUpdateTimer();
    }

    /**
     * Removing pending messages first keeps at most one tick queued, so the refresh rate stays at
     * one per second.
     */
    private void startUpdateTimer() {
        progressUpdateTimer.removeMessages(0);
        progressUpdateTimer.sendEmptyMessageDelayed(0, 1000);
    }

    private void stopUpdateTimer() {
        progressUpdateTimer.removeMessages(0);
    }

    /**
     * Any player error hides the seek bar, pauses and shows a fixed network-error toast.
     */
    private void onError(int code, String msg) {
        LogUtil.e(TAG, "onError: i=" + code + " msg=" + msg);
        progressBar.setVisibility(View.GONE);
        pause();
        Toast.makeText(getApplicationContext(), "网络连接似乎出现问题，请重试", Toast.LENGTH_SHORT).show();
    }

    /**
     * The final refresh schedules one more tick, which stopUpdateTimer removes right away; the
     * order shows the end position and leaves no loop running.
     */
    private void onCompleted() {
        isCompleted = true;
        showVideoProgressInfo();
        stopUpdateTimer();
    }

    private void onSeekCompleted() {
        Log.e(TAG, "onSeekCompleted: ");
        inSeek = false;
    }

    private void onStopped() {

    }

    /**
     * Stores the URL so replay can prepare it again.
     */
    private void start(String palyurl) {
        this.palyurl = palyurl;
        if (mPlayer != null) {
            Log.e(TAG, "start: " + palyurl);
            mPlayer.prepareToPlay(palyurl);
        }
    }

    /**
     * The pause icon is set on the play button; the button stays hidden until a tap or the stopped
     * branch shows it.
     */
    private void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
            videoPlay.setImageResource(R.mipmap.ic_media_pause);
        }
    }

    private void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    private void resume() {
        if (mPlayer != null) {
            mPlayer.play();
            videoPlay.setImageResource(R.mipmap.ic_media_play);
        }
    }

    /**
     * Stops before destroying the player. onDestroy calls stop first as well, so the stop runs
     * twice.
     */
    private void destroyPlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.destroy();
        }
    }

    /**
     * Stops playback and prepares the last URL passed to start.
     */
    private void replay() {
        stop();
        start(palyurl);
    }

    /**
     * Forwards the player's stopped callback to onStopped, which currently does nothing.
     */
    private static class MyPlayerStoppedListener implements MediaPlayer.MediaPlayerStoppedListener {
        private WeakReference<VideoInfoActivity> vodModeActivityWeakReference;

        public MyPlayerStoppedListener(VideoInfoActivity vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<VideoInfoActivity>(vodModeActivity);
        }

        @Override
        public void onStopped() {
            VideoInfoActivity vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onStopped();
            }
        }
    }

    /**
     * Forwards seek completion, which clears inSeek so the refresh loop moves the seek bar again.
     */
    private static class MySeekCompleteListener implements MediaPlayer.MediaPlayerSeekCompleteListener {
        private WeakReference<VideoInfoActivity> vodModeActivityWeakReference;

        public MySeekCompleteListener(VideoInfoActivity vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<VideoInfoActivity>(vodModeActivity);
        }

        @Override
        public void onSeekCompleted() {
            VideoInfoActivity vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onSeekCompleted();
            }
        }
    }

    /**
     * Forwards playback completion to onCompleted.
     */
    private static class MyCompletedListener implements MediaPlayer.MediaPlayerCompletedListener {
        private WeakReference<VideoInfoActivity> vodModeActivityWeakReference;

        public MyCompletedListener(VideoInfoActivity vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<VideoInfoActivity>(vodModeActivity);
        }

        @Override
        public void onCompleted() {
            VideoInfoActivity vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onCompleted();
            }
        }
    }

    /**
     * Forwards the error code and message to onError.
     */
    private static class MyErrorListener implements MediaPlayer.MediaPlayerErrorListener {
        private WeakReference<VideoInfoActivity> vodModeActivityWeakReference;

        public MyErrorListener(VideoInfoActivity vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<VideoInfoActivity>(vodModeActivity);
        }

        @Override
        public void onError(int code, String msg) {
            VideoInfoActivity vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onError(code, msg);
            }
        }
    }

    /**
     * Forwards the first-frame callback, which starts the progress refresh loop.
     */
    private static class MyFrameInfoListener implements MediaPlayer.MediaPlayerFrameInfoListener {
        private WeakReference<VideoInfoActivity> vodModeActivityWeakReference;

        public MyFrameInfoListener(VideoInfoActivity vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<VideoInfoActivity>(vodModeActivity);
        }

        @Override
        public void onFrameInfoListener() {
            VideoInfoActivity vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onFrameInfoListener();
            }
        }
    }

    /**
     * Forwards preparation to onPrepared, which plays only while the page is showing.
     */
    private static class MyPrepareListener implements MediaPlayer.MediaPlayerPreparedListener {
        private WeakReference<VideoInfoActivity> vodModeActivityWeakReference;

        public MyPrepareListener(VideoInfoActivity vodModeActivity) {
            vodModeActivityWeakReference = new WeakReference<VideoInfoActivity>(vodModeActivity);
        }

        @Override
        public void onPrepared() {
            VideoInfoActivity vodModeActivity = vodModeActivityWeakReference.get();
            if (vodModeActivity != null) {
                vodModeActivity.onPrepared();
            }
        }
    }

    /**
     * Message 0 triggers showVideoProgressInfo, which posts the next message, forming the
     * once-a-second loop.
     */
    private Handler progressUpdateTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showVideoProgressInfo();
        }
    };

    /**
     * First half of the double-tap heart: over 100 ms the heart shrinks from full to half size and
     * fades in from 0.1 to full alpha. oa1 is created but not added to the set. Half a second
     * after it ends, the second half runs.
     */
    private void startAnimatorStyleOne(final ImageView liveAnimateImg) {
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(liveAnimateImg, "rotation", 60, 0, 0);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(liveAnimateImg, "scaleX", 1.0f, 0.5f);
        ObjectAnimator oa3 = ObjectAnimator.ofFloat(liveAnimateImg, "scaleY", 1.0f, 0.5f);
        ObjectAnimator oa4 = ObjectAnimator.ofFloat(liveAnimateImg, "alpha", 0.1f, 1.0f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(oa2).with(oa3).with(oa4);
        animSet.setDuration(100);
        animSet.start();
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                liveAnimateImg.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimatorStyleOne(liveAnimateImg);
                    }
                }, 500);
            }
        });
    }

    /**
     * Second half: over 300 ms the heart grows back to full size and fades to 0.1, then becomes
     * GONE.
     */
    private void stopAnimatorStyleOne(final ImageView liveAnimateImg) {
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(liveAnimateImg, "scaleX", 0.5f, 1.0f);
        ObjectAnimator oa3 = ObjectAnimator.ofFloat(liveAnimateImg, "scaleY", 0.5f, 1.0f);
        ObjectAnimator oa4 = ObjectAnimator.ofFloat(liveAnimateImg, "alpha", 1.0f, 0.1f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(oa2).with(oa3).with(oa4);
        animSet.setDuration(300);
        animSet.start();
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                liveAnimateImg.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Order matters: initData fills the fields that initView reads, initVideoPlayer needs the
     * surface found by initView, and initVideoList needs vId. The receiver listens for the package
     * name plus ".weixinshare".
     */
    private void init() {
        initData();
        initView();
        initVideoPlayer();
        initVideoList();
        shareReceiver = new WxShareReceiver();
        registerReceiver(shareReceiver, new IntentFilter(getPackageName()+".weixinshare"));
    }

    /**
     * With a blank or missing json extra, every field parsed here stays null. getAppMsg is called
     * either way.
     */
    private void initData() {
        if (!CommonUtil.isBlank(getIntent().getStringExtra("json"))) {
            json = getIntent().getStringExtra("json");
            try {
                JSONObject jsonObject = new JSONObject(json);
                visitor = jsonObject.optString("visitor");
                pId = jsonObject.optString("pId");
                pIcon = jsonObject.optString("pIcon");
                playImg = jsonObject.optString("playImg");
                palyurl = jsonObject.optString("palyurl");
                like = jsonObject.optBoolean("like");
                focus = jsonObject.optBoolean("focus");
                likenumber = jsonObject.optString("likenumber");
                watchnumber = jsonObject.optString("watchnumber");
                title = jsonObject.optString("title");
                JSONArray dataArr = jsonObject.optJSONArray("labeltype");
                String labelType = "";
                if (dataArr != null && dataArr.length() > 0) {
                    for (int i = 0; i < dataArr.length(); i++) {
                        // Example: tags ["a","b"] produce "#a# #b# ".
                        labelType = labelType + "#" + dataArr.optString(i) + "# ";
                    }
                }
                labeltype = new SpannableString(labelType);
                if (dataArr != null && dataArr.length() > 0) {
                    for (int i = 0; i < dataArr.length(); i++) {
                        String label = "#" + dataArr.optString(i) + "# ";
                        // Each span covers the first occurrence of its "#tag# " text. For "#a# #b#
                        // ", tag "b" spans 4 to 8. Duplicate tags both point at the first copy.
                        labeltype.setSpan(new MyClickableSpan(dataArr.optString(i)), labelType.indexOf(label), labelType.indexOf(label) + label.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                vId = jsonObject.optString("vId");
                upgradeUrl = jsonObject.optString("upgradeUrl");
                likeUrl = jsonObject.optString("likeUrl");
                focusUrl = jsonObject.optString("focusUrl");
                browseUrl = jsonObject.optString("browseUrl");
                likeVideoUrl = jsonObject.optString("likeVideoUrl");
                addShareUrl = jsonObject.optString("addShareUrl");

                hotVersion = jsonObject.optString("hotVersion");
                // Channel is read from the application's UMENG_CHANNEL metadata, not from the
                // json.
                channel = MyApplication.getInstance().getMetaData("UMENG_CHANNEL");

                // The json must contain a shareData object; optJSONObject returns null otherwise.
                JSONObject shareJson = jsonObject.optJSONObject("shareData");
                shareUrl = shareJson.optString("url");
                shareUid = shareJson.optString("shareUid");
                banneType = shareJson.optString("banneType");
                banneId = shareJson.optString("banneId");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        getAppMsg();
    }

    @SuppressLint("NewApi")
    private void initView() {
        taskMessageList = (CustomRecyclerView) findViewById(R.id.task_message_list);

        fullscreen = (RelativeLayout) findViewById(R.id.fullscreen);
        liveAnimateView = (RelativeLayout) findViewById(R.id.live_animate_view);
        videoPlay = (ImageView) findViewById(R.id.videoPlay);
        goldViewLayout = findViewById(R.id.gold_view_layout);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        ivUserIcon = (ImageView) findViewById(R.id.iv_user_icon);
        tvLike = (TextView) findViewById(R.id.tv_like);
        tvPreview = (TextView) findViewById(R.id.tv_preview);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvLabeltype = (TextView) findViewById(R.id.tv_labeltype);
        focusConfirm = findViewById(R.id.focus_confirm);
        focusCancel = findViewById(R.id.focus_cancel);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivLike = (ImageView) findViewById(R.id.iv_like);
        ivShare = (ImageView) findViewById(R.id.iv_share);
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        topViewLayout = (RelativeLayout) findViewById(R.id.top_view_layout);
        scrollView = (ObservableScrollView) findViewById(R.id.scrollView);
        // Set again by initListeners once layout has measured imageHeight.
        scrollView.setScrollViewListener(this);

        ivBack.setOnClickListener(this);

        timeLayout = findViewById(R.id.timeLayout);
        tvPosition = (TextView) findViewById(R.id.tv_currentPosition);
        tvDuration = (TextView) findViewById(R.id.tv_totalDuration);
        progressBar = (SeekBar) findViewById(R.id.progress);
        // Dragging shows the time overlay, sets inSeek and updates the position label live.
        // Releasing seeks to the thumb's position. inSeek then stays true until seek completion or
        // the next first frame, unless playback has already completed.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvPosition.setText(AliVideoPlayActivity.Formatter.formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.e(TAG, "onStartTrackingTouch: ");
                timeLayout.setVisibility(View.VISIBLE);
                inSeek = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                timeLayout.setVisibility(View.GONE);
                if (mPlayer != null) {
                    mPlayer.seekTo(seekBar.getProgress());
                    if (isCompleted) {
                        inSeek = false;
                    } else {
                        inSeek = true;
                    }
                }
                Log.e(TAG, "onStopTrackingTouch: inSeek=" + inSeek + "; getProgress=" + seekBar.getProgress());
            }
        });
        // Returning true while in full screen consumes every touch, so the scroll view cannot
        // scroll away from the video.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return isFullScreen;
            }
        });
        fullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls to the top first so the video area is in view when it is resized.
                scrollView.scrollTo(0, 0);
                toggleOrientation();
            }
        });
        // A single tap toggles the play button. When it becomes visible, message 100 hides it
        // after 2 seconds; removing pending 100s first makes each tap restart that delay.
        mSurfaceView.setOnTouchListener(new MyClickListener(new MyClickListener.MyClickCallBack() {
            @Override
            public void oneClick() {
                handler.removeMessages(100);
                if (videoPlay.isShown()) {
                    videoPlay.setVisibility(View.GONE);
                } else {
                    videoPlay.setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(100, 2000);
                }
            }

            @Override
            public void doubleClick(int x, int y) {
                // A double tap only ever likes and never unlikes, but the heart animation runs on
                // every double tap.
                if (!like) {
                    favorite();
                }
                ImageView likeImg = new ImageView(VideoInfoActivity.this);
                // Places a square heart so the tap lands two thirds of the way into it. At density
                // 2 the 180dp size is 360 px, so a tap at x 500 gives a left margin of 500 − 240 =
                // 260. The current scroll offset is added to the top margin.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CommonUtil.dip2px(getApplication(), liveAnimateImgWidth), CommonUtil.dip2px(getApplication(), liveAnimateImgWidth));
                params.leftMargin = x - CommonUtil.dip2px(getApplication(), liveAnimateImgWidth) *2/3;
                params.topMargin = y - CommonUtil.dip2px(getApplication(), liveAnimateImgWidth)*2/3 + scrollTopHeight;
                likeImg.setPadding(10, 10, 10, 10);
                likeImg.setLayoutParams(params);
                likeImg.setImageResource(R.drawable.live_animate_heart);
                liveAnimateView.addView(likeImg);
                startAnimatorStyleOne(likeImg);
            }
        }));

        // player states: 2 playing, 4 paused, 3 stopped
        videoPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mPlayer is used without a null check here.
                if (mPlayer.getPlayerState() == 2) {
                    pause();
                    handler.removeMessages(100);
                } else if (mPlayer.getPlayerState() == 4) {
                    resume();
                    videoPlay.setVisibility(View.GONE);
                } else if (mPlayer.getPlayerState() == 3) {
                    // From the stopped state, a tap runs the first-video browse again, which
                    // prepares and plays the URL afresh.
                    browseVideo(MyApplication.getInstance().getUserInfo().getToken(), vId,true);
                }
            }
        });


        // the cover URL carries the video size as ".../width*height*..."
        if (!CommonUtil.isBlank(playImg) && playImg.indexOf("/") != -1 && playImg.indexOf("*") != -1 && playImg.indexOf(".") != -1) {
            // Example: ".../720*1280*x.jpg" gives width "720" (after the last "/", before the
            // first "*") and height "1280" (between the first and last "*"). The URL needs two "*"
            // characters for the height substring.
            String width = playImg.substring(playImg.lastIndexOf("/") + 1, playImg.indexOf("*"));
            String height = playImg.substring(playImg.indexOf("*") + 1, playImg.lastIndexOf("*"));
            if (!CommonUtil.isBlank(width) && !CommonUtil.isBlank(height)) {
                float scale = Integer.parseInt(width) * 1.0f / Integer.parseInt(height);
                imageViewWidth = CommonUtil.getScreenWidth(this);
                // Fits the area to the screen width at the video's aspect. Scale 720/1280 = 0.5625
                // on a 1080 px screen gives 1080 / 0.5625 = 1920 px.
                imageViewHeight = (int) (imageViewWidth / scale);
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) videoInfoLayout.getLayoutParams();
                linearParams.width = imageViewWidth;
                linearParams.height = imageViewHeight;
                videoInfoLayout.setLayoutParams(linearParams);
                // The full-screen button is offered only for landscape videos.
                if (imageViewWidth > imageViewHeight) {
                    fullscreen.setVisibility(View.VISIBLE);
                } else {
                    fullscreen.setVisibility(View.GONE);
                }
            }
        }
        GlideLoader.LoderCircleAvatar(getApplication(), pIcon, ivUserIcon);
        ivLike.setImageResource(like ? R.mipmap.ic_details_like_ok : R.mipmap.ic_details_like);
        focusConfirm.setVisibility(focus ? View.GONE : View.VISIBLE);
        focusCancel.setVisibility(!focus ? View.GONE : View.VISIBLE);

        ivLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favorite();
            }
        });
        focusConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusFans(MyApplication.getInstance().getUserInfo().getToken());
            }
        });
        focusCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusFans(MyApplication.getInstance().getUserInfo().getToken());
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A userType of "99" gets the login dialog instead of the share popup.
                if (!MyApplication.getInstance().getUserInfo().getUserType().equals("99")){
                    openSharePopup(false);
                }else {
                    DialogManager.ShowLoginDialog(VideoInfoActivity.this, new DialogManager.LoginListener() {
                        @Override
                        public void onItemWX() {
                            addBehaviorLog("21");
                            WXManager.startAuth(getApplicationContext());
                        }

                        @Override
                        public void onItemQQ() {
                            addBehaviorLog("22");
                            TencentHelper.auth(VideoInfoActivity.this, new IUiListener() {
                                @Override
                                public void onComplete(Object o) {
                                    TencentHelper.refreshUserInfo(VideoInfoActivity.this, new IUiListener() {
                                        @Override
                                        public void onError(UiError uiError) {
                                            Log.e(TAG, "onError: ");
                                        }

                                        @Override
                                        public void onComplete(Object o) {
                                            Log.e(TAG, "onComplete: "+o.toString());
                                            try {
                                                JSONObject json = new JSONObject(o.toString());
                                                LoginQQ(TencentHelper.getOpenId(), json.optString("nickname"), json.optString("gender").equals("男") ? "1" : "2", json.optString("figureurl"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            Log.e(TAG, "onCancel: ");
                                        }
                                    });
                                }

                                @Override
                                public void onError(UiError uiError) {

                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }

                        @Override
                        public void onItemPhone() {
                            WebPageModule.startWebPage(VideoInfoActivity.this, "file:///android_asset/widget/html/login/login.html","openlogin");
                        }
                    });
                }
            }
        });

        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The author icon opens the user-home web page with pId and vId.
                WebPageModule.startWebPage(VideoInfoActivity.this, "file:///android_asset/widget/html/userHome/userHome.html","userHome",pId,vId);
            }
        });

        tvLike.setText(CommonUtil.isWNumber(Integer.parseInt(likenumber)));
        tvPreview.setText(CommonUtil.isWNumber(Integer.parseInt(watchnumber)));
        tvTitle.setText(title);
        tvLabeltype.setText(labeltype);
        // LinkMovementMethod is what lets the tag ClickableSpans receive taps.
        tvLabeltype.setMovementMethod(LinkMovementMethod.getInstance());

        initListeners();
    }

    /**
     * Rebuilds the page from a browse response the same way initView does from the intent. vId and
     * banneId take the response's id, so later likes, shares and list loads refer to this video.
     * Click listeners are set again, replacing the previous ones.
     */
    @SuppressLint("NewApi")
    private void updataView(VideoInfoEntity response) {
        pId = ""+response.getData().getUid();
        pIcon = response.getData().getUserIcon();
        playImg = response.getData().getCover();
        palyurl = response.getData().getUrl();
        like = response.getData().isLike();
        focus = response.getData().isFinance();
        likenumber = ""+response.getData().getLikeNum();
        watchnumber = ""+response.getData().getLookNum();
        title = response.getData().getTitle();
        banneId = ""+response.getData().getId();
        String labelType = "";
        List<String> stringList = response.getData().getTagName();
        if (stringList != null && stringList.size() > 0) {
            for (int i = 0; i < stringList.size(); i++) {
                labelType = labelType + "#" + stringList.get(i) + "# ";
            }
        }
        labeltype = new SpannableString(labelType);
        if (stringList != null && stringList.size() > 0) {
            for (int i = 0; i < stringList.size(); i++) {
                String label = "#" + stringList.get(i) + "# ";
                labeltype.setSpan(new MyClickableSpan(stringList.get(i)), labelType.indexOf(label), labelType.indexOf(label) + label.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        vId = ""+response.getData().getId();
        if (!CommonUtil.isBlank(playImg) && playImg.indexOf("/") != -1 && playImg.indexOf("*") != -1 && playImg.indexOf(".") != -1) {
            String width = playImg.substring(playImg.lastIndexOf("/") + 1, playImg.indexOf("*"));
            String height = playImg.substring(playImg.indexOf("*") + 1, playImg.lastIndexOf("*"));
            if (!CommonUtil.isBlank(width) && !CommonUtil.isBlank(height)) {
                float scale = Integer.parseInt(width) * 1.0f / Integer.parseInt(height);
                imageViewWidth = CommonUtil.getScreenWidth(this);
                imageViewHeight = (int) (imageViewWidth / scale);
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) videoInfoLayout.getLayoutParams();
                linearParams.width = imageViewWidth;
                linearParams.height = imageViewHeight;
                videoInfoLayout.setLayoutParams(linearParams);
                if (imageViewWidth > imageViewHeight) {
                    fullscreen.setVisibility(View.VISIBLE);
                } else {
                    fullscreen.setVisibility(View.GONE);
                }
            }
        }

        GlideLoader.LoderCircleAvatar(getApplication(), pIcon, ivUserIcon);
        ivLike.setImageResource(like ? R.mipmap.ic_details_like_ok : R.mipmap.ic_details_like);
        // Resets the unliked tint to white before applying it; the next scroll event recolours it
        // to match the header.
        likeColor = R.color.white;
        updataLikeImg(like);
        focusConfirm.setVisibility(focus ? View.GONE : View.VISIBLE);
        // Same visibility as in initView, written as focus ? VISIBLE : GONE.
        focusCancel.setVisibility(focus ? View.VISIBLE : View.GONE);

        ivLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favorite();
            }
        });
        focusConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusFans(MyApplication.getInstance().getUserInfo().getToken());
            }
        });
        focusCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusFans(MyApplication.getInstance().getUserInfo().getToken());
            }
        });


        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MyApplication.getInstance().getUserInfo().getUserType().equals("99")){
                    openSharePopup(false);
                }else {
                    DialogManager.ShowLoginDialog(VideoInfoActivity.this, new DialogManager.LoginListener() {
                        @Override
                        public void onItemWX() {
                            addBehaviorLog("21");
                            WXManager.startAuth(getApplicationContext());
                        }

                        @Override
                        public void onItemQQ() {
                            addBehaviorLog("22");
                            TencentHelper.auth(VideoInfoActivity.this, new IUiListener() {
                                @Override
                                public void onComplete(Object o) {
                                    TencentHelper.refreshUserInfo(VideoInfoActivity.this, new IUiListener() {
                                        @Override
                                        public void onError(UiError uiError) {
                                            Log.e(TAG, "onError: ");
                                        }

                                        @Override
                                        public void onComplete(Object o) {
                                            Log.e(TAG, "onComplete: "+o.toString());
                                            try {
                                                JSONObject json = new JSONObject(o.toString());
                                                LoginQQ(TencentHelper.getOpenId(), json.optString("nickname"), json.optString("gender").equals("男") ? "1" : "2", json.optString("figureurl"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            Log.e(TAG, "onCancel: ");
                                        }
                                    });
                                }

                                @Override
                                public void onError(UiError uiError) {

                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }

                        @Override
                        public void onItemPhone() {
                            WebPageModule.startWebPage(VideoInfoActivity.this, "file:///android_asset/widget/html/login/login.html","openlogin");
                        }
                    });
                }
            }
        });

        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebPageModule.startWebPage(VideoInfoActivity.this, "file:///android_asset/widget/html/userHome/userHome.html","userHome",pId,vId);
            }
        });

        tvLike.setText(CommonUtil.isWNumber(Integer.parseInt(likenumber)));
        tvPreview.setText(CommonUtil.isWNumber(Integer.parseInt(watchnumber)));
        tvTitle.setText(title);
        tvLabeltype.setText(labeltype);
        tvLabeltype.setMovementMethod(LinkMovementMethod.getInstance());

        // Each call registers a fresh one-shot layout listener, so imageHeight is measured again
        // for the new video size.
        initListeners();
    }

    /**
     * Waits for the next layout pass, removes itself so it runs once, and sets imageHeight to the
     * video area's height minus 50dp. At density 3 a 1920 px area gives 1920 − 150 = 1770.
     */
    private void initListeners() {
        ViewTreeObserver vto = videoInfoLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                videoInfoLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                imageHeight = videoInfoLayout.getHeight() - CommonUtil.dip2px(getApplication(), 50);
                scrollView.setScrollViewListener(VideoInfoActivity.this);
            }
        });
    }


    /**
     * Maps scroll y onto three zones. At the top the header is transparent with white icons.
     * Inside the video area the header fades in, and scrolling back up resumes a stopped player.
     * Past it the header is opaque with content_color icons and playback pauses.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int
            oldx, int oldy) {
        // Kept for heart placement and for onResume's decision to resume.
        scrollTopHeight = y;
        if (y <= 0) {
            topViewLayout.setBackgroundColor(Color.argb(0, 255, 255,
                    255));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ivBack.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
                likeColor = R.color.white;
                updataLikeImg(like);
                ivShare.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
            }
        } else if (y > 0 && y <= imageHeight) {
            // The alpha grows linearly with scroll: y 885 with imageHeight 1770 gives scale 0.5
            // and alpha 127.
            float scale = (float) y / imageHeight;
            float alpha = (255 * scale);
            topViewLayout.setBackgroundColor(Color.argb((int) alpha, 237, 237,
                    237));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ivBack.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
                likeColor = R.color.white;
                updataLikeImg(like);
                ivShare.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
            }
            if (mPlayer != null && !mPlayer.isPlaying()) {
                // A smaller y than before means the user is scrolling up, back towards the video.
                if (y < oldy) {
                    resume();
                }

            }
        } else {
            topViewLayout.setBackgroundColor(Color.argb(255, 237, 237, 237));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ivBack.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.content_color)));
                likeColor = R.color.content_color;
                updataLikeImg(like);
                ivShare.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.content_color)));
            }
            if (mPlayer != null && mPlayer.isPlaying()) {
                pause();
            }
        }
    }

    /**
     * Loads the next page only when the last response said more exist, using its cursor; loadMore
     * makes the result append.
     */
    @Override
    public void onScrollToEnd() {
        Log.e(TAG, "onScrollToEnd: ");
        if (!CommonUtil.isBlank(videoList)) {
            if (videoList.isHasnext()) {
                nextCursor = videoList.getNextCursor();
                loadMore = true;
                likeVideoUrl(size, nextCursor);
            }
        }
    }

    /**
     * A liked video is tinted red; otherwise the heart takes likeColor, which follows the header
     * state. It needs API 21 for setImageTintList.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void updataLikeImg(boolean like){
        if (like){
            ivLike.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.red)));
        }else {
            ivLike.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, likeColor)));
        }
    }

    /**
     * Opens the share dialog. The flag decides whether a finished share also logs "18". The link
     * is built once, when the listener is created, from the share and channel fields as they are
     * at that moment.
     */
    private void openSharePopup(boolean isGoldShareTask) {
        this.isGoldShareTask = isGoldShareTask;
        DialogManager.ShowShareDialog(this, new DialogManager.ShareListener() {

            // Example: shareUrl S yields S?shareUid=…&banneType=…&banneId=…&hotVersion=…&channel=…
            // with the values appended as they are.
            String url = shareUrl + "?shareUid=" + shareUid + "&banneType=" + banneType + "&banneId=" + banneId + "&hotVersion=" + hotVersion + "&channel=" + channel;

            @Override
            public void onItemWechat() {
                // WX send with 0 and 1 selects the two WX targets offered by the dialog; the same
                // link and texts go to both.
                WXManager.send(VideoInfoActivity.this, 0, url, shareTitle, shareSummary, shareImg);
            }

            @Override
            public void onItemMoment() {
                WXManager.send(VideoInfoActivity.this, 1, url, shareTitle, shareSummary, shareImg);
            }

            @Override
            public void onItemQQ() {
                TencentHelper.share(VideoInfoActivity.this, url, shareTitle, shareSummary, shareImg, new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        Log.e(TAG, "onComplete: ");
                    }

                    @Override
                    public void onError(UiError uiError) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }


    /**
     * Request 11101 hands the result to the Tencent SDK so pending QQ listeners are called.
     * Request 10103 reports the share and logs "18" for a gold-share task. Every result is then
     * passed on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult: " + requestCode);
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, new IUiListener() {
                @Override
                public void onComplete(Object o) {

                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {

                }
            });
        } else if (requestCode == 10103) {
            userAddShare();
            if (isGoldShareTask){
                addBehaviorLog("18");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Exchanges the WX auth code from the share receiver for an access token at the public WX API.
     * A response with any errcode shows a failure toast; otherwise fetchUserInfo runs with the
     * token and openid.
     */
    public void fetchToken(String code) {
        String _url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET", code);
        OkHttpUtils.get().url(_url).build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {

            }

            @Override
            public void onAfter(int id) {

            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    String errorCode = json.optString("errcode");
                    if (!CommonUtil.isBlank(errorCode)) {
                        ToastUtils.showShort(VideoInfoActivity.this, "授权失败");
                    } else {
                        fetchUserInfo(json.optString("access_token"), json.optString("openid"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Fetches the WX profile for the token and openid; on success its openid, nickname, sex and
     * headimgurl go to loginWX.
     */
    public void fetchUserInfo(String token, String openid) {
        String _url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", token, openid);
        OkHttpUtils.get().url(_url).build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {

            }

            @Override
            public void onAfter(int id) {

            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    String errorCode = json.optString("errcode");
                    if (!CommonUtil.isBlank(errorCode)) {
                        ToastUtils.showShort(VideoInfoActivity.this, "授权失败");
                    } else {
                        loginWX(json.optString("openid"), json.optString("nickname"), json.optString("sex"), json.optString("headimgurl"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Registers or logs in the WX account with the server, sending the current token, device
     * model, lineIp and channel. Success hands the returned data to sendEventToHtml5 and logs
     * "24".
     */
    private void loginWX(String weixinId, String name, String sex, String icon) {
        OkHttpUtils.post().url(MyApplication.getInstance().getUserInfo().getDomain()+"/user/register").addParams("token", MyApplication.getInstance().getUserInfo().getToken())
                .addParams("weixinId", weixinId)
                .addParams("name", name)
                .addParams("sex", sex)
                .addParams("icon", icon)
                .addParams("plat", "AndroidOS")
                .addParams("platVersion", Build.MODEL)
                .addParams("lastIp", lineIp)
                .addParams("channel", MyApplication.getInstance().getMetaData("UMENG_CHANNEL"))
                .build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {

            }

            @Override
            public void onAfter(int id) {

            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean success = json.getBoolean("success");
                    if (success) {
                        sendEventToHtml5(json.optJSONObject("data"), "login");
                        addBehaviorLog("24");
                    } else {
                        String msg = json.optString("msg");
                        ToastUtils.showShort(getApplication(), msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Same registration as loginWX but keyed by qqId; success logs "25".
     */
    private void LoginQQ(String qqId, String name, String sex, String icon) {
        Log.e(TAG, "LoginQQ: "+MyApplication.getInstance().getUserInfo().getDomain());
        OkHttpUtils.post().url(MyApplication.getInstance().getUserInfo().getDomain()+"/user/register").addParams("token", MyApplication.getInstance().getUserInfo().getToken())
                .addParams("qqId", qqId)
                .addParams("name", name)
                .addParams("sex", sex)
                .addParams("icon", icon)
                .addParams("plat", "AndroidOS")
                .addParams("platVersion", Build.MODEL)
                .addParams("lastIp", lineIp)
                .addParams("channel", MyApplication.getInstance().getMetaData("UMENG_CHANNEL"))
                .build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {

            }

            @Override
            public void onAfter(int id) {

            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean success = json.getBoolean("success");
                    if (success) {
                        sendEventToHtml5(json.optJSONObject("data"), "login");
                        addBehaviorLog("25");
                    } else {
                        String msg = json.optString("msg");
                        ToastUtils.showShort(getApplication(), msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts the login data on EventBus with codeType "login", which this class's onEvent ignores.
     * It then re-browses the current video with the token from that data as a non-first video,
     * refreshing the views and running any pending follow. object must be a JSONObject.
     */
    private void sendEventToHtml5(Object object, String codeType) {
        MessageBus.Builder builder = new MessageBus.Builder();
        MessageBus messageBus = builder.codeType(codeType).param1(object).build();
        EventBus.getDefault().post(messageBus);
        String token = ((JSONObject)object).optString("token");
        browseVideo(token, vId,false);
        ToastUtils.showShort(this, "登录成功");
    }

    /**
     * Flips between portrait with the cover-derived size and landscape with the full-screen size.
     */
    private void toggleOrientation() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            smallScreen();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            fullScreen();
        }
    }

    /**
     * Fills the screen minus the status bar. isFullScreen makes the scroll view swallow touches.
     */
    private void fullScreen() {
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) videoInfoLayout.getLayoutParams();
        linearParams.width = CommonUtil.getScreenWidth(getApplication());
        linearParams.height = CommonUtil.getScreenHeight(getApplication()) - CommonUtil.getStatusBarHeight(getApplication());
        videoInfoLayout.setLayoutParams(linearParams);
        isFullScreen = true;
    }

    /**
     * Restores the size computed from the cover; the back button calls this as well when leaving
     * landscape.
     */
    private void smallScreen() {
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) videoInfoLayout.getLayoutParams();
        linearParams.width = imageViewWidth;
        linearParams.height = imageViewHeight;
        videoInfoLayout.setLayoutParams(linearParams);
        isFullScreen = false;
    }

    /**
     * A two-column staggered grid inside the scroll view. Nested scrolling is off so the outer
     * view does all the scrolling. Change animations are disabled so notifyItemChanged for like
     * counts does not flash. The adapter gets its own player manager and the current vId, and the
     * first page loads from cursor "0".
     */
    private void initVideoList() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        noMoreView = (TextView) findViewById(R.id.noMoreView);
        manager = new FullyStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(manager);
        recyclerView.setFocusable(false);
        recyclerView.setNestedScrollingEnabled(false);
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.addItemDecoration(new SpacesItemDecoration(3));
        mApapter = new VideoInfoApapter(this, new PlayerManager(this, new AliyunVodPlayer(this)), vId);
        mApapter.setOnClickListener(this);
        recyclerView.setAdapter(mApapter);
        likeVideoUrl(size, nextCursor);
    }


    /**
     * Pauses the page's own video if it is playing, then loads details for the tapped item and
     * opens it in a new instance.
     */
    @Override
    public void onClick(Object obj, int position) {
        LikeVideoListEntity.DataBean bean = (LikeVideoListEntity.DataBean) obj;
        if (mPlayer.getPlayerState() == 2) {
            pause();
        }
        getVideoDetails(String.valueOf(bean.getVid()));
    }

    @Override
    public void onLongClick(Object obj, int position) {

    }

    /**
     * Back in landscape returns to portrait and stays on the page; otherwise the page closes with
     * the close animation.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    smallScreen();
                } else {
                    finish();
                    overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
                }
                break;
        }
    }

    /**
     * Resumes playback only while the video area is still on screen (scrollTopHeight <
     * imageHeight), and fetches task messages on every return to the page.
     */
    @Override
    protected void onResume() {
        isShowing = true;
        if (scrollTopHeight < imageHeight){
            resume();
        }
        userTask(MyApplication.getInstance().getUserInfo().token);
        super.onResume();
    }

    /**
     * Pausing also cancels the pending hide of the play button, so the button stays visible for
     * the user to resume.
     */
    @Override
    protected void onPause() {
        isShowing = false;
        if (mPlayer.isPlaying()) {
            pause();
            handler.removeMessages(100);
        }
        super.onPause();
    }

    /**
     * Releases the player, stops the refresh loop, unregisters the receiver and EventBus, and
     * cancels OkHttpUtils requests tagged with this activity.
     */
    @Override
    protected void onDestroy() {
        stop();
        destroyPlayer();
        stopUpdateTimer();
        // Nulled after its messages are removed, so no further tick can reach this activity.
        progressUpdateTimer = null;
        if (shareReceiver != null) {
            unregisterReceiver(shareReceiver);
        }
        EventBus.getDefault().unregister(this);
        OkHttpUtils.getInstance().cancelTag(this);
        super.onDestroy();
    }

    /**
     * Back finishes with the close animation, and the key is still passed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Message 100 hides the play button (posted 2 seconds after a single tap, removed on pause).
     * Message 200 carries the IP string from getNetIp.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    videoPlay.setVisibility(View.GONE);
                    break;
                case 200:
                    lineIp = (String) msg.obj;
                    break;
            }
        }
    };
    /**
     * Tint for the unliked heart: white over the video, content_color once the header is opaque.
     */
    private int likeColor = R.color.white;
    private WxShareReceiver shareReceiver;

    /**
     * Tag span drawn without an underline; a tap opens the search-detail page with the tag text in
     * "openlabel" mode.
     */
    private class MyClickableSpan extends ClickableSpan {
        private String contect;

        public MyClickableSpan(String contect) {
            this.contect = contect;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            WebPageModule.startWebPage(VideoInfoActivity.this, "file:///android_asset/widget/html/search/searchDetail.html","openlabel",contect);
        }
    }

    /**
     * Receives WX results sent as the package name plus ".weixinshare". The action check has an
     * empty body, so every delivered intent is handled.
     */
    private class WxShareReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(getPackageName()+".weixinshare")) {

            }
            // Missing extras default to 100 and 110, so they never match the 0/1/2 cases below.
            int errCode = intent.getIntExtra("errCode", 100);
            int type = intent.getIntExtra("type", 110);
            String code = intent.getStringExtra("code");
            Log.e(TAG, "onReceive: errCode=" + errCode + " type=" + type);
            // Acts only when CommonUtil.isForeground reports this activity class in front. errCode
            // 0 with type 1 is a WX login and fetches the token; type 2 is a WX share and reports
            // it, logging "18" for a gold-share task.
            if (CommonUtil.isForeground(context,"com.welvorio.activity.VideoInfoActivity")){
                if (errCode == 0 && type == 1) {
                    if (newActivity(VideoInfoActivity.this)){
                        fetchToken(code);
                    }
                }else if (errCode == 0 && type == 2 && newActivity(VideoInfoActivity.this)){
                    userAddShare();
                    if (isGoldShareTask){
                        addBehaviorLog("18");
                    }
                }
            }


        }
    }
}
