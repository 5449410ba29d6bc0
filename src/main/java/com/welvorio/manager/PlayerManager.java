/*
 * Plays video previews in a list through an AliyunVodPlayer. start records the video id, stops
 * current playback, and posts the user's token and the id to the server's getVideoDetails
 * endpoint. The response is parsed, and its URL goes to prepareAsync. setSurfaceTexture points the
 * player's output at a new Surface and releases the previous one. The stored vid lets a late
 * response for an earlier request be dropped.
 */
package com.welvorio.manager;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.Surface;

import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.okhttp.callbacks.StringCallback;
import com.okhttp.utils.OkHttpUtils;
import com.welvorio.MyApplication;
import com.welvorio.UserInfo;
import com.welvorio.VideoInfoEntity;
import com.welvorio.utils.GsonUtils;
import com.welvorio.utils.LogUtil;

import okhttp3.Call;

/**
 * 列表里的视频预览播放：按视频id取播放地址，在给定的SurfaceTexture上循环播放
 */
public class PlayerManager {
    private static final String TAG = "PlayerManager";
    private final Activity activity;
    private final AliyunVodPlayer player;
    private Surface surface;
    private String vid;

    public PlayerManager(Activity activity, AliyunVodPlayer player) {
        this.activity = activity;
        this.player = player;
        player.setAutoPlay(true);
        player.setCirclePlay(true);
    }

    /**
     * 停掉当前预览，取视频vid的播放地址后播放；cover 由列表项自己显示
     */
    public void start(final String vid, String cover) {
        // Recorded before the request is sent. For example, calling start("a") and then start("b")
        // before a's reply arrives makes a's reply return early, so only b plays.
        this.vid = vid;
        player.stop();
        UserInfo user = MyApplication.getInstance().getUserInfo();
        OkHttpUtils.post().url(user.getDomain() + "/video/getVideoDetails")
                .addParams("token", user.getToken())
                .addParams("vid", vid)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.e(TAG, "start: " + e);
            }

            @Override
            public void onResponse(String response, int id) {
                // 期间又换了视频或页面已关闭时不再播放
                if (!vid.equals(PlayerManager.this.vid) || activity.isFinishing()) {
                    return;
                }
                VideoInfoEntity entity = GsonUtils.parseJsonToBean(response, VideoInfoEntity.class);
                // A missing entity, missing data or an empty URL is logged, and nothing is played.
                if (entity != null && entity.getData() != null && !TextUtils.isEmpty(entity.getData().getUrl())) {
                    player.prepareAsync(entity.getData().getUrl());
                } else {
                    LogUtil.e(TAG, "start: no url for " + vid);
                }
            }
        });
    }

    /**
     * The new Surface is attached before the old one is released, so the player is never left
     * pointing at a released surface.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        Surface old = surface;
        surface = new Surface(surfaceTexture);
        player.setDisplay(surface);
        if (old != null) {
            old.release();
        }
    }
}
