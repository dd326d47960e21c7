package com.seltatro.rlibretro.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import com.seltatro.rlibretro.CoreInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The retro activities' key maps: a phone player's key goes to RetroArch's joypad port of that
 * player with the core's button id, once per press.
 */
@RunWith(RobolectricTestRunner.class)
public class RetroKeyMapTest {
    /**
     * A phone key's params: "pressed" "1" is a press and "0" is a release.
     */
    private static final String DOWN = "{\"pressed\":\"1\"}";
    private static final String UP = "{\"pressed\":\"0\"}";
    /**
     * Count of log items that sent() has already read, so each call returns only the newer ones.
     */
    private int seen;

    @Test
    public void everyCoreActivityTakesItsPlayersKeys() {
        for (Map.Entry<String, CoreInfo> core : CoreInfo.cores.entrySet()) {
            BaseRetroActivity retro = start(core.getValue().getActivityClass());
            retro.onRTVPlayerKey(1, "com.seltatro.key.up", DOWN);
            // Player 1's up reaches port 0 as button id 4 for every core, so port = player index -
            // 1.
            assertEquals(core.getKey(), Arrays.asList("key 0 4 down"), sent());
        }
        // FC has two players: a third one's keys go nowhere
        start(FCRetroActivity.class).onRTVPlayerKey(3, "com.seltatro.key.up", DOWN);
        assertEquals(Collections.emptyList(), sent());
    }

    @Test
    public void keysArePressedOnceAndLeavingLetsThemGo() {
        BaseRetroActivity sfc = start(SFCRetroActivity.class);
        sfc.onRTVPlayerKey(2, "com.seltatro.key.y", DOWN);
        sfc.onRTVPlayerKey(2, "com.seltatro.key.y", DOWN);
        // select and start are player 1's only
        sfc.onRTVPlayerKey(2, "com.seltatro.key.select", DOWN);
        sfc.onRTVPlayerKey(2, "com.seltatro.key.b", DOWN);
        sfc.onRTVPlayerKey(2, "com.seltatro.key.y", UP);
        // The repeated y press sends nothing. Select from player 2 is dropped. Player 2's b (id 8)
        // and y (id 9) go to port 1.
        assertEquals(Arrays.asList("key 1 9 down", "key 1 8 down", "key 1 9 up"), sent());
        sfc.onRTVPlayerLeave(2);
        // Leaving releases only the keys still held. Here that is b, because y was already up.
        assertEquals(Arrays.asList("key 1 8 up"), sent());

        // the TV's own keys are player 1's
        sfc.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        sfc.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(Arrays.asList("key 0 0 down", "key 0 0 up"), sent());
    }

    /** The core's activity as RLibRetroActivity starts it, the core being the native stand-in. */
    @SuppressWarnings("unchecked")
    private BaseRetroActivity start(Class<?> cls) {
        File core = null;
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File[] libs = new File(dir).listFiles((d, name) -> name.startsWith("lib") && name.endsWith(".so"));
            if (libs != null && libs.length > 0) {
                core = libs[0];
            }
        }
        Intent intent = new Intent().putExtra("LIBRETRO", core.getAbsolutePath()).putExtra("uuid", "g1");
        BaseRetroActivity retro = Robolectric.buildActivity((Class<BaseRetroActivity>) cls, intent).setup().get();
        // Drains the log lines from startup, so a test's first sent() holds only its own keys.
        sent();
        return retro;
    }

    /** The joypad events RetroArch got since the last call. */
    private List<String> sent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RetroActivityFuture");
        List<String> keys = new ArrayList<String>();
        for (ShadowLog.LogItem item : logs.subList(seen, logs.size())) {
            if (item.msg.startsWith("key ")) {
                keys.add(item.msg);
            }
        }
        seen = logs.size();
        return keys;
    }
}
