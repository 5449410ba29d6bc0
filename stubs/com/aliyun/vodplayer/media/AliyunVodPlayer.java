// Stand-in for the Aliyun VOD player SDK's AliyunVodPlayer (a video renderer): a small player for
// list previews that plays a URL through com.alivc.player.AliVcMediaPlayer, i.e. the platform
// android.media.MediaPlayer.
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.view.Surface;

import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;

public class AliyunVodPlayer {

    private final AliVcMediaPlayer player;
    private boolean autoPlay;

    public AliyunVodPlayer(Context context) {
        player = new AliVcMediaPlayer(context, null);
        player.setPreparedListener(new MediaPlayer.MediaPlayerPreparedListener() {
            @Override
            public void onPrepared() {
                if (autoPlay) {
                    player.play();
                }
            }
        });
    }

    /** Where the picture goes, e.g. new Surface(surfaceTexture); may be set before or after prepareAsync. */
    public void setDisplay(Surface surface) {
        player.setVideoSurface(surface);
    }

    /** Opens the URL (http(s) or a local path); playback follows once prepared when auto play is on. */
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

    public void stop() {
        player.stop();
    }
}
