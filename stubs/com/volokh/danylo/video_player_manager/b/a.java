// Stand-in for VideoPlayerManager's meta.MetaData (shipped obfuscated as b.a): what a played item carries for the manager's listener.
package com.volokh.danylo.video_player_manager.b;

public interface a {
}
