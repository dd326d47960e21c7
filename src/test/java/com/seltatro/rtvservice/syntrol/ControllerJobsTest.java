/*
 * Runs the whole program under Robolectric with shadowed services and Bluetooth, and drives it as
 * a phone would. The touch cursor is driven over a loopback socket to the command port, and a
 * shadowed Bluetooth socket carries the same JSON messages. setUp launches the system and waits
 * for the center screen, and each test then polls with runUntil while the system runs. send frames
 * a message under the current client uuid. next reads into the shared received buffer, splits at
 * "};" and skips other actions.
 */
package com.seltatro.rtvservice.syntrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

import com.seltatro.rtvgame.RTVGame;
import com.seltatro.rtvgame.RTVGameListener;
import com.seltatro.rtvgame.RTVPlayers;
import com.seltatro.rtvgame.players.RTVPlayersMulti;
import com.seltatro.rtvservice.ui.UserInteraction;
import com.seltatro.ruulaitv.service.IUserInteraction;
import com.seltatro.start.AndroidSystem;
import com.seltatro.start.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Phone controllers beyond the command channel, from the program's start: the touch cursor and Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidSystem.Services.class, AndroidSystem.Bluetooth.class},
        qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ControllerJobsTest {
    private Backend backend;
    private AndroidSystem system;
    private final Application app = RuntimeEnvironment.getApplication();
    // Text read from the TV but not yet taken as a message; it persists across next calls, so
    // bytes past one message's "};" stay for the next call.
    private final StringBuilder received = new StringBuilder();
    // send puts this into every message; the Bluetooth test switches it to tc-2 for its second
    // controller.
    private String client = "tc-1";

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        system = AndroidSystem.get();
        // listening is static, so it is cleared before launch; otherwise a listener from an
        // earlier test could satisfy the Bluetooth test's wait at once.
        AndroidSystem.Bluetooth.listening = null;
        system.launch();
        // Waits up to 30 s until the screen shows the "IP地址 : " text, which setUp treats as the
        // program having started.
        assertTrue(system.runUntil(() -> system.screenText().contains("IP地址 : "), 30000));
    }

    @After
    public void tearDown() throws Exception {
        system.stopAll();
        backend.stop();
    }

    @Test
    public void screenMovesTheCursorBetweenReadyAndEnd() throws Exception {
        // port() reads 0 until the service publishes its first connection entry with a cport, so
        // the socket is opened only after that.
        assertTrue(system.runUntil(() -> port() > 0, 10000));
        Socket phone = new Socket("127.0.0.1", port());
        try {
            InputStream in = phone.getInputStream();
            OutputStream out = phone.getOutputStream();
            send(out, "register", "{\"profile\":{}}");
            assertEquals("success", next(in, "register").getJSONObject("detail").getString("result"));

            // a game becomes ready through the SDK, as a game does: the cursor shows in the middle
            RTVGame game = new RTVGame("game-1", new RTVPlayersMulti(new RTVPlayers.RTVPlayerHandler() {
                public void onRTVPlayerJoin(int index) { }
                public void onRTVPlayerLeave(int index) { }
                public void onRTVPlayerKey(int index, String key, String params) { }
            }, 2), new RTVGameListener() {
                public void onRTVGameConnected() { }
                public void onRTVGameDisconnected() { }
                public boolean onRTVGameClose() { return true; }
            });
            game.bind(app);
            // The cursor window is expected to appear only after the game binds through the SDK.
            assertTrue(system.runUntil(() -> cursor() != null, 10000));
            Point size = new Point();
            ((WindowManager) app.getSystemService(WindowManager.class)).getDefaultDisplay().getSize(size);

            // The touch point is an offset from the screen center: with a display 1920 wide, x 10
            // is expected back as 960 + 10 = 970, and y -5 as size.y / 2 - 5.
            send(out, "screen", "{\"token\":\"s1\",\"info\":{\"touch\":{\"press\":1,\"pt\":{\"x\":10,\"y\":-5}}}}");
            JSONObject back = next(in, "callback").getJSONObject("detail");
            assertEquals("s1", back.getString("token"));
            assertEquals(size.x / 2 + 10, back.getJSONObject("info").getInt("x"));
            assertEquals(size.y / 2 - 5, back.getJSONObject("info").getInt("y"));
            // One step runs before the window is read, so its layout params already carry the
            // moved position.
            system.step();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) cursor().getLayoutParams();
            // lp.x is the window's left edge, so the cursor's center is lp.x + lp.width / 2, which
            // must equal the x the callback reported.
            assertEquals(size.x / 2 + 10, lp.x + lp.width / 2);

            // the cursor stays on the screen
            send(out, "screen", "{\"token\":\"s2\",\"info\":{\"touch\":{\"press\":0,\"pt\":{\"x\":-99999,\"y\":99999}}}}");
            // press 0 still gets a callback; the offsets far past each edge come back clamped to
            // the first column, 0, and the last row, size.y - 1.
            back = next(in, "callback").getJSONObject("detail").getJSONObject("info");
            assertEquals(0, back.getInt("x"));
            assertEquals(size.y - 1, back.getInt("y"));

            // the game's end takes the cursor away; a touch then gets no answer (hi's comes first)
            game.unbind(app);
            // unbind ends the game, and the cursor window is expected to be removed within 10 s.
            assertTrue(system.runUntil(() -> cursor() == null, 10000));
            send(out, "screen", "{\"token\":\"s3\",\"info\":{\"touch\":{\"press\":1,\"pt\":{\"x\":1,\"y\":1}}}}");
            // next skips only other actions, so if touch s3 had been answered its callback would
            // come first with token s3 and the h1 check would fail.
            send(out, "hi", "{\"token\":\"h1\"}");
            assertEquals("h1", next(in, "callback").getJSONObject("detail").getString("token"));
        } finally {
            phone.close();
        }
    }

    @Test
    public void bluetoothControllerSpeaksTheJsonProtocol() throws Exception {
        // Starting the service with this action is what makes it open a Bluetooth listener.
        app.startService(new Intent("com.seltatro.rtvservice.syntrol.ACTION_ENABLE_BLUETOOTH").setPackage(app.getPackageName()));
        assertTrue(system.runUntil(() -> AndroidSystem.Bluetooth.listening != null, 10000));
        // The listener's UUID is expected to be the service's own UUID.
        assertEquals(SyntrolService.getInstance().getUUID(), AndroidSystem.Bluetooth.uuid.toString());

        // The shadow simulates a device connecting to the listening server socket and returns the
        // accepted socket.
        BluetoothSocket socket = shadowOf(AndroidSystem.Bluetooth.listening)
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        // The feeder is the socket's input as the TV reads it, so writes here reach the service;
        // the sink collects what the TV writes back.
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        InputStream in = shadowOf(socket).getOutputStreamSink();

        // Over Bluetooth, a greeting is sent only in answer to this connect.
        send(out, "connect", "{}");
        JSONObject greeting = next(in, "greeting").getJSONObject("detail");
        assertEquals(SyntrolService.getInstance().getUUID(), greeting.getString("host_uuid"));
        assertNotNull(greeting.getJSONArray("host_connections").getJSONObject(0).getJSONObject("bluetooth"));

        send(out, "register", "{\"profile\":{}}");
        assertEquals("success", next(in, "register").getJSONObject("detail").getString("result"));
        assertNotNull(SyntrolService.getInstance().findClient("tc-1"));
        send(out, "hi", "{\"token\":\"b1\"}");
        assertEquals("b1", next(in, "callback").getJSONObject("detail").getString("token"));
        // The message ends with 中 (3 UTF-8 bytes) followed by "}};, so its last 5 bytes are the
        // final byte of 中 and those 4 characters; the split cuts inside the character and holds
        // back the terminator.
        byte[] hi = ("{\"time\":1,\"client_uuid\":\"tc-1\",\"action\":\"hi\",\"detail\":{\"token\":\"中\"}};").getBytes("UTF-8");
        out.write(hi, 0, hi.length - 5);
        out.flush();
        // Pauses so the first part is read on its own before the rest arrives.
        Thread.sleep(300);
        out.write(hi, hi.length - 5, 5);
        out.flush();
        // The token arriving whole shows the two parts were joined before decoding.
        assertEquals("中", next(in, "callback").getJSONObject("detail").getString("token"));

        // the controller goes away: it leaves, and the TV listens for the next one
        AndroidSystem.Bluetooth.listening = null;
        // listening was cleared just before, so the next wait passes only on a listener opened
        // after this controller's stream ends.
        out.close();
        // Closing the input is expected to drop client tc-1.
        assertTrue(system.runUntil(() -> SyntrolService.getInstance().findClient("tc-1") == null, 10000));
        // A new listener shows the TV listens again for the next controller.
        assertTrue(system.runUntil(() -> AndroidSystem.Bluetooth.listening != null, 10000));
        socket = shadowOf(AndroidSystem.Bluetooth.listening)
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
        out = shadowOf(socket).getInputStreamFeeder();
        in = shadowOf(socket).getOutputStreamSink();
        // received still holds text from the old socket's sink; clearing it keeps that text out of
        // the new stream's messages.
        received.setLength(0);
        // From here send frames messages as tc-2.
        client = "tc-2";
        send(out, "register", "{\"profile\":{}}");
        assertEquals("success", next(in, "register").getJSONObject("detail").getString("result"));
        // unregister with an empty detail is expected to remove tc-2.
        send(out, "unregister", "{}");
        assertTrue(system.runUntil(() -> SyntrolService.getInstance().findClient("tc-2") == null, 10000));
    }

    @Test
    public void cursorQueuedAsItsServiceEndsIsDropped() throws Exception {
        // Builds the user interaction service directly and runs only its create step.
        ServiceController<UserInteraction> ui = Robolectric.buildService(UserInteraction.class).create();
        // Asks, through the binder from onBind, for the cursor; the service is destroyed next,
        // before any step of the system runs.
        IUserInteraction.Stub.asInterface(ui.get().onBind(new Intent())).registerHardware(UserInteraction.TAG_CURSOR);
        ui.destroy();
        // One step gives any work queued by the cursor request a chance to run after the destroy.
        system.step();
        // No cursor window may exist once the service has ended before its request ran.
        assertNull(cursor());
    }

    private int port() {
        // The first entry of the connection params, or null before the service has published one.
        JSONObject info = SyntrolService.getInstance().getConnectionParams().optJSONObject(0);
        // Without an entry, or without a cport in it, this gives 0, which the port wait treats as
        // not ready.
        return info == null ? 0 : info.optInt("cport");
    }

    /** The cursor's window over the screen, or null. */
    private View cursor() {
        for (View w : system.windows()) {
            // Matches only windows whose class is exactly View, so windows of any View subclass
            // are passed over.
            if (w.getClass() == View.class) {
                return w;
            }
        }
        return null;
    }

    private void send(OutputStream out, String action, String detail) throws IOException {
        // Each message is a JSON object followed by ";", with time fixed at 1 and the uuid in
        // client.
        out.write(("{\"time\":1,\"client_uuid\":\"" + client + "\",\"action\":\"" + action + "\",\"detail\":" + detail + "};").getBytes("UTF-8"));
        out.flush();
    }

    /** The next message with the given action the TV sent within 10 s, split off at "};" as a phone does. */
    private JSONObject next(InputStream in, String action) throws Exception {
        byte[] buf = new byte[4096];
        // One 10 s deadline covers the whole call, including messages skipped for other actions.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            int end;
            while ((end = received.indexOf("};")) < 0) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("no " + action + " after " + received);
                }
                // available() is checked first so a read never blocks past the deadline; with
                // nothing waiting it sleeps 20 ms.
                if (in.available() > 0) {
                    received.append(new String(buf, 0, in.read(buf), "UTF-8"));
                } else {
                    Thread.sleep(20);
                }
            }
            // For received {"a":1};{"b", end is 6: the substring is {"a":1}, and deleting end + 2
            // chars also drops the ";", leaving {"b".
            JSONObject message = new JSONObject(received.substring(0, end + 1));
            received.delete(0, end + 2);
            // Messages with other actions are dropped for good, since received no longer holds
            // them.
            if (action.equals(message.getString("action"))) {
                return message;
            }
        }
    }
}
