/*
 * Holds fixed UI and text sizes plus the screen metrics captured by init, which the getters fall
 * back from when init has not run. init reads the default display, stores its size with the longer
 * side as the width, and derives a scale ratio against a 1920-wide reference. Until init runs,
 * getWindowWidth and getWindowHeight return 1920x1080 and getRatio returns 1. getCPU_ABI reports
 * the device ABI, preferring armeabi-v7a.
 */
package com.seltatro.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class Constant {
    public static final int DIALOG_HEIGHT = 806;
    public static final int DIALOG_WIDTH = 1106;
    public static final String MODEL_LETV = "letv";
    public static final int NOTIFICATION_HEIGHT = 220;
    public static final int NOTIFICATION_WIDTH = 600;
    private static final String TAG = Constant.class.getSimpleName();
    public static float textSize = 26.0f;
    public static float subTextSize = 18.0f;

    public static int DEFAULT_WIDTH = 1920;
    public static int DEFAULT_HEIGHT = 1080;
    private static float ratio = 0;
    private static float density = 1;

    private static int WINDOW_WIDTH = -1;
    private static int WINDOW_HEIGHT = -1;

    public static void init(Context context) {
        WindowManager windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowService.getDefaultDisplay().getMetrics(metrics);
        WINDOW_WIDTH = metrics.widthPixels;
        WINDOW_HEIGHT = metrics.heightPixels;
        //cmp screen width, height
        if (WINDOW_WIDTH < WINDOW_HEIGHT) {
            WINDOW_WIDTH = WINDOW_WIDTH ^ WINDOW_HEIGHT;
            WINDOW_HEIGHT = WINDOW_WIDTH ^ WINDOW_HEIGHT;
            WINDOW_WIDTH = WINDOW_WIDTH ^ WINDOW_HEIGHT;
        }
        // For example, a 1280-wide screen gives 1280/1920 ≈ 0.667.
        ratio = (float) WINDOW_WIDTH / (float) DEFAULT_WIDTH;
        density = metrics.density;
    }

    public static float getRatio() {
        return ratio == 0 ? 1 : ratio;
    }

    public static float getDensity() {
        return density;
    }

    public static int getWindowWidth() {
        return WINDOW_WIDTH == -1 ? DEFAULT_WIDTH : WINDOW_WIDTH;
    }

    public static int getWindowHeight() {
        return WINDOW_HEIGHT == -1 ? DEFAULT_HEIGHT : WINDOW_HEIGHT;
    }

    public static String getCPU_ABI() {
        // On API 21 and later armeabi-v7a wins if it is listed anywhere, otherwise the first
        // supported ABI is returned; older releases check only the secondary ABI.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String abi : Build.SUPPORTED_ABIS) {
                if (abi.equals("armeabi-v7a"))
                    return abi;
            }
            return Build.SUPPORTED_ABIS[0];
        } else {
            if (Build.CPU_ABI2.equals("armeabi-v7a"))
                return Build.CPU_ABI2;
            return Build.CPU_ABI;
        }
    }
}
