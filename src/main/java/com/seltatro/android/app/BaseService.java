package com.seltatro.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the project's services: a log tag named after the concrete class, and no binder unless a
 * subclass serves one.
 */
public abstract class BaseService extends Service {

    public String tag() {
        return getClass().getSimpleName();
    }

    /**
     * Services here are only started; a client that binds to one receives no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
