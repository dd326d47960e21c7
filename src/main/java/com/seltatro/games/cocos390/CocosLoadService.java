/*
 * Prepares and starts a Cocos engine game. onReady loads each native library for the device ABI
 * from the intent's modulePath. onLaunch then forwards the game's data URI, extra and path to
 * RTVAppActivity.
 */
package com.seltatro.games.cocos390;

import android.content.Intent;
import android.util.Log;

import com.seltatro.android.service.BaseLoadService;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;

import java.io.File;

public class CocosLoadService extends BaseLoadService {
    public static final String LIBRARY_PATH = "jniLibs";
    public static final String[] LIBRARY_NAMES = new String[]{"libcocos2djs390.so"};

    @Override
    protected boolean onReady(Intent intent) {
        Log.d(tag(), "onReady");
        String modulePath = intent.getStringExtra("modulePath");
        try {
            // A failure on any library stops the loop and makes onReady return false, so true
            // means every library loaded.
            for (String library : LIBRARY_NAMES) {
                File libraryFile = new File(modulePath + File.separator + LIBRARY_PATH + File.separator + Constant.getCPU_ABI(), library);
                Util.dynamicLoad(this, "cocos390", libraryFile);
            }
            return true;
        } catch (Exception e) {
            Log.e(tag(), "load library failed!", e);
        }
        return false;
    }

    @Override
    protected void onLaunch(Intent intent) {
        Log.d(tag(), "onLaunch");
        Intent startIntent = new Intent(this, RTVAppActivity.class);
        startIntent.setData(intent.getData());
        startIntent.putExtra("extra",intent.getStringExtra("extra"));
        startIntent.putExtra("path",intent.getStringExtra("path"));
        // NEW_TASK is needed because a Service has no activity task to start into.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(startIntent);
    }
}
