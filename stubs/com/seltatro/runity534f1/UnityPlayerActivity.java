// Stands in for the Unity 5.3.4f1 player activity: the Unity runtime is not to be had, it says what it would play.
package com.seltatro.runity534f1;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity {

    private static final String TAG = UnityPlayerActivity.class.getSimpleName();

    /** Data scheme:uuid; the game is the packed <path><uuid>.zip. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "play " + getIntent().getData() + " from " + getIntent().getStringExtra("path"));
    }
}
