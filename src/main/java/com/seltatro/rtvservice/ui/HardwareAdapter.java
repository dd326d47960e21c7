/*
 * Keeps one cursor controller per hardware tag and drives it through a Handler. Register, update
 * and unregister requests are posted as messages and run on the thread whose Looper created the
 * adapter; updateHardware also computes a result at once on the caller's thread. The drivers map
 * is shared between these threads: the handler writes it under a lock on the map, and
 * updateHardware reads it under the same lock. Controllers are bound on register, updated for each
 * queued update, and unbound on unregister or dispose.
 */
package com.seltatro.rtvservice.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.seltatro.rtvservice.ui.cursor.CursorController;
import com.seltatro.rtvservice.ui.cursor.MouseCursorController;
import com.seltatro.rtvservice.ui.cursor.state.CountdownState;
import com.seltatro.rtvservice.ui.cursor.state.CursorState;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 硬件交互适配器
 */

public class HardwareAdapter {
    private final static String TAG = HardwareAdapter.class.getSimpleName();
    /**
     * It is created without a Looper argument, so it uses the Looper of the thread that constructs
     * this adapter; UserInteraction does this in onCreate.
     */
    MessageHandler handler;
    HashMap<String, CursorController> drivers = new HashMap<>();
    WindowManager windowManager;

    public HardwareAdapter(UserInteraction interaction, WindowManager wm) {
        handler = new MessageHandler(interaction);
        windowManager = wm;
    }

    public void registerHardware(String tag) {
        handler.obtainMessage(MessageHandler.REGISTER_HARDWARE, new HardwareMessage(tag)).sendToTarget();
    }

    /**
     * Runs the controller's calculate on the calling thread and returns that result, then queues
     * the same input for onUpdate on the handler thread. A null input, or a tag with no registered
     * controller, queues nothing and returns null.
     */
    public CursorState updateHardware(String tag, CursorState input) {
        CursorState result = null;
        CursorController foundDriver;
        // read under the lock that the handler's register and unregister write under
        synchronized (drivers) {
            foundDriver = drivers.get(tag);
        }
        if (input != null && foundDriver != null) {
            result = foundDriver.calculate(windowManager, input);
            // A countdown that has reached zero drops every update still queued, for all tags, so
            // the final state posted just below is the last one applied. With remaining 0, for
            // example, pending updates carrying remaining 2 and 1 are discarded.
            if (input instanceof CountdownState) {
                CountdownState c = (CountdownState) input;
                if (c.remaining <= 0) {
                    handler.removeMessages(MessageHandler.UPDATE_HARDWARE);
                }
            }
            handler.obtainMessage(MessageHandler.UPDATE_HARDWARE, new HardwareMessage(tag, input)).sendToTarget();
        }
        return result;
    }

    public void unregisterHardware(String tag) {
        handler.obtainMessage(MessageHandler.UNREGISTER_HARDWARE, new HardwareMessage(tag)).sendToTarget();
    }

    /**
     * Unbinds every controller, then empties the map; UserInteraction.onDestroy calls it.
     */
    public void dispose() {
        Log.d(TAG, "dispose");
        for (CursorController driver : drivers.values()) {
            driver.onUnbind(windowManager);
        }
        synchronized (drivers) {
            drivers.clear();
        }
    }

    static final class HardwareMessage {
        public HardwareMessage(String tag) {
            hardwareId = tag;
        }

        public HardwareMessage(String tag, CursorState input) {
            hardwareId = tag;
            state = input;
        }

        String hardwareId;
        /**
         * Null for register and unregister messages.
         */
        CursorState state;
    }

    /**
     * Holds the service only weakly, so queued messages do not keep it reachable; once it is gone,
     * messages are ignored.
     */
    static final class MessageHandler extends Handler {
        protected final static int REGISTER_HARDWARE = 0;
        protected final static int UPDATE_HARDWARE = 1;
        protected final static int UNREGISTER_HARDWARE = 2;

        private WeakReference<UserInteraction> interactionRef;

        protected MessageHandler(UserInteraction interaction) {
            interactionRef = new WeakReference<UserInteraction>(interaction);
        }

        @Override
        public void handleMessage(Message msg) {
            final UserInteraction interaction = interactionRef.get();
            // The service's adapter is null after onDestroy; a message still queued then is dropped.
            if (interaction != null && interaction.adapter != null) {
                final HardwareMessage hardwareMessage = (HardwareMessage) msg.obj;
                final HardwareAdapter hardwareAdapter = interaction.adapter;
                switch (msg.what) {
                    case REGISTER_HARDWARE:
                        synchronized (hardwareAdapter.drivers) {
                            // A tag already present is left as it is. Only TAG_CURSOR gets a
                            // controller, a MouseCursorController; for any other tag nothing is
                            // stored and nothing is bound.
                            if (!hardwareAdapter.drivers.containsKey(hardwareMessage.hardwareId)) {
                                CursorController original = null;
                                if (hardwareMessage.hardwareId.equals(UserInteraction.TAG_CURSOR)) {
                                    MouseCursorController driver = new MouseCursorController(interaction);
                                    original = hardwareAdapter.drivers.put(hardwareMessage.hardwareId, driver);
                                }
                                if (original != null) {
                                    original.onUnbind(hardwareAdapter.windowManager);
                                }
                                CursorController driver = hardwareAdapter.drivers.get(hardwareMessage.hardwareId);
                                if (driver != null) {
                                    driver.onBind(hardwareAdapter.windowManager);
                                }
                            }
                        }
                        break;
                    case UPDATE_HARDWARE: {
                        CursorController driver = hardwareAdapter.drivers.get(hardwareMessage.hardwareId);
                        if (driver != null) {
                            driver.onUpdate(hardwareAdapter.windowManager, hardwareMessage.state);
                        }
                    }
                    break;
                    case UNREGISTER_HARDWARE:
                        synchronized (hardwareAdapter.drivers) {
                            // Removing an unknown tag does nothing; a controller that is removed
                            // is unbound.
                            CursorController driver = hardwareAdapter.drivers.remove(hardwareMessage.hardwareId);
                            if (driver != null) {
                                driver.onUnbind(hardwareAdapter.windowManager);
                            }
                        }
                        break;
                }
            }
        }
    }
}
