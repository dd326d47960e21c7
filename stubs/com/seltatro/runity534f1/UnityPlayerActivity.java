// Stands in for the Unity 5.3.4f1 player activity with the game SDK link of its scripts: the Unity runtime is not to be had, what would reach the game's scripts is logged.
package com.seltatro.runity534f1;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.seltatro.rtvgame.RTVGame;
import com.seltatro.rtvgame.RTVGameListener;
import com.seltatro.rtvgame.RTVPlayers;
import com.seltatro.rtvgame.players.RTVPlayersOne;

public class UnityPlayerActivity extends Activity implements RTVGameListener, RTVPlayers.RTVPlayerHandler {

    private static final String TAG = UnityPlayerActivity.class.getSimpleName();

    private RTVGame rtvGame;

    /** Data scheme:uuid; the game is the packed <path><uuid>.zip. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "play " + getIntent().getData() + " from " + getIntent().getStringExtra("path"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        rtvGame = new RTVGame(getIntent().getData().getSchemeSpecificPart(), new RTVPlayersOne(this), this);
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

    /** What Unity's UnitySendMessage would hand to the game's script object. */
    private static void sendMessage(String method, String arg) {
        Log.i(TAG, "UnitySendMessage RTVGame " + method + " " + arg);
    }

    @Override
    public void onRTVGameConnected() {
    }

    @Override
    public void onRTVGameDisconnected() {
        rtvGame = null;
    }

    @Override
    public boolean onRTVGameClose() {
        if (rtvGame != null) {
            rtvGame.unbind(this);
            rtvGame = null;
        }
        finish();
        return true;
    }

    @Override
    public void onRTVPlayerJoin(int index) {
        sendMessage("onJoin", String.valueOf(index));
    }

    @Override
    public void onRTVPlayerLeave(int index) {
        sendMessage("onLeave", String.valueOf(index));
    }

    @Override
    public void onRTVPlayerKey(int index, String key, String params) {
        sendMessage("onKey", index + " " + key + " " + params);
    }
}
