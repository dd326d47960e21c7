// Stand-in for VideoPlayerManager's manager.PlayerItemChangeListener (shipped obfuscated as a.a).
package com.volokh.danylo.video_player_manager.a;

public interface a {
    void onPlayerItemChanged(com.volokh.danylo.video_player_manager.b.a metaData);
}
