// Stands in for PPSSPP's NativeApp (the emulator's input natives): input is logged.
package org.ppsspp.ppsspp;

import android.util.Log;

/**
 * Only logs input, reaching no emulator; key calls always return true.
 */
public class NativeApp {

    private static final String TAG = NativeApp.class.getSimpleName();

    public static boolean keyDown(int deviceId, int key, boolean isRepeat) {
        Log.i(TAG, "keyDown " + deviceId + " " + key + (isRepeat ? " repeat" : ""));
        return true;
    }

    public static boolean keyUp(int deviceId, int key) {
        Log.i(TAG, "keyUp " + deviceId + " " + key);
        return true;
    }

    public static void joystickAxis(int deviceId, int axis, float value) {
        Log.i(TAG, "joystickAxis " + deviceId + " " + axis + " " + value);
    }
}
