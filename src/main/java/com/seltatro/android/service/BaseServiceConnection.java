package com.seltatro.android.service;

import android.content.Context;
import android.content.ServiceConnection;

/**
 * A connection that binds itself: register binds to its service, unregister unbinds.
 */
public abstract class BaseServiceConnection implements ServiceConnection {

    /**
     * Each register needs one unregister with the same context.
     */
    public abstract void register(Context context);

    public abstract void unregister(Context context);
}
