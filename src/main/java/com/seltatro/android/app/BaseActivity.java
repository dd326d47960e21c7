package com.seltatro.android.app;

import android.app.Activity;

/**
 * Base of the project's activities: a log tag named after the concrete class.
 */
public class BaseActivity extends Activity {

    /**
     * Uses the runtime class, so each subclass logs under its own name.
     */
    public String tag() {
        return getClass().getSimpleName();
    }
}
