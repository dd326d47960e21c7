// Stands in for the ONScripter (SDL) port's AudioThread: the native mixer opens no track here, so there is nothing to pause.
package jp.dorvavia.onscripter;

import android.app.Activity;

public class AudioThread {

    public AudioThread(Activity activity) {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
