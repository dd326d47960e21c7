package com.seltatro.android.service;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.seltatro.android.app.BaseService;

/**
 * Started by GameItem to launch a game of one engine kind. The intent's data is
 * scheme:gameUuid; onReady prepares what the engine needs (libraries), onLaunch starts its
 * activity, and a launch that cannot go on ends in onError.
 */
public abstract class BaseLoadService extends BaseService {

    /** SyntrolService finishes the game and re-marks it for install on this broadcast. */
    public static final String ACTION_LAUNCHER_GAME_FAILED = "com.seltatro.rtvgame.ACTION_LAUNCHER_GAME_FAILED";

    /**
     * Runs on the main thread before onLaunch; false sends this start to onError instead.
     */
    protected abstract boolean onReady(Intent intent);

    protected abstract void onLaunch(Intent intent);

    /**
     * Reports the failed launch with the game's uuid.
     */
    protected void onError(Intent intent) {
        Uri data = intent.getData();
        // For data "fc:abc" this is "abc"; without data the broadcast still goes out, with a null
        // gameId.
        String gameId = data == null ? null : data.getSchemeSpecificPart();
        Log.e(tag(), "launch failed: " + gameId);
        Intent failed = new Intent(ACTION_LAUNCHER_GAME_FAILED);
        failed.putExtra("gameId", gameId);
        sendBroadcast(failed);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent launches nothing, but the start is still stopped below.
        if (intent != null) {
            if (onReady(intent)) {
                onLaunch(intent);
            } else {
                onError(intent);
            }
        }
        // Stops only if no later start has arrived, so a launch queued behind this one still runs.
        // Because it is not sticky, a killed service is not restarted to repeat a launch.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
