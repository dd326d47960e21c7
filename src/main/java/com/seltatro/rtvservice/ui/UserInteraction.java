/*
 * Bound service that exposes IUserInteraction and forwards each register, update and unregister
 * call to a HardwareAdapter. The adapter is created in onCreate and disposed in onDestroy. Every
 * binder method checks it first, so calls after destruction are ignored and updates then return
 * null.
 */
package com.seltatro.rtvservice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import com.seltatro.android.app.BaseService;
import com.seltatro.rtvservice.ui.cursor.state.CursorState;
import com.seltatro.ruulaitv.service.IUserInteraction;

/**
 * 与用户交互服务
 */

public class UserInteraction extends BaseService {
    private static final String TAG = UserInteraction.class.getSimpleName();
    /**
     * The only tag for which HardwareAdapter creates a controller.
     */
    public final static String TAG_CURSOR = "com.seltatro.tv.screen.touch";
    public final static String TAG_JOYSTICK = "com.seltatro.tv.screen.joystick";
    public final static String TAG_RUULAI_USERS = "com.seltatro.tv.screen.ruulaiusers";
    /**
     * Package-private so HardwareAdapter.MessageHandler can read it; null before onCreate and
     * after onDestroy.
     */
    HardwareAdapter adapter;
    WindowManager wm;

    private IUserInteraction.Stub binder = new IUserInteraction.Stub() {
        @Override
        public void registerHardware(String tag) {
            if (adapter != null) {
                adapter.registerHardware(tag);
            }
        }

        @Override
        public CursorState updateHardware(String tag, CursorState state) {
            Log.d(tag(), "updateHardware");
            CursorState r = null;
            if (adapter != null) {
                r = adapter.updateHardware(tag, state);
            }
            return r;
        }

        @Override
        public void unregisterHardware(String tag) {
            if (adapter != null) {
                adapter.unregisterHardware(tag);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        adapter = new HardwareAdapter(this, wm);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Dispose runs before the field is cleared, so every controller is unbound first. Clearing
        // it then turns queued handler messages and later binder calls into no-ops.
        if (adapter != null) {
            adapter.dispose();
            adapter = null;
        }
        wm = null;
        super.onDestroy();
    }
}
