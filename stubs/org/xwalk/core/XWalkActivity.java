// Stands in for Crosswalk's XWalkActivity: ready once the Crosswalk core library (copied by RHtml5LoadService) is loaded.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;

public abstract class XWalkActivity extends Activity {

    private static final String TAG = XWalkActivity.class.getSimpleName();
    private boolean ready = false;

    protected abstract void onXWalkReady();

    @Override
    protected void onResume() {
        super.onResume();
        if (!ready) {
            File core = new File(getDir("xwalkcore", Context.MODE_PRIVATE), "libxwalkcore.so");
            // A missing core is only logged, with no dialog, and checked again next resume.
            if (!core.isFile()) {
                Log.e(TAG, "Crosswalk core missing: " + core);
                return;
            }
            System.load(core.getAbsolutePath());
            ready = true;
            onXWalkReady();
        }
    }
}
