/*
 * Maps key names to libretro joypad ids for a single port and tracks that port's pressed keys for
 * BaseRetroActivity. onCreate fills the key-name table with ten names, each with one id, then the
 * Android keycode table, then one pressed-state map with all ten names released. onStart gives the
 * keycode table to rtvPlayers, which super.onCreate created with a limit of getMaxPlayer(). A
 * player slot of 2 or above maps to index 1 or more, which every table rejects, so that player's
 * keys have no effect.
 */
package com.seltatro.rlibretro.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 掌机 (Game Boy Advance, core meteor) for one player: A, B, L, R, select and start.
 */
public class GBARetroActivity extends BaseRetroActivity {

    private static final String TAG = GBARetroActivity.class.getSimpleName();

    // Android按键码与内部按键的映射关系
    private Map<Integer, String> androidKeyMap = new HashMap<>();

    // 存储所有的RetroArch按键与内部按键的映射关系，数组下标为玩家序号
    private Map<String, int[]> retroKeyMap = new HashMap<>();

    // 键盘按键按下情况缓存
    private Map<String, Boolean>[] pressedKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are single-element arrays, so only port 0 has ids: key.l1 on port 0 gives 10, and
        // on port 1 it gives -1.
        retroKeyMap.put("com.seltatro.key.a", new int[] {8});
        retroKeyMap.put("com.seltatro.key.b", new int[] {0});
        retroKeyMap.put("com.seltatro.key.l1", new int[] {10});
        retroKeyMap.put("com.seltatro.key.r1", new int[] {11});
        retroKeyMap.put("com.seltatro.key.select", new int[] {2});
        retroKeyMap.put("com.seltatro.key.start", new int[] {3});
        retroKeyMap.put("com.seltatro.key.up", new int[] {4});
        retroKeyMap.put("com.seltatro.key.down", new int[] {5});
        retroKeyMap.put("com.seltatro.key.left", new int[] {6});
        retroKeyMap.put("com.seltatro.key.right", new int[] {7});

        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_UP, "com.seltatro.key.up");
        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, "com.seltatro.key.down");
        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, "com.seltatro.key.left");
        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, "com.seltatro.key.right");
        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_CENTER, "com.seltatro.key.a");
        androidKeyMap.put(KeyEvent.KEYCODE_ENTER, "com.seltatro.key.a");
        // BACK and MENU press select and start, so the remote alone reaches both.
        androidKeyMap.put(KeyEvent.KEYCODE_BACK, "com.seltatro.key.select");
        androidKeyMap.put(KeyEvent.KEYCODE_MENU, "com.seltatro.key.start");

        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_A, "com.seltatro.key.a");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_B, "com.seltatro.key.b");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_L1, "com.seltatro.key.l1");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_R1, "com.seltatro.key.r1");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_START, "com.seltatro.key.start");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, "com.seltatro.key.select");

        // getMaxPlayer is 1, so this array holds one map.
        pressedKeys = new Map[getMaxPlayer()];
        for (int i=0; i<getMaxPlayer(); i++) {
            pressedKeys[i] = new HashMap<>();
            for (String key: retroKeyMap.keySet()) {
                pressedKeys[i].put(key, false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        rtvPlayers.addAndroidKeys(androidKeyMap);
    }

    @Override
    protected int getRetroKey(String ruulaiKey, int playIndex) {
        int[] keys = retroKeyMap.get(ruulaiKey);
        if (keys != null && playIndex < keys.length) return keys[playIndex];
        return -1;
    }

    @Override
    protected String getDefaultCtrler() {
        return "com.seltatro.gba.v1_1";
    }

    @Override
    protected int getMaxPlayer() {
        return 1;
    }

    @Override
    protected boolean isKeyPressed(String key, int index) {
        // Index 0 returns its stored state; index 1 or above, or an unknown key, reads as
        // released.
        return (index < getMaxPlayer() && pressedKeys[index].containsKey(key)) ? pressedKeys[index].get(key) : false;
    }

    @Override
    protected void setKeyPressed(String key, int index,boolean isPressed) {
        if (index < getMaxPlayer()) {
            // Only index 0 is written; for any higher index press compares, stores nothing and
            // sends nothing.
            pressedKeys[index].put(key, isPressed);
        }
    }

    @Override
    protected Set<String> getRuulaiKeys() {
        // The single port's key set, used to release all ten keys when the player leaves.
        return pressedKeys[0].keySet();
    }
}
