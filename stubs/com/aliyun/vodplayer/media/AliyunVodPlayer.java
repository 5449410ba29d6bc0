// Stand-in for the Aliyun VOD player SDK's AliyunVodPlayer (a video renderer): a small player for
// list previews that plays a URL through com.alivc.player.AliVcMediaPlayer, i.e. the platform
// android.media.MediaPlayer.
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.view.Surface;

import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;

public class AliyunVodPlayer {

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnErrorListener {
        void onError(int code, String msg);
    }

    private final AliVcMediaPlayer player;
    private boolean autoPlay;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    public AliyunVodPlayer(Context context) {
        player = new AliVcMediaPlayer(context, null);
        player.setPreparedListener(new MediaPlayer.MediaPlayerPreparedListener() {
            @Override
            public void onPrepared() {
                if (autoPlay) {
                    player.play();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
            }
        });
        player.setCompletedListener(new MediaPlayer.MediaPlayerCompletedListener() {
            @Override
            public void onCompleted() {
                if (completionListener != null) {
                    completionListener.onCompletion();
                }
            }
        });
        player.setErrorListener(new MediaPlayer.MediaPlayerErrorListener() {
            @Override
            public void onError(int code, String msg) {
                if (errorListener != null) {
                    errorListener.onError(code, msg);
                }
            }
        });
    }

    /** Where the picture goes, e.g. new Surface(surfaceTexture); may be set before or after prepareAsync. */
    public void setDisplay(Surface surface) {
        player.setVideoSurface(surface);
    }

    /** Opens the URL (http(s) or a local path); the prepared listener follows, and playback too when auto play is on. */
    public void prepareAsync(String url) {
        player.prepareToPlay(url);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** When true, playback restarts at the end instead of completing. */
    public void setCirclePlay(boolean circlePlay) {
        player.setCirclePlay(circlePlay);
    }

    /** Starts or resumes; ignored until prepared. */
    public void start() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        player.destroy();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }
}
