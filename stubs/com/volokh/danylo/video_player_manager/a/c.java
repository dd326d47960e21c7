// Stand-in for VideoPlayerManager's manager.VideoPlayerManager (shipped obfuscated as a.c): a(meta, view, url) = playNewVideo, a() = stopAnyPlayback, b() = resetMediaPlayer.
package com.volokh.danylo.video_player_manager.a;

import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public interface c<T extends com.volokh.danylo.video_player_manager.b.a> {
    void a(T metaData, VideoPlayerView videoPlayerView, String videoUrl);

    void a();

    void b();
}
