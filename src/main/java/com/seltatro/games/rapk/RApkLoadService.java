/*
 * Starts a game shipped as a separately installed APK. onReady always succeeds. onLaunch reads the
 * target package and activity from the extra and starts that component, passing the extra and path
 * on.
 */
package com.seltatro.games.rapk;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.seltatro.android.service.BaseLoadService;
import com.seltatro.utils.Util;

import java.util.Map;

public class RApkLoadService extends BaseLoadService {

    @Override
    protected boolean onReady(Intent intent) {
        Log.d(tag(), "onLaunch");
        return true;
    }

    @Override
    protected void onLaunch(Intent intent) {
        Log.d(tag(), "onLaunch");
        String extra = intent.getStringExtra("extra");
        String path = intent.getStringExtra("path");
        Map<String, String> parameters = Util.parseGetStrings(extra);
        String packageName = parameters.get("package");
        String activity = parameters.get("activity");

        Intent appIntent = new Intent();
        // Both names come from the extra, so "activity" must be the full class name that
        // ComponentName expects.
        appIntent.setComponent(new ComponentName(packageName, activity));
        appIntent.putExtra("extra", extra);
        appIntent.putExtra("path", path);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(tag(), e.getMessage(), e);
            onError(intent);
        }
    }
}
