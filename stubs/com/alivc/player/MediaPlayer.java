// Stand-in for the Aliyun video player SDK's MediaPlayer interface: the listener types and the
// scaling modes that AliVcMediaPlayer accepts.
package com.alivc.player;

/**
 * Listener callbacks and scaling modes; each mode keeps the matching android.media.MediaPlayer
 * constant in platformMode.
 */
public interface MediaPlayer {

    interface MediaPlayerPreparedListener {
        void onPrepared();
    }

    interface MediaPlayerPcmDataListener {
        void onPcmData(byte[] pcmData, int dataLength);
    }

    interface MediaPlayerCircleStartListener {
        void onCircleStart();
    }

    interface MediaPlayerFrameInfoListener {
        void onFrameInfoListener();
    }

    interface MediaPlayerErrorListener {
        void onError(int code, String msg);
    }

    interface MediaPlayerCompletedListener {
        void onCompleted();
    }

    interface MediaPlayerSeekCompleteListener {
        void onSeekCompleted();
    }

    interface MediaPlayerStoppedListener {
        void onStopped();
    }

    enum VideoScalingMode {
        VIDEO_SCALING_MODE_SCALE_TO_FIT(android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT),
        VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING(android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

        final int platformMode;

        VideoScalingMode(int platformMode) {
            this.platformMode = platformMode;
        }
    }
}
