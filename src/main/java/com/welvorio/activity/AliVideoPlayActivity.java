/*
 * Plays one video full screen with an AliVcMediaPlayer drawn onto a SurfaceView, with a play/pause
 * button, a seek bar and position/duration labels. onCreate wires the views, the player listeners
 * and the surface callback, then starts preparing the url. onPrepared starts playback and a 500 ms
 * polling loop (progressTask) that copies the player's position and duration into the seek bar.
 * Pausing, completion, errors and onDestroy stop that loop. onDestroy clears the player field, and
 * several callbacks check it before use.
 */
package com.welvorio.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;
import com.welvorio.R;
import com.welvorio.WebPageModule;
import com.welvorio.utils.ToastUtils;

/**
 * 全屏播放一个视频（extra url）
 */
public class AliVideoPlayActivity extends AppCompatActivity {

    /**
     * 时间格式化，与 WebPageModule 共用一份
     */
    public static class Formatter extends WebPageModule.Formatter {
    }

    /**
     * Compared with getPlayerState(). togglePlay acts only on these three values and does nothing
     * for any other state.
     */
    private static final int STATE_PLAYING = 2;
    private static final int STATE_STOPPED = 3;
    private static final int STATE_PAUSED = 4;

    private AliVcMediaPlayer mPlayer;
    private ImageView ivPlay;
    private TextView tvPosition, tvDuration;
    private SeekBar seekBar;
    private String url;
    private boolean tracking;
    /**
     * Created on the thread that builds the activity, so progressTask runs on the main thread,
     * where it may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 500 ms until removed. Each place that starts it removes it first, so
     * only one loop runs at a time.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            showProgress();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ali_video_play);
        url = getIntent().getStringExtra("url");

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        ivPlay = findViewById(R.id.iv_play);
        tvPosition = findViewById(R.id.tv_position);
        tvDuration = findViewById(R.id.tv_duration);
        seekBar = findViewById(R.id.seekBar);
        tvPosition.setText(Formatter.formatTime(0));
        tvDuration.setText(Formatter.formatTime(0));
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here. The player seeks once on release, and
                // showProgress skips updates while tracking, so the thumb is not pulled back
                // mid-drag.
                if (fromUser) {
                    tvPosition.setText(Formatter.formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                // Seek bar progress uses the player's own units, because showProgress sets max
                // from getDuration and progress from getCurrentPosition.
                mPlayer.seekTo(seekBar.getProgress());
            }
        });

        mPlayer = new AliVcMediaPlayer(this, surfaceView);
        mPlayer.setVideoScalingMode(MediaPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        mPlayer.setPreparedListener(new MediaPlayer.MediaPlayerPreparedListener() {
            @Override
            public void onPrepared() {
                // The UI work is moved to the main thread. The null check covers a prepare that
                // completes after onDestroy has cleared the player.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayer != null) {
                            mPlayer.play();
                            ivPlay.setImageResource(R.mipmap.ic_media_play);
                            handler.removeCallbacks(progressTask);
                            handler.post(progressTask);
                        }
                    }
                });
            }
        });
        mPlayer.setCompletedListener(new MediaPlayer.MediaPlayerCompletedListener() {
            @Override
            public void onCompleted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(progressTask);
                        ivPlay.setImageResource(R.mipmap.ic_media_pause);
                        // Fills the bar and copies the duration label, so the end state shows even
                        // though polling stopped before a final tick.
                        seekBar.setProgress(seekBar.getMax());
                        tvPosition.setText(tvDuration.getText());
                    }
                });
            }
        });
        mPlayer.setErrorListener(new MediaPlayer.MediaPlayerErrorListener() {
            @Override
            public void onError(int code, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(progressTask);
                        ivPlay.setImageResource(R.mipmap.ic_media_pause);
                        ToastUtils.showShort(AliVideoPlayActivity.this, getString(R.string.video_play_error));
                    }
                });
            }
        });
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                holder.setKeepScreenOn(true);
                if (mPlayer != null) {
                    // The player gets the surface only once it exists. surfaceChanged forwards
                    // later size changes.
                    mPlayer.setVideoSurface(holder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (mPlayer != null) {
                    mPlayer.setSurfaceChanged();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        // Without a url the player is never prepared, and togglePlay returns early for the same
        // reason.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showShort(this, getString(R.string.video_play_no_url));
        } else {
            mPlayer.prepareToPlay(url);
        }
    }

    private void togglePlay() {
        if (mPlayer == null || TextUtils.isEmpty(url)) {
            return;
        }
        int state = mPlayer.getPlayerState();
        if (state == STATE_PLAYING) {
            mPlayer.pause();
            handler.removeCallbacks(progressTask);
            ivPlay.setImageResource(R.mipmap.ic_media_pause);
        } else if (state == STATE_PAUSED) {
            mPlayer.play();
            ivPlay.setImageResource(R.mipmap.ic_media_play);
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        } else if (state == STATE_STOPPED) {
            // 播放完成后重新播放
            mPlayer.stop();
            // Preparing again ends in onPrepared, which restarts playback, the icon and the
            // polling loop.
            mPlayer.prepareToPlay(url);
        }
    }

    private void showProgress() {
        // Skips while the user drags, so the thumb and label follow the finger.
        if (mPlayer == null || tracking) {
            return;
        }
        int duration = mPlayer.getDuration();
        int position = mPlayer.getCurrentPosition();
        // Max is refreshed on every tick rather than once, so it follows whatever duration the
        // player currently reports.
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        tvPosition.setText(Formatter.formatTime(position));
        tvDuration.setText(Formatter.formatTime(duration));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing player is paused, through togglePlay, which also stops polling and swaps
        // the icon. Other states are left alone.
        if (mPlayer != null && mPlayer.getPlayerState() == STATE_PLAYING) {
            togglePlay();
        }
    }

    @Override
    protected void onDestroy() {
        // Polling stops before the player is released. Clearing the field makes any later callback
        // see null.
        handler.removeCallbacks(progressTask);
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.destroy();
            mPlayer = null;
        }
        super.onDestroy();
    }
}
