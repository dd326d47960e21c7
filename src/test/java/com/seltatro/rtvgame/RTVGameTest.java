/*
 * Binds RTVGame to an IRTVService stub through Robolectric's bindService shadow, then plays the
 * TV's side by calling the IRTVGame the stub receives in ready. Service calls are logged as short
 * strings in calls. Handler and listener events go to events, and auth or purchase answers go to
 * results, so each test can compare the exact order of traffic in both directions. The setup's
 * looper idle must come before any use of game, since game is only set once the bind completes.
 */
package com.seltatro.rtvgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.KeyEvent;

import com.seltatro.rtvgame.players.RTVPlayersMulti;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The SDK a game runs on, bound to a TV service that records what the game asks of it. */
@RunWith(RobolectricTestRunner.class)
public class RTVGameTest {

    /**
     * Each IRTVService call in arrival order, as "verb client arg"; the first entry is always
     * "ready game-1" from the bind.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback answer as {slot index, RTVAuth or null, Error or null}.
     */
    private final List<Object[]> results = new ArrayList<>();
    /**
     * Null until the service's ready runs after the bind; every test drives the game side through
     * it.
     */
    private IRTVGame game;
    /**
     * Purchase info the game sent with its request; a test echoes it back to onPurchased to match
     * the answer to the request.
     */
    private String token;
    private RTVGame rtvGame;
    private RTVPlayers players;

    private final IRTVService.Stub service = new IRTVService.Stub() {
        public void ready(IRTVGame g, String id) { game = g; calls.add("ready " + id); }
        public void end(String id) { calls.add("end " + id); }
        // Only the first control is logged, so a test sees one control per require.
        public void require(String id, String client, String[] ctrls) { calls.add("require " + client + " " + ctrls[0]); }
        public void update(String id, String client, String json) { calls.add("update " + client + " " + json); }
        public void sloton(String id, String client, int slot) { calls.add("sloton " + client + " " + slot); }
        public void auth(String id, String client, int level) { calls.add("auth " + client + " " + level); }
        public void purchase(String id, String client, String sku, String info) { token = info; calls.add("purchase " + client + " " + sku); }
        public String reinstall(String id) { return ""; }
    };

    private final RTVPlayers.RTVPlayerHandler handler = new RTVPlayers.RTVPlayerHandler() {
        public void onRTVPlayerJoin(int index) { events.add("join " + index); }
        public void onRTVPlayerLeave(int index) { events.add("leave " + index); }
        public void onRTVPlayerKey(int index, String key, String params) { events.add("key " + index + " " + key + " " + params); }
    };

    private final RTVPlayers.RTVPlayerCallback callback = new RTVPlayers.RTVPlayerCallback() {
        public void onRTVPlayerResult(int index, RTVAuth auth, Error error) { results.add(new Object[]{index, auth, error}); }
    };

    @Before
    public void bind() {
        Application app = RuntimeEnvironment.getApplication();
        // A bindService to this component name now connects to the stub above instead of a real
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.seltatro.rtvservice.syntrol.SyntrolService"), service);
        // Two slots, so a third concurrent join is refused.
        players = new RTVPlayersMulti(handler, 2);
        rtvGame = new RTVGame("game-1", players, new RTVGameListener() {
            public void onRTVGameConnected() { events.add("connected"); }
            public void onRTVGameDisconnected() { }
            // ArrayList.add always returns true, so a close is both recorded and accepted.
            public boolean onRTVGameClose() { return events.add("close"); }
        });
        rtvGame.bind(app);
        // Runs the pending service connection, which calls ready (setting game) and then the
        // listener's connected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joiningPlayerTakesAFreeSlotAndLeavesIt() throws Exception {
        assertEquals(Collections.singletonList("ready game-1"), calls);
        assertEquals(Collections.singletonList("connected"), events);
        assertTrue(game.onJoin("a"));
        assertTrue(game.onJoin("b"));
        // Both slots are taken, so c is refused and gets no sloton.
        assertFalse(game.onJoin("c"));
        // Leaving frees slot 1 and reports leave 1 to the handler, with no call to the service.
        game.onLeave("a");
        assertTrue(game.onJoin("c"));
        assertEquals("[ready game-1, sloton a 1, sloton b 2, sloton c 1]", calls.toString());
        assertEquals("[connected, join 1, join 2, leave 1, join 1]", events.toString());
        // Unbinding tells the service the game has ended.
        rtvGame.unbind(RuntimeEnvironment.getApplication());
        assertEquals("end game-1", calls.get(calls.size() - 1));
    }

    @Test
    public void requireUpdateAndKeysReachTheRightSlot() throws Exception {
        // Requires made before anyone joins are held and sent as each client takes its slot: -1
        // goes to every slot, so a gets ctrl.all on slot 1, while b on slot 2 is logged with
        // ctrl.two.
        players.require(-1, "ctrl.all");
        players.require(2, "ctrl.two");
        game.onJoin("a");
        game.onJoin("b");
        // Update -1 reaches every joined client (a and b); update 1 reaches only a.
        players.update(-1, new JSONObject("{\"x\":1}"));
        players.update(1, new JSONObject("{\"y\":2}"));
        game.onKey("b", "com.seltatro.key.a", "{\"pressed\":\"1\"}");
        // A key from a client that holds no slot produces no handler event.
        game.onKey("nobody", "com.seltatro.key.a", "{\"pressed\":\"1\"}");
        players.addAndroidKeys(Collections.singletonMap(KeyEvent.KEYCODE_DPAD_UP, "com.seltatro.key.up"));
        // A mapped Android key becomes a handler key for player 1 with the mapped name; the false
        // argument gives pressed "0".
        assertTrue(players.mapAndroidKey(1, KeyEvent.KEYCODE_DPAD_UP, false));
        // An unmapped keycode returns false and sends nothing.
        assertFalse(players.mapAndroidKey(1, KeyEvent.KEYCODE_DPAD_DOWN, true));
        assertEquals("[ready game-1, sloton a 1, require a ctrl.all, sloton b 2, require b ctrl.two,"
                + " update a {\"x\":1}, update b {\"x\":1}, update a {\"y\":2}]", calls.toString());
        assertEquals("[connected, join 1, join 2, key 2 com.seltatro.key.a {\"pressed\":\"1\"},"
                + " key 1 com.seltatro.key.up {\"pressed\":\"0\"}]", events.toString());
    }

    @Test
    public void authAndPurchaseAnswersReachTheirCallback() throws Exception {
        game.onJoin("a");
        game.onJoin("b");
        players.auth(2, 1, callback);
        // The auth is for slot 2, so an answer from a (slot 1) does not reach the callback.
        game.onAuthenticated("a", 1, "{}");
        assertTrue(results.isEmpty());
        // b's answer yields an RTVAuth whose username comes from info.username and whose uuid
        // comes from the top-level uuid.
        game.onAuthenticated("b", 1, "{\"info\":{\"username\":\"bob\"},\"uuid\":\"u-b\"}");
        RTVAuth auth = (RTVAuth) results.get(0)[1];
        assertEquals(2, results.get(0)[0]);
        assertEquals("bob", auth.username);
        assertEquals("u-b", auth.uuid);
        assertNull(results.get(0)[2]);

        players.auth(1, 2, callback);
        // Slot 1 asked for level 2 but the answer has level 1, so the callback gets an Error.
        game.onAuthenticated("a", 1, "{}");
        assertTrue(results.get(1)[2] instanceof Error);

        players.purchase(1, "coin", callback);
        // A purchase answer with a different info string is ignored, leaving results at two.
        game.onPurchased("a", "another", null);
        assertEquals(2, results.size());
        game.onPurchased("a", token, null);
        assertTrue(((RTVAuth) results.get(2)[1]).checkPurchaseResult());
        assertTrue(calls.contains("auth b 1") && calls.contains("purchase a coin"));
    }
}
