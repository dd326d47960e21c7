/*
 * Runs a RetroArch core driven by phone players. onCreate reads the game uuid and the per-slot
 * controller ids, onStart binds an RTVGame, and RTVGame's callbacks turn joins, leaves and keys
 * into controller requests and joypad presses. Player slot N is port N-1. press checks the
 * subclass's pressed state first, records a change, and sends the core only changed keys that have
 * an id on that port. The local remote and pad act as slot 1 through the keycode table the
 * subclass gives rtvPlayers.
 */
package com.seltatro.rlibretro.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.retroarch.browser.retroactivity.RetroActivityFuture;
import com.seltatro.rtvgame.RTVGame;
import com.seltatro.rtvgame.RTVGameListener;
import com.seltatro.rtvgame.RTVPlayers;
import com.seltatro.rtvgame.players.RTVPlayersMulti;
import com.seltatro.utils.Util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * RetroArch running one core, played from the phones: player N's keys (slot N) go to joypad port
 * N-1 through the subclass's key map. Extras: "uuid" of the game and "ctrler" as ctrler<N>=<id>&...
 */
public abstract class BaseRetroActivity extends RetroActivityFuture implements RTVGameListener,
        RTVPlayers.RTVPlayerHandler {

    private static final String TAG = BaseRetroActivity.class.getSimpleName();

    protected RTVPlayers rtvPlayers;
    private RTVGame rtvGame;
    private String uuid;
    private Map<String, String> ctrlers = new HashMap<>();

    /** The libretro joypad id of the key for that port, -1 when it has none. */
    protected abstract int getRetroKey(String ruulaiKey, int playIndex);

    protected abstract String getDefaultCtrler();

    protected abstract int getMaxPlayer();

    protected abstract boolean isKeyPressed(String key, int index);

    protected abstract void setKeyPressed(String key, int index, boolean isPressed);

    protected abstract Set<String> getRuulaiKeys();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra("uuid");
        String ctrler = getIntent().getStringExtra("ctrler");
        // Without this extra, ctrlers stays empty and every join falls back to getDefaultCtrler.
        if (!TextUtils.isEmpty(ctrler)) {
            ctrlers = Util.parseGetStrings(ctrler);
        }
        // getMaxPlayer is called before the subclass's onCreate body has run, so it must not
        // depend on state set there.
        rtvPlayers = new RTVPlayersMulti(this, getMaxPlayer());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new RTVGame is created on each start, and onStop ends and drops it, so the game is
        // bound only between onStart and onStop.
        rtvGame = new RTVGame(uuid, rtvPlayers, this);
        rtvGame.bind(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (rtvGame != null) {
            rtvGame.unbind(this);
            rtvGame = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Local keys count as slot 1, that is port 0. A key that rtvPlayers maps is consumed here;
        // any other key goes to RetroActivityFuture.
        return rtvPlayers.mapAndroidKey(1, keyCode, true) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return rtvPlayers.mapAndroidKey(1, keyCode, false) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRTVGameConnected() {
    }

    @Override
    public void onRTVGameDisconnected() {
        // Dropping the reference means a later onStop or close does not call unbind on this game.
        rtvGame = null;
    }

    @Override
    public boolean onRTVGameClose() {
        // Unbinding sends end to the TV side before the activity finishes.
        if (rtvGame != null) {
            rtvGame.unbind(this);
            rtvGame = null;
        }
        finish();
        return true;
    }

    @Override
    public void onRTVPlayerJoin(int index) {
        // For slot 2 this looks up "ctrler2"; a missing or empty entry uses the default controller
        // id.
        String ctrler = ctrlers.get("ctrler" + index);
        rtvPlayers.require(index, TextUtils.isEmpty(ctrler) ? getDefaultCtrler() : ctrler);
    }

    /** The leaving player's keys are let go. */
    @Override
    public void onRTVPlayerLeave(int index) {
        for (String key : getRuulaiKeys()) {
            press(key, index - 1, false);
        }
    }

    @Override
    public void onRTVPlayerKey(int index, String key, String params) {
        try {
            // Only "0" releases the key: {"pressed":"1"} and {} both press it. params that is not
            // JSON is logged and the key is dropped.
            press(key, index - 1, !"0".equals(new JSONObject(params).optString("pressed")));
        } catch (Exception e) {
            Log.e(TAG, "onRTVPlayerKey: ", e);
        }
    }

    private void press(String key, int playIndex, boolean pressed) {
        // A repeat of the current state stops here, so the core sees each press and each release
        // once.
        if (isKeyPressed(key, playIndex) == pressed) {
            return;
        }
        setKeyPressed(key, playIndex, pressed);
        // The state is stored before the id check, so a key with no id on this port (-1) is still
        // tracked and is released on leave.
        int retroKey = getRetroKey(key, playIndex);
        if (retroKey >= 0) {
            sendRetroKey(playIndex, retroKey, pressed);
        }
    }
}
