// Stands in for PPSSPP's NativeActivity, as the project's PPSSPP build has it (start paths set before onCreate, its renderer open to the subclass).
package org.ppsspp.ppsspp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.seltatro.rppsspp.PpssppRenderer;

public class NativeActivity extends Activity {

    private static final String TAG = NativeActivity.class.getSimpleName();

    protected PpssppRenderer nativeRenderer;
    private String shortcutParam;
    private String externalPath;

    /** The disc image the emulator boots. */
    public void setShortcutParam(String shortcutParam) {
        this.shortcutParam = shortcutParam;
    }

    /** Where the emulator keeps its PSP folder (saves, ppsspp.ini). */
    public void setExternalPath(String externalPath) {
        this.externalPath = externalPath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only logs the paths, while PPSSPP's onCreate also starts the native core.
        Log.i(TAG, "boot " + shortcutParam + " with " + externalPath + "PSP");
        nativeRenderer = new PpssppRenderer(this);
    }

    /** Commands the emulator core posts to the UI. */
    public boolean processCommand(String command, String params) {
        Log.i(TAG, "command " + command + " " + params);
        if ("toast".equals(command)) {
            Toast.makeText(this, params, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
