// Stands in for the JS bridge of the cocos2d-x JS engine (libcocos2djs390.so): no script runs, what would reach it is logged;
// the director's end ends the engine's process, as the engine's does.
package com.seltatro.cocos390;

import android.util.Log;

import java.io.File;

public class NativeCalls {

    private static final String TAG = NativeCalls.class.getSimpleName();

    /** What the game's scripts call back into (rtvgame.* in JS). */
    public interface Runtime {
        String processJSMessage(String method, String argument);
    }

    private static Runtime runtime;

    public static void initRuntime(Runtime r) {
        runtime = r;
    }

    /** Runs script from the folder path; the stand-in only says what it would run. */
    public static void start(String path, String script) {
        Log.i(TAG, "start " + new File(path, script).getPath() + (runtime != null ? "" : " (no runtime)"));
    }

    public static void jniRunJsScript(String script) {
        Log.i(TAG, "run " + script);
        if ("cc.director.end()".equals(script)) {
            // the director's end ends its GL view, whose end ends the process
            System.exit(0);
        }
    }
}
