// Stand-in for VideoPlayerManager's manager.SingleVideoPlayerManager (shipped obfuscated as a.b): one video plays at a time, on the main thread.
package com.volokh.danylo.video_player_manager.a;

import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class b implements c<com.volokh.danylo.video_player_manager.b.a> {
    private final a mPlayerItemChangeListener;
    private VideoPlayerView mCurrentPlayer;

    public b(a playerItemChangeListener) {
        mPlayerItemChangeListener = playerItemChangeListener;
    }

    /** Stops and frees what plays now, then prepares and starts url in videoPlayerView. */
    @Override
    public void a(com.volokh.danylo.video_player_manager.b.a metaData, VideoPlayerView videoPlayerView,
                  String videoUrl) {
        // Synchronous here; the library queues these steps on a handler thread.
        a();
        b();
        mCurrentPlayer = videoPlayerView;
        videoPlayerView.play(videoUrl);
        mPlayerItemChangeListener.onPlayerItemChanged(metaData);
    }

    /** Stops the current video; its view tells its listeners it stopped. */
    @Override
    public void a() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.stop();
        }
    }

    /** Frees the current player without telling anyone. */
    @Override
    public void b() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.release();
            mCurrentPlayer = null;
        }
    }
}
