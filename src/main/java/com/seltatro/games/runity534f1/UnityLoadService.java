/*
 * Loads the Unity engine's native libraries from an installed module, then starts the player
 * activity. onReady loads each name in LIBRARY_NAMES from modulePath/jniLibs/<ABI>, the same
 * relative layout UnityInstallTask downloads into. onLaunch forwards the caller's data, extra and
 * path to UnityPlayerActivity.
 */
package com.seltatro.games.runity534f1;

import android.content.Intent;
import android.util.Log;

import com.seltatro.android.service.BaseLoadService;
import com.seltatro.runity534f1.UnityPlayerActivity;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;

import java.io.File;

public class UnityLoadService extends BaseLoadService {

    public static final String LIBRARY_PATH = "jniLibs";

    /**
     * Array order is load order: libmain first and libsqlite3 last.
     */
    public static final String[] LIBRARY_NAMES = new String[]{"libmain.so", "libmono.so", "libunity.so", "libsqlite3.so"};


    @Override
    protected boolean onReady(Intent intent) {
        Log.d(tag(), "onReady");
        String modulePath = intent.getStringExtra("modulePath");
        // Stays false if any load throws; the error is logged and the libraries after the failing
        // one are not loaded.
        boolean success = false;
        try {
            for (String libName : LIBRARY_NAMES) {
                Util.dynamicLoad(this, "unity534f1", new File(modulePath + File.separator + LIBRARY_PATH + File.separator + Constant.getCPU_ABI(), libName));
            }
            success = true;
        } catch (Exception e) {
            Log.e(tag(), "load library failed!", e);
        }

        return success;
    }

    @Override
    protected void onLaunch(Intent intent) {
        Log.d(tag(), "onLaunch");

        Intent launchIntent = new Intent(this, UnityPlayerActivity.class);
        launchIntent.setData(intent.getData());
        launchIntent.putExtra("extra", intent.getStringExtra("extra"));
        launchIntent.putExtra("path", intent.getStringExtra("path"));
        // NEW_TASK is required because the activity is started from a service context, and
        // EXCLUDE_FROM_RECENTS keeps the player out of the recent-apps list.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(launchIntent);
    }

}
