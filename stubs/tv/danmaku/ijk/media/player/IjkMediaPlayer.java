// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer: the static library and profiling calls; the framework's player needs no native library.
package tv.danmaku.ijk.media.player;

public final class IjkMediaPlayer {

    private IjkMediaPlayer() {
    }

    /** ijkplayer loads its FFmpeg libraries here; the framework player has them already. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }
}
