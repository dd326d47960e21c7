/*
 * Client side of UserInteraction: binds to the service and sends register, update and unregister
 * calls through its IUserInteraction proxy. Register and unregister always go through a
 * CommandWorker, which is resumed when the service connects and paused when it disconnects.
 * sendUpdate calls the service directly when connected, so it can return the result. A
 * RemoteException drops the service reference, and whenever the worker finds that reference null
 * it calls reconnect, which binds again with the context saved by register.
 */
package com.seltatro.rtvservice.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.seltatro.android.service.BaseHandler;
import com.seltatro.android.service.BaseServiceConnection;
import com.seltatro.rtvservice.ui.cursor.state.CursorState;
import com.seltatro.rtvservice.ui.screen.event.ScreenEvent;
import com.seltatro.ruulaitv.service.IUserInteraction;

/*
* user's behavior interaction service
* like tv screen or any other output device
* */
public class UserInteractionConnection extends BaseServiceConnection {
    private final static String TAG = UserInteractionConnection.class.getSimpleName();
    private CommandWorker worker = new CommandWorker(this);
    private IUserInteraction service;
    private Context context;

    @Override
    public void register(Context c) {
        c.bindService(new Intent(c, UserInteraction.class), this, Context.BIND_AUTO_CREATE);
        // The context is kept so reconnect can bind again; unregister clears it.
        context = c;
        worker.start();
    }

    /**
     * Rebinds with the saved context. Returns false if unregister has cleared it or if binding
     * throws; the exception is swallowed.
     */
    public boolean reconnect() {
        boolean result = false;
        if (context != null) {
            try {
                register(context);
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    @Override
    public void unregister(Context c) {
        try {
            c.unbindService(this);
        } catch (Exception e) {
            Log.w(TAG, "unbind service failed", e);
        }
        worker.exit();
        context = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "onServiceConnected");
        this.service = IUserInteraction.Stub.asInterface(service);
        worker.resume();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "onServiceDisconnected");
        this.service = null;
        worker.pause();
    }

    public void sendRegister(String tag) {
        worker.add(new HardwareCommand("register", tag));
    }

    /**
     * Registers the tag, then hands it the event once the registration has run.
     */
    public void sendRegister(String tag, ScreenEvent event) {
        sendRegister(tag);
        // The event is stored as the update command's CursorState.
        worker.add(new HardwareCommand("update", tag, event));
    }

    /**
     * When connected, the update is a direct call, and the state it returns is passed back. A
     * RemoteException clears the service and returns null with no retry. When not connected, the
     * update is queued for the worker and null is returned.
     */
    public CursorState sendUpdate(String tag, CursorState input) {
        CursorState state = null;
        if (service != null) {
            try {
                state = service.updateHardware(tag, input);
            } catch (RemoteException e) {
                service = null;
            }
        } else {
            worker.add(new HardwareCommand("update", tag, input));
        }
        return state;
    }

    public void sendUnregister(String tag) {
        worker.add(new HardwareCommand("unregister", tag));
    }

    static final class CommandWorker extends BaseHandler {
        private UserInteractionConnection connection;

        public CommandWorker(UserInteractionConnection c) {
            connection = c;
        }

        @Override
        public void process(Object obj) {
            HardwareCommand cmd = (HardwareCommand) obj;
            execute(cmd);
        }

        /**
         * A command is sent only if the service is set; otherwise it is dropped, not kept for
         * later, and unknown actions are ignored. After a RemoteException, or with no service,
         * reconnect is tried, which repeats register and so calls bindService again.
         */
        public void execute(HardwareCommand cmd) {
            if (connection.service != null) {
                try {
                    switch (cmd.action) {
                        // notify service
                        case "register":
                            connection.service.registerHardware(cmd.hardwareId);
                            break;
                        case "unregister":
                            connection.service.unregisterHardware(cmd.hardwareId);
                            break;
                        case "update":
                            connection.service.updateHardware(cmd.hardwareId, cmd.state);
                            break;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "update hardware failed", e);
                    connection.service = null;
                }
            }
            if (connection.service == null) {
                connection.reconnect();
            }
        }
    }

    static final class HardwareCommand {
        final String action;
        String hardwareId;
        /**
         * Null for register and unregister commands.
         */
        CursorState state;

        public HardwareCommand(String act, String id, CursorState s) {
            action = act;
            hardwareId = id;
            state = s;
        }

        public HardwareCommand(String act, String id) {
            action = act;
            hardwareId = id;
        }
    }
}
