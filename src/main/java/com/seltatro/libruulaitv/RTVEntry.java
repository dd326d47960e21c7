package com.seltatro.libruulaitv;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seltatro.utils.Util;

/**
 * The center's way into the TV service: launch or install a game of a disk.
 */
public class RTVEntry {

    private static final String TAG = RTVEntry.class.getSimpleName();

    public static final String ACTION_LAUNCH_GAME = "com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME";
    public static final String ACTION_INSTALL_GAME = "com.seltatro.rtvservice.syntrol.ACTION_INSTALL_GAME";

    /** The entry holds nothing between calls; init and release may run any number of times. */
    public void init(Context context) {
    }

    public void release(Context context) {
    }

    /** The service answers with ACTION_SYNTROL_GAME_LAUNCH, or ACTION_SYNTROL_GAME_LOSE when missing. */
    public static void launchGame(Context context, String diskId, String gameId) {
        send(context, ACTION_LAUNCH_GAME, diskId, gameId);
    }

    public static void installGame(Context context, String diskId, String gameId) {
        send(context, ACTION_INSTALL_GAME, diskId, gameId);
    }

    /**
     * Resolving the service and setting its package makes the intent explicit, as startService
     * requires for service intents.
     */
    private static void send(Context context, String action, String diskId, String gameId) {
        Intent intent = new Intent(action);
        try {
            intent.setPackage(Util.resolveService(context, intent).serviceInfo.packageName);
            intent.putExtra("diskId", diskId);
            intent.putExtra("gameId", gameId);
            context.startService(intent);
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
