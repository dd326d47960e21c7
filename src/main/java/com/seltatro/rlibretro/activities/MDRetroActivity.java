/*
 * Translates Android key codes from the D-pad, gamepad buttons and letter keys into internal key
 * names, and internal names into integer codes per player, for one player. onCreate fills both
 * tables and then seeds a pressed-state map from the internal names. onStart passes the Android
 * table to rtvPlayers. The base class then asks getRetroKey for codes and reads and writes pressed
 * state through isKeyPressed and setKeyPressed, with getRuulaiKeys listing the tracked names.
 */
package com.seltatro.rlibretro.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 世嘉主机模拟器, 目前仅支持1P
 */
public class MDRetroActivity extends BaseRetroActivity {

    private static final String TAG = MDRetroActivity.class.getSimpleName();

    // Android按键码与内部按键的映射关系
    private Map<Integer, String> androidKeyMap = new HashMap<>();

    // 存储所有的RetroArch按键与内部按键的映射关系，数组下标为玩家序号
    private Map<String, int[]> retroKeyMap = new HashMap<>();

    // 键盘按键按下情况缓存
    private Map<String, Boolean>[] pressedKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arrays are indexed by player number; they hold four entries even though pressed state is
        // kept for a single player.
        retroKeyMap.put("com.seltatro.key.a", new int[] {1, 1, 1, 1});
        retroKeyMap.put("com.seltatro.key.b", new int[] {0, 0, 0, 0});
        retroKeyMap.put("com.seltatro.key.c", new int[] {8, 8, 8, 8});
        retroKeyMap.put("com.seltatro.key.x", new int[] {10, 10, 10, 10});
        retroKeyMap.put("com.seltatro.key.y", new int[] {9, 9, 9, 9});
        retroKeyMap.put("com.seltatro.key.z", new int[] {11, 11, 11, 11});
        // Select and start have one entry, so getRetroKey returns -1 for them at any player index
        // above 0.
        retroKeyMap.put("com.seltatro.key.select", new int[] {2});
        retroKeyMap.put("com.seltatro.key.start", new int[] {3});
        retroKeyMap.put("com.seltatro.key.up", new int[] {4, 4, 4, 4});
        retroKeyMap.put("com.seltatro.key.down", new int[] {5, 5, 5, 5});
        retroKeyMap.put("com.seltatro.key.left", new int[] {6, 6, 6, 6});
        retroKeyMap.put("com.seltatro.key.right", new int[] {7, 7, 7, 7});

        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_UP, "com.seltatro.key.up");
        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, "com.seltatro.key.down");
        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, "com.seltatro.key.left");
        androidKeyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, "com.seltatro.key.right");
        androidKeyMap.put(KeyEvent.KEYCODE_ENTER, "com.seltatro.key.a");
        androidKeyMap.put(KeyEvent.KEYCODE_BACK, "com.seltatro.key.select");
        androidKeyMap.put(KeyEvent.KEYCODE_MENU, "com.seltatro.key.start");

        // Gamepad buttons do not map by letter: BUTTON_A gives b, BUTTON_B gives c, BUTTON_X gives
        // a, and L1 and R1 supply x and z.
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_A, "com.seltatro.key.b");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_B, "com.seltatro.key.c");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_X, "com.seltatro.key.a");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_Y, "com.seltatro.key.y");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_START, "com.seltatro.key.start");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, "com.seltatro.key.select");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_L1, "com.seltatro.key.x");
        androidKeyMap.put(KeyEvent.KEYCODE_BUTTON_R1, "com.seltatro.key.z");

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

        // Java cannot create a generic array, so a raw Map array is allocated; its length is
        // getMaxPlayer, here 1.
        pressedKeys = new Map[getMaxPlayer()];
        for (int i=0; i<getMaxPlayer(); i++) {
            pressedKeys[i] = new HashMap<>();
            // Must follow the retroKeyMap fill: every name starts as false, which lets
            // isKeyPressed find it through containsKey.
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
        // Unknown names, or indexes past the array end, give -1; "start" with playIndex 1 meets
        // length 1, fails 1 < 1 and returns -1.
        int[] keys = retroKeyMap.get(ruulaiKey);
        if (keys != null && playIndex < keys.length) return keys[playIndex];
        return -1;
    }

    @Override
    protected String getDefaultCtrler() {
        return "com.seltatro.md.v1_0";
    }

    @Override
    protected int getMaxPlayer() {
        return 1;
    }

    @Override
    protected boolean isKeyPressed(String key, int index) {
        // Out-of-range players and names that were never seeded or set read as false, so a null
        // Boolean is never unboxed.
        return (index < getMaxPlayer() && pressedKeys[index].containsKey(key)) ? pressedKeys[index].get(key) : false;
    }

    @Override
    protected void setKeyPressed(String key, int index,boolean isPressed) {
        // Indexes at or past getMaxPlayer are dropped; a name not seeded in onCreate is added as a
        // new entry.
        if (index < getMaxPlayer()) {
            pressedKeys[index].put(key, isPressed);
        }
    }

    @Override
    protected Set<String> getRuulaiKeys() {
        // Player 0's map was seeded with every name, so its key set lists all of them; being a
        // live view, it also shows names later added for player 0.
        return pressedKeys[0].keySet();
    }
}
