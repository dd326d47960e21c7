// Stands in for RetroArch's RetroActivityFuture with the joypad hook of the project's libretroarch-jni: the core is loaded, input is logged.
package com.retroarch.browser.retroactivity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class RetroActivityFuture extends Activity {

    private static final String TAG = RetroActivityFuture.class.getSimpleName();

    /** Extras: ROM, LIBRETRO (the core library), CONFIGFILE, DATADIR. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String core = getIntent().getStringExtra("LIBRETRO");
        System.load(core);
        Log.i(TAG, "run " + getIntent().getStringExtra("ROM") + " on " + core
                + " with " + getIntent().getStringExtra("CONFIGFILE"));
    }

    /** A libretro joypad button (id) of a port goes down or up. */
    public void sendRetroKey(int port, int id, boolean pressed) {
        Log.i(TAG, "key " + port + " " + id + " " + (pressed ? "down" : "up"));
    }
}
