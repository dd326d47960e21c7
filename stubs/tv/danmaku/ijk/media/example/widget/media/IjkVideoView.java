// Stand-in for ijkplayer's example widget tv.danmaku.ijk.media.example.widget.media.IjkVideoView, playing through the framework's android.widget.VideoView.
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays through a framework VideoView; listeners receive a placeholder IMediaPlayer, not the
 * playing player.
 */
public class IjkVideoView extends FrameLayout {
    private final VideoView mVideoView;
    /**
     * Has no methods, so listeners can neither query nor control playback through it.
     */
    private final IMediaPlayer mMediaPlayer = new IMediaPlayer() {
    };

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVideoView = new VideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener l) {
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                l.onPrepared(mMediaPlayer);
            }
        });
    }

    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener l) {
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                l.onCompletion(mMediaPlayer);
            }
        });
    }

    public void setOnErrorListener(final IMediaPlayer.OnErrorListener l) {
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return l.onError(mMediaPlayer, what, extra);
            }
        });
    }

    /** The framework reports the first video frame as info 3, as ijkplayer does. */
    public void setOnInfoListener(final IMediaPlayer.OnInfoListener l) {
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return l.onInfo(mMediaPlayer, what, extra);
            }
        });
    }

    public void setVideoPath(String path) {
        mVideoView.setVideoPath(path);
    }

    public void start() {
        mVideoView.start();
    }

    public void stopPlayback() {
        mVideoView.stopPlayback();
    }

    /** Frees the player; VideoView keeps no player once stopped, so this stops it if still held. */
    public void release(boolean clearTargetState) {
        // clearTargetState is ignored.
        mVideoView.stopPlayback();
    }

    /** ijkplayer's example plays on in a background service; nothing plays in the background here. */
    public void stopBackgroundPlay() {
    }

    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    public void seekTo(int msec) {
        mVideoView.seekTo(msec);
    }
}
