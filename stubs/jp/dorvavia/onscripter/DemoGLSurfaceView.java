// Stands in for the ONScripter (SDL) port's DemoGLSurfaceView: keys go to ONScripter, what reaches the engine is logged.
package jp.dorvavia.onscripter;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;

public class DemoGLSurfaceView extends SurfaceView {

    private static final String TAG = DemoGLSurfaceView.class.getSimpleName();

    public DemoGLSurfaceView(Activity activity) {
        super(activity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ONScripter.getONScripter().onAndroidKey(keyCode, true);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        ONScripter.getONScripter().onAndroidKey(keyCode, false);
        return true;
    }

    /** state as the port's native side takes it (see ONScripter.onRTVPlayerKey). */
    public void nativeKey(int keyCode, int state) {
        // Only logs here; in the port this is native and passes the key to the engine.
        Log.i(TAG, "nativeKey " + keyCode + " " + state);
    }

    public void onPause() {
        Log.i(TAG, "pause");
    }

    public void onResume() {
        Log.i(TAG, "resume");
    }

    public void onStop() {
        Log.i(TAG, "stop");
    }

    public void exitApp() {
        Log.i(TAG, "exit");
    }
}
