/*
 * Builds two lookup tables and a per-player pressed-state cache for a two-player session. Android
 * key codes resolve to internal key names, and each internal name resolves to an integer code
 * chosen by player index. onCreate fills the tables before seeding the cache from the internal
 * names. onStart hands the Android table to rtvPlayers. The base class uses getRetroKey,
 * isKeyPressed, setKeyPressed and getRuulaiKeys to move between the two layers and track which
 * keys are held.
 */
package com.seltatro.rlibretro.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class N64RetroActivity extends BaseRetroActivity {

    private static final String TAG = N64RetroActivity.class.getSimpleName();

    // Android按键码与内部按键的映射关系
    private Map<Integer, String> androidKeyMap = new HashMap<>();

    // 存储所有的RetroArch按键与内部按键的映射关系，数组下标为玩家序号
    private Map<String, int[]> retroKeyMap = new HashMap<>();

    // 键盘按键按下情况缓存
    private Map<String, Boolean>[] pressedKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each array has one slot per player, two here, matching getMaxPlayer.
        retroKeyMap.put("com.seltatro.key.a", new int[] {0, 0});
        retroKeyMap.put("com.seltatro.key.x", new int[] {1, 1});
        // Only player 0 has a select or start code; getRetroKey returns -1 for these when
        // playIndex is 1.
        retroKeyMap.put("com.seltatro.key.select", new int[] {2});
        retroKeyMap.put("com.seltatro.key.start", new int[] {3});
        retroKeyMap.put("com.seltatro.key.up", new int[] {4, 4});
        retroKeyMap.put("com.seltatro.key.down", new int[] {5, 5});
        retroKeyMap.put("com.seltatro.key.left", new int[] {6, 6});
        retroKeyMap.put("com.seltatro.key.right", new int[] {7, 7});

        // The shoulder names l1 to r2 only exist in this table and the gamepad mapping, so letter
        // keys cannot reach them.
        retroKeyMap.put("com.seltatro.key.b", new int[] {8, 8});
        retroKeyMap.put("com.seltatro.key.y", new int[] {9, 9});
        retroKeyMap.put("com.seltatro.key.l1", new int[] {10, 10});
        retroKeyMap.put("com.seltatro.key.r1", new int[] {11, 11});
        retroKeyMap.put("com.seltatro.key.l2", new int[] {12, 12});
        retroKeyMap.put("com.seltatro.key.r2", new int[] {13, 13});

        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_UP, "com.seltatro.key.up");
        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, "com.seltatro.key.down");
        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, "com.seltatro.key.left");
        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, "com.seltatro.key.right");
        // ENTER produces b, alongside BUTTON_B; each Android code maps to exactly one name, but
        // one name may come from many codes.
        androidKeyMap.put(KeyEvent.KEYCODE_ENTER, "com.seltatro.key.b");
        androidKeyMap.put(KeyEvent.KEYCODE_BACK, "com.seltatro.key.select");
        androidKeyMap.put(KeyEvent.KEYCODE_MENU, "com.seltatro.key.start");

        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_A, "com.seltatro.key.a");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_B, "com.seltatro.key.b");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_X, "com.seltatro.key.x");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_Y, "com.seltatro.key.y");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_START, "com.seltatro.key.start");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, "com.seltatro.key.select");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_L1, "com.seltatro.key.l1");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_R1, "com.seltatro.key.r1");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_L2, "com.seltatro.key.l2");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_R2, "com.seltatro.key.r2");

        // Two letter clusters, WASD and IJKL, both drive the directions, while Z and X give select
        // and start.
        androidKeyMap.put(KeyEvent.KEYCODE_A, "com.seltatro.key.left");
        androidKeyMap.put(KeyEvent.KEYCODE_S, "com.seltatro.key.down");
        androidKeyMap.put(KeyEvent.KEYCODE_D, "com.seltatro.key.right");
        androidKeyMap.put(KeyEvent.KEYCODE_W, "com.seltatro.key.up");
        androidKeyMap.put(KeyEvent.KEYCODE_Z, "com.seltatro.key.select");
        androidKeyMap.put(KeyEvent.KEYCODE_X, "com.seltatro.key.start");
        androidKeyMap.put(KeyEvent.KEYCODE_J, "com.seltatro.key.left");
        androidKeyMap.put(KeyEvent.KEYCODE_K, "com.seltatro.key.down");
        androidKeyMap.put(KeyEvent.KEYCODE_L, "com.seltatro.key.right");
        androidKeyMap.put(KeyEvent.KEYCODE_I, "com.seltatro.key.up");

        // The array is raw because Java forbids generic array creation; it gets one map per
        // player, so two here.
        pressedKeys = new Map[getMaxPlayer()];
        for (int i=0; i<getMaxPlayer(); i++) {
            pressedKeys[i] = new HashMap<>();
            // Seeding must follow the retroKeyMap fill, because this loop copies its key set;
            // every name then starts released.
            for (String key: retroKeyMap.keySet()) {
                pressedKeys[i].put(key, false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Android lifecycle calls onStart after onCreate, so androidKeyMap is complete when it
        // is handed over.
        rtvPlayers.addAndroidKeys(androidKeyMap);
    }

    @Override
    protected int getRetroKey(String ruulaiKey, int playIndex) {
        // A name missing from the table, or a playIndex at or beyond its array length, yields -1
        // rather than an exception.
        int[] keys = retroKeyMap.get(ruulaiKey);
        if (keys != null && playIndex < keys.length) return keys[playIndex];
        return -1;
    }

    @Override
    protected String getDefaultCtrler() {
        // Default controller identifier reported to the base class.
        return "com.seltatro.ps1.v1_1";
    }

    @Override
    protected int getMaxPlayer() {
        return 2;
    }

    @Override
    protected boolean isKeyPressed(String key, int index) {
        // Returns false for player indexes of 2 or more and for names never stored, instead of
        // reading a null Boolean.
        return (index < getMaxPlayer() && pressedKeys[index].containsKey(key)) ? pressedKeys[index].get(key) : false;
    }

    @Override
    protected void setKeyPressed(String key, int index,boolean isPressed) {
        // Writes for player indexes of 2 or more are ignored; unknown names become new entries.
        if (index < getMaxPlayer()) {
            pressedKeys[index].put(key, isPressed);
        }
    }

    @Override
    protected Set<String> getRuulaiKeys() {
        // Player 0's key set covers every seeded name, so it serves as the list for all players;
        // the view tracks later additions to that map.
        return pressedKeys[0].keySet();
    }
}
