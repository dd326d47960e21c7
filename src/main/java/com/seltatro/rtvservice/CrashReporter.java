/*
 * Makes an instance of a CrashHandler subclass the default handler for uncaught exceptions on
 * every thread, and its onCrash hook writes one debug line.
 */
package com.seltatro.rtvservice;

import android.util.Log;

import com.seltatro.utils.crash.CrashHandler;

public class CrashReporter extends CrashHandler {
    private static final String TAG = CrashReporter.class.getSimpleName();
    private static CrashHandler handler;

    public static void install() {
        handler = new CrashReporter();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }


    @Override
    protected void onCrash() {
        Log.d(TAG, "success report crash");
    }
}
