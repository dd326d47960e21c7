// Stand-in for VideoPlayerManager's ui.SimpleMainThreadMediaPlayerListener (shipped obfuscated as ui.e): player events on the main thread, each ignored unless overridden.
package com.volokh.danylo.video_player_manager.ui;

public class e {
    public void onVideoPreparedMainThread() {
    }

    public void onVideoCompletionMainThread() {
    }

    public void onVideoStoppedMainThread() {
    }

    public void onErrorMainThread(int what, int extra) {
    }
}
