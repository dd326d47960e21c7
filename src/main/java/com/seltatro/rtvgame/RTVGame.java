/*
 * Connects a running game to the TV service over Binder. bind resolves the service's package and
 * binds to it. onServiceConnected registers the IRTVGame stub with service.ready under gameId, and
 * the stub forwards each phone event to RTVPlayers or, for close, to the listener. The constructor
 * attaches players to this game, so it runs before any binding. unbind sends end while still bound
 * and then unbinds; service and bound are the state the two share.
 */
package com.seltatro.rtvgame;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.seltatro.rtvgame.screenshot.OnScreenshotListener;
import com.seltatro.utils.Util;

/**
 * A running game's link to the TV service: binds IRTVService, tells it the game (by its uuid) is
 * ready, and hands what the phones do to the game's players and listener.
 */
public class RTVGame {

    private static final String TAG = RTVGame.class.getSimpleName();

    final String gameId;
    private final RTVPlayers players;
    private final RTVGameListener listener;
    private OnScreenshotListener screenshotListener;
    IRTVService service;
    private boolean bound;

    /**
     * Calls from the service arrive on Binder threads, and each one only delegates.
     */
    private final IRTVGame.Stub game = new IRTVGame.Stub() {
        @Override
        public int playerCount() {
            return players.count();
        }

        @Override
        public int playerLimit() {
            return players.limit();
        }

        @Override
        public boolean onJoin(String client) {
            return players.join(client);
        }

        @Override
        public void onLeave(String client) {
            players.leave(client);
        }

        @Override
        public void onKey(String client, String key, String params) {
            players.key(client, key, params);
        }

        @Override
        public void onAuthenticated(String client, int permission, String profile) {
            players.authenticated(client, permission, profile);
        }

        @Override
        public void onPurchased(String client, String token, String error) {
            players.purchased(client, token, error);
        }

        @Override
        public void onClose(String client) {
            // Any one client's close goes to the listener, which closes the whole game; the client
            // name is not passed on.
            listener.onRTVGameClose();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IRTVService.Stub.asInterface(binder);
            // When the binder yields no interface, the method returns and the listener never hears
            // of a connection.
            if (service == null) {
                return;
            }
            try {
                // A failed ready is only logged; the listener is told it is connected either way.
                service.ready(game, gameId);
            } catch (RemoteException e) {
                Log.e(TAG, "ready " + gameId, e);
            }
            listener.onRTVGameConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared here; bound stays true, so unbind still calls
            // unbindService.
            service = null;
            listener.onRTVGameDisconnected();
        }
    };

    public RTVGame(String gameId, RTVPlayers players, RTVGameListener listener) {
        this.gameId = gameId;
        this.players = players;
        this.listener = listener;
        players.attach(this);
    }

    public void setOnScreenshotListener(OnScreenshotListener screenshotListener) {
        this.screenshotListener = screenshotListener;
    }

    public void bind(Context context) {
        Intent intent = new Intent(IRTVService.class.getName());
        try {
            // A NullPointerException from resolving or binding is logged and leaves bound
            // unchanged, so a first failed bind makes unbind skip unbindService.
            intent.setPackage(Util.resolveService(context, intent).serviceInfo.packageName);
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /** Ends the game on the TV side and lets the service go; harmless when not bound. */
    public void unbind(Context context) {
        if (service != null) {
            try {
                // end goes out before unbindService, while the connection still stands.
                service.end(gameId);
            } catch (RemoteException e) {
                Log.e(TAG, "end " + gameId, e);
            }
            service = null;
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    /** Asks the service to install the game again; "" (also on failure) means close the game. */
    public String reinstall() {
        try {
            // With no service connected, the answer is "" and no call is made.
            return service != null ? service.reinstall(gameId) : "";
        } catch (RemoteException e) {
            Log.e(TAG, "reinstall " + gameId, e);
            return "";
        }
    }
}
