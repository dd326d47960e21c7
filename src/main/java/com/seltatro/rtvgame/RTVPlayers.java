/*
 * Seats phones in numbered slots for a game, passes their joins, leaves and keys to the handler,
 * and sends each phone the controller and update params the game set. RTVGame calls attach first,
 * then join, leave, key, authenticated and purchased as service events arrive. The game calls
 * require, update, auth and purchase, which go out through the service held by the attached game.
 * require and update values are stored per slot or for all slots, so join replays them to each
 * newcomer. auth and purchase park a Pending that authenticated or purchased later takes out to
 * answer the callback.
 */
package com.seltatro.rtvgame;

import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The phones playing a game, each in a slot numbered from 1. A slot index below 1 (such as -1)
 * means every slot. What the game requires and updates is kept and sent to a phone when it joins.
 */
public abstract class RTVPlayers {

    private static final String TAG = RTVPlayers.class.getSimpleName();
    /**
     * Map key for a value meant for every slot; remember turns any index below 1 into it.
     */
    private static final int ALL = -1;

    public interface RTVPlayerHandler {
        void onRTVPlayerJoin(int index);

        void onRTVPlayerLeave(int index);

        /** params is the key's JSON object, such as {"pressed":"1"}. */
        void onRTVPlayerKey(int index, String key, String params);
    }

    public interface RTVPlayerCallback {
        void onRTVPlayerResult(int index, RTVAuth auth, Error error);
    }

    private static class Pending {
        final int index;
        final int level;
        final RTVPlayerCallback callback;

        Pending(int index, int level, RTVPlayerCallback callback) {
            this.index = index;
            this.level = level;
            this.callback = callback;
        }
    }

    private final RTVPlayerHandler handler;
    private RTVGame game;
    // slot -> client
    private final Map<Integer, String> clients = new HashMap<>();
    /**
     * Controller id per slot, or under ALL for every slot; through valueFor a slot's own entry
     * wins over the ALL one.
     */
    private final Map<Integer, String> ctrlers = new HashMap<>();
    /**
     * Update params stored the same way as ctrlers; a phone that joins gets its slot's entry or
     * else the ALL one.
     */
    private final Map<Integer, JSONObject> updates = new HashMap<>();
    private final Map<Integer, String> androidKeys = new HashMap<>();
    /**
     * One pending auth per slot, taken out by authenticated or by leave.
     */
    private final Map<Integer, Pending> auths = new HashMap<>();
    // purchase token -> request
    private final Map<String, Pending> purchases = new HashMap<>();

    protected RTVPlayers(RTVPlayerHandler handler) {
        this.handler = handler;
    }

    /** How many slots the game has. */
    public abstract int limit();

    public int count() {
        return clients.size();
    }

    public void require(int index, String ctrlerId) {
        index = remember(ctrlers, index, ctrlerId);
        for (int slot : slots(index)) {
            sendRequire(slot);
        }
    }

    public void update(int index, JSONObject params) {
        index = remember(updates, index, params);
        for (int slot : slots(index)) {
            sendUpdate(slot);
        }
    }

    /**
     * Answers at once with an error when the slot is empty or no service is attached; otherwise
     * the request waits in auths for authenticated.
     */
    public void auth(int index, int level, RTVPlayerCallback callback) {
        String client = clients.get(index);
        IRTVService service = service();
        if (client == null || service == null) {
            callback.onRTVPlayerResult(index, null, new Error("no player in slot " + index));
            return;
        }
        // Stored before the remote call so an answer arriving through authenticated finds it;
        // taken back out if the call throws.
        auths.put(index, new Pending(index, level, callback));
        try {
            service.auth(game.gameId, client, level);
        } catch (RemoteException e) {
            auths.remove(index);
            callback.onRTVPlayerResult(index, null, new Error(e.getMessage()));
        }
    }

    public void purchase(int index, String itemId, RTVPlayerCallback callback) {
        String client = clients.get(index);
        IRTVService service = service();
        if (client == null || service == null) {
            purchaseResult(new Pending(index, 0, callback), null, "no player in slot " + index);
            return;
        }
        String token;
        try {
            // The token is JSON naming the slot, the item and a random order id, such as
            // {"player":2,"item":"gem","order":"..."}; it keys purchases and comes back in
            // purchased. If building it fails, a bare random UUID is used instead.
            token = new JSONObject().put("player", index).put("item", itemId)
                    .put("order", UUID.randomUUID().toString()).toString();
        } catch (JSONException e) {
            token = UUID.randomUUID().toString();
        }
        // Registered before the remote call; if the call throws, it is removed and answered with
        // the exception text.
        purchases.put(token, new Pending(index, 0, callback));
        try {
            service.purchase(game.gameId, client, itemId, token);
        } catch (RemoteException e) {
            purchaseResult(purchases.remove(token), token, String.valueOf(e));
        }
    }

    /** Android key codes that stand for phone keys; adding the same map again changes nothing. */
    public void addAndroidKeys(Map<Integer, String> keys) {
        // A later map overwrites the names of key codes it shares with an earlier one.
        androidKeys.putAll(keys);
    }

    /** A local key goes the way of a phone's key; false when the key code has no name. */
    public boolean mapAndroidKey(int player, int keyCode, boolean down) {
        String key = androidKeys.get(keyCode);
        if (key == null) {
            return false;
        }
        // The params copy the shape of a phone's key JSON, "1" for down and "0" for up; player is
        // passed on as the slot number unchanged.
        handler.onRTVPlayerKey(player, key, down ? "{\"pressed\":\"1\"}" : "{\"pressed\":\"0\"}");
        return true;
    }

    // called by RTVGame

    void attach(RTVGame game) {
        // A new game starts with no players and drops pending auths and purchases without
        // answering them; ctrlers, updates and androidKeys are kept and replayed to phones that
        // join later.
        this.game = game;
        clients.clear();
        auths.clear();
        purchases.clear();
    }

    /** Gives the client a free slot (or the one it holds); false when every slot is taken. */
    boolean join(String client) {
        // A seated client keeps its slot; otherwise the loop stops at the lowest free slot, e.g.
        // with limit 4 and slots 1 and 3 taken, slot 2.
        int slot = slotOf(client);
        for (int i = 1; slot < 0 && i <= limit(); i++) {
            if (!clients.containsKey(i)) {
                slot = i;
            }
        }
        if (slot < 0) {
            return false;
        }
        // The seat is taken before sloton tells the service; a RemoteException there is only
        // logged and the join goes on.
        clients.put(slot, client);
        try {
            service().sloton(game.gameId, client, slot);
        } catch (RemoteException e) {
            Log.e(TAG, "sloton " + client, e);
        }
        // The handler hears of the join before the stored controller and update are sent to the
        // phone.
        handler.onRTVPlayerJoin(slot);
        sendRequire(slot);
        sendUpdate(slot);
        return true;
    }

    void leave(String client) {
        int slot = slotOf(client);
        // slotOf gives -1 for a client that is not seated, so such a leave is ignored.
        if (slot > 0) {
            clients.remove(slot);
            auths.remove(slot);
            handler.onRTVPlayerLeave(slot);
        }
    }

    void key(String client, String key, String params) {
        int slot = slotOf(client);
        if (slot > 0) {
            handler.onRTVPlayerKey(slot, key, params);
        }
    }

    void authenticated(String client, int level, String profile) {
        // An unknown client gives slot -1, under which no auth is ever stored, so the reply is
        // ignored.
        Pending pending = auths.remove(slotOf(client));
        if (pending == null) {
            return;
        }
        // A granted level below the one asked for is an error: asked 2, granted 1 gives "auth
        // level 1 < 2".
        if (level < pending.level) {
            pending.callback.onRTVPlayerResult(pending.index, null, new Error("auth level " + level + " < " + pending.level));
            return;
        }
        try {
            pending.callback.onRTVPlayerResult(pending.index, RTVAuth.fromProfile(profile), null);
        } catch (JSONException e) {
            pending.callback.onRTVPlayerResult(pending.index, null, new Error(e.getMessage()));
        }
    }

    void purchased(String client, String token, String error) {
        // Looked up by token rather than slot, so a reply still reaches its callback after the
        // phone has left.
        Pending pending = purchases.remove(token);
        if (pending != null) {
            purchaseResult(pending, token, error);
        }
    }

    /** A purchase always answers with an RTVAuth; the error is given in both when it failed. */
    private static void purchaseResult(Pending pending, String token, String error) {
        pending.callback.onRTVPlayerResult(pending.index, RTVAuth.purchased(token, error),
                error != null ? new Error(error) : null);
    }

    private IRTVService service() {
        return game != null ? game.service : null;
    }

    private int slotOf(String client) {
        // Linear scan of the seated clients; -1 when the client holds no slot.
        for (Map.Entry<Integer, String> entry : clients.entrySet()) {
            if (entry.getValue().equals(client)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /** Keeps value for the slot, or for every slot (dropping the single ones); gives the key used. */
    private <T> int remember(Map<Integer, T> values, int index, T value) {
        // An all-slot value clears the per-slot ones so none of them overrides it: update(2, a)
        // then update(0, b) leaves only {-1: b}, and slot 2 then gets b.
        if (index < 1) {
            index = ALL;
            values.clear();
        }
        values.put(index, value);
        return index;
    }

    private Iterable<Integer> slots(int index) {
        if (index == ALL) {
            // A copy of the seated slots, so the send loop does not walk the live key set.
            return new ArrayList<>(clients.keySet());
        }
        // A single slot is sent to only while seated; otherwise the value just waits for a join
        // there.
        return clients.containsKey(index) ? Collections.singletonList(index) : Collections.<Integer>emptyList();
    }

    private <T> T valueFor(Map<Integer, T> values, int slot) {
        // The slot's own entry when present, even if it is null; otherwise the ALL entry.
        return values.containsKey(slot) ? values.get(slot) : values.get(ALL);
    }

    private void sendRequire(int slot) {
        String ctrler = valueFor(ctrlers, slot);
        IRTVService service = service();
        if (ctrler == null || service == null) {
            return;
        }
        try {
            service.require(game.gameId, clients.get(slot), new String[]{ctrler});
        } catch (RemoteException e) {
            Log.e(TAG, "require " + slot, e);
        }
    }

    private void sendUpdate(int slot) {
        // Nothing is sent when neither the slot nor ALL has an entry; a stored null params goes
        // out as "{}".
        if (!updates.containsKey(slot) && !updates.containsKey(ALL)) {
            return;
        }
        JSONObject params = valueFor(updates, slot);
        IRTVService service = service();
        if (service == null) {
            return;
        }
        try {
            service.update(game.gameId, clients.get(slot), params != null ? params.toString() : "{}");
        } catch (RemoteException e) {
            Log.e(TAG, "update " + slot, e);
        }
    }
}
