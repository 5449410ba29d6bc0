// Stand-in for the Aliyun video player SDK's AliVcMediaPlayer (a video renderer): it hands the
// work on to the platform's android.media.MediaPlayer and reports through the SDK-style listeners.
package com.alivc.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

public class AliVcMediaPlayer implements MediaPlayer {
    private static final String TAG = "AliVcMediaPlayer";

    // Values of getPlayerState(): 2 playing, 3 stopped or completed, 4 paused.
    private static final int IDLE = 0;
    private static final int PREPARED = 1;
    private static final int PLAYING = 2;
    private static final int STOPPED = 3;
    private static final int PAUSED = 4;
    private static final int PREPARING = 5;
    private static final int COMPLETED = 6;

    private final Context context;
    private final android.media.MediaPlayer player = new android.media.MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long createdAt = SystemClock.elapsedRealtime();
    private final Map<String, String> debugInfo = new HashMap<>();

    private int state = IDLE;
    private boolean released;
    private boolean circlePlay;
    private boolean firstFrameSent;
    private boolean logEvents;
    private boolean streaming;
    private int bufferPercent;
    private int pendingSeek = -1;
    private String refer;
    private Surface surface;
    private VideoScalingMode scalingMode;

    private MediaPlayerPreparedListener preparedListener;
    private MediaPlayerCircleStartListener circleStartListener;
    private MediaPlayerFrameInfoListener frameInfoListener;
    private MediaPlayerErrorListener errorListener;
    private MediaPlayerCompletedListener completedListener;
    private MediaPlayerSeekCompleteListener seekCompleteListener;
    private MediaPlayerStoppedListener stoppedListener;

    public AliVcMediaPlayer(Context context, SurfaceView surfaceView) {
        this.context = context;
        debugInfo.put("create_player", String.valueOf(System.currentTimeMillis()));
        if (surfaceView != null && surfaceView.getHolder().getSurface() != null
                && surfaceView.getHolder().getSurface().isValid()) {
            setVideoSurface(surfaceView.getHolder().getSurface());
        }
        player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                state = PREPARED;
                mark("find-stream");
                if (!streaming) {
                    bufferPercent = 100;
                }
                applyScalingMode();
                if (pendingSeek >= 0) {
                    player.seekTo(pendingSeek);
                    pendingSeek = -1;
                }
                log("prepared");
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
            }
        });
        player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                if (state != PLAYING) {
                    return;
                }
                if (circlePlay) {
                    log("circle start");
                    player.seekTo(0);
                    player.start();
                    if (circleStartListener != null) {
                        circleStartListener.onCircleStart();
                    }
                    return;
                }
                state = COMPLETED;
                log("completed");
                if (completedListener != null) {
                    completedListener.onCompleted();
                }
            }
        });
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                player.reset();
                state = STOPPED;
                reportError(what, "playback error " + what + "/" + extra);
                return true;
            }
        });
        player.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(android.media.MediaPlayer mp) {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekCompleted();
                }
            }
        });
        player.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                bufferPercent = percent;
            }
        });
    }

    /** Opens the URL (http(s) or a local path) and prepares it asynchronously; the prepared listener follows. */
    public void prepareToPlay(String url) {
        if (released) {
            return;
        }
        player.reset();
        state = IDLE;
        firstFrameSent = false;
        bufferPercent = 0;
        mark("open-url");
        try {
            streaming = url.startsWith("http://") || url.startsWith("https://");
            if (streaming && refer != null) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Referer", refer);
                player.setDataSource(context, Uri.parse(url), headers);
            } else {
                player.setDataSource(url);
            }
            if (surface != null) {
                player.setSurface(surface);
            }
            state = PREPARING;
            player.prepareAsync();
        } catch (Exception e) {
            player.reset();
            state = STOPPED;
            reportError(-1, "cannot open " + url + ": " + e);
        }
    }

    /** Starts or resumes playback; ignored until the source is prepared. */
    public void play() {
        if (released || (state != PREPARED && state != PAUSED && state != COMPLETED)) {
            return;
        }
        player.start();
        state = PLAYING;
        if (!firstFrameSent) {
            firstFrameSent = true;
            // The frame-info listener is posted on the next main-loop turn after start(), not when
            // a frame is actually drawn as in the Aliyun player. It can therefore fire before any
            // video is visible.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (state != PLAYING) {
                        return;
                    }
                    mark("open-stream");
                    if (frameInfoListener != null) {
                        frameInfoListener.onFrameInfoListener();
                    }
                }
            });
        }
    }

    public void pause() {
        if (state == PLAYING) {
            player.pause();
            state = PAUSED;
        }
    }

    public void stop() {
        if (released || state == IDLE || state == STOPPED) {
            return;
        }
        if (state == PREPARING) {
            player.reset();
        } else {
            player.stop();
        }
        state = STOPPED;
        log("stopped");
        if (stoppedListener != null) {
            stoppedListener.onStopped();
        }
    }

    public void destroy() {
        if (!released) {
            released = true;
            state = IDLE;
            handler.removeCallbacksAndMessages(null);
            player.release();
        }
    }

    /** Seeks now when a source is open, else when the next one is prepared. */
    public void seekTo(int msec) {
        if (hasSource()) {
            player.seekTo(msec);
        } else {
            pendingSeek = msec;
        }
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public int getCurrentPosition() {
        return hasSource() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return hasSource() ? Math.max(0, player.getDuration()) : 0;
    }

    public int getBufferPosition() {
        return getDuration() * bufferPercent / 100;
    }

    public int getPlayerState() {
        return state == COMPLETED ? STOPPED : state;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        if (!released) {
            player.setSurface(surface);
        }
    }

    /** Re-attaches the current surface after its size or format changed. */
    public void setSurfaceChanged() {
        if (surface != null && !released) {
            player.setSurface(surface);
        }
    }

    /** When true, playback restarts at the end and the circle-start listener is told. */
    public void setCirclePlay(boolean circlePlay) {
        this.circlePlay = circlePlay;
    }

    /** Accepted for the callers' sake: the platform player keeps its own stream buffer, no disk cache. */
    public void setPlayingCache(boolean enable, String dir, int maxSeconds, long maxSizeMB) {
        log("playing cache " + enable + " " + dir + " " + maxSeconds + "s " + maxSizeMB + "MB (not used)");
    }

    /** Referer header sent with http(s) sources. */
    public void setRefer(String refer) {
        this.refer = refer;
    }

    /** Logs the player's own events through VcPlayerLog. */
    public void enableNativeLog() {
        logEvents = true;
    }

    public void setVideoScalingMode(VideoScalingMode mode) {
        scalingMode = mode;
        if (hasSource()) {
            applyScalingMode();
        }
    }

    /** Times in ms from creation: open-url (source opened), find-stream (prepared), open-stream (first frame). */
    public Map<String, String> getAllDebugInfo() {
        return new HashMap<>(debugInfo);
    }

    public void setPreparedListener(MediaPlayerPreparedListener listener) {
        preparedListener = listener;
    }

    /** The platform player hands out no decoded audio, so this listener is never called. */
    public void setPcmDataListener(MediaPlayerPcmDataListener listener) {
    }

    public void setCircleStartListener(MediaPlayerCircleStartListener listener) {
        circleStartListener = listener;
    }

    public void setFrameInfoListener(MediaPlayerFrameInfoListener listener) {
        frameInfoListener = listener;
    }

    public void setErrorListener(MediaPlayerErrorListener listener) {
        errorListener = listener;
    }

    public void setCompletedListener(MediaPlayerCompletedListener listener) {
        completedListener = listener;
    }

    public void setSeekCompleteListener(MediaPlayerSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setStoppedListener(MediaPlayerStoppedListener listener) {
        stoppedListener = listener;
    }

    private boolean hasSource() {
        return !released && (state == PREPARED || state == PLAYING || state == PAUSED || state == COMPLETED);
    }

    private void applyScalingMode() {
        if (scalingMode != null) {
            try {
                player.setVideoScalingMode(scalingMode.platformMode);
            } catch (RuntimeException e) {
                log("scaling mode not applied: " + e);
            }
        }
    }

    private void reportError(int code, String msg) {
        log("error " + msg);
        if (errorListener != null) {
            errorListener.onError(code, msg);
        }
    }

    private void mark(String key) {
        debugInfo.put(key, String.valueOf(SystemClock.elapsedRealtime() - createdAt));
    }

    private void log(String msg) {
        if (logEvents) {
            VcPlayerLog.d(TAG, msg);
        }
    }
}
