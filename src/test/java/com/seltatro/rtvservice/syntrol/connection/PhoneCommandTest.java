/*
 * Runs the program from its start under Robolectric and drives it through a loopback Phone on the
 * command port and a raw socket on the binary port. setUp writes a meta.data listing game g1 for
 * the disk scan to find, and start launches the system and waits until the service, both ports,
 * the finished scan and g1 are all there. The game side is a stub IRTVGame handed to the service
 * through its IRTVService binder; it records each call into gameCalls, which the tests poll.
 */
package com.seltatro.rtvservice.syntrol.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.seltatro.rtvgame.IRTVGame;
import com.seltatro.rtvgame.IRTVService;
import com.seltatro.rtvservice.disk.DiskManager;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.start.AndroidSystem;
import com.seltatro.start.Backend;
import com.seltatro.utils.encoder.Encoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** A phone driving the TV through the command and binary servers of the program run from its start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSystem.Services.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PhoneCommandTest {
    /**
     * Backend is created before each test and stopped after it.
     */
    private Backend backend;
    private AndroidSystem system;
    private SyntrolService service;

    /** The game side as the TV service sees it through IRTVGame: each call it gets, in order. */
    private final List<String> gameCalls = new CopyOnWriteArrayList<String>();
    /**
     * Reports 1 player and a limit of 2; the limit is what sync's running entry is checked to show
     * as maxplayers.
     */
    private final IRTVGame.Stub game = new IRTVGame.Stub() {
        public int playerCount() {
            return 1;
        }

        public int playerLimit() {
            return 2;
        }

        // A list's add gives true, so every join is accepted.
        public boolean onJoin(String client) {
            return gameCalls.add("join " + client);
        }

        public void onLeave(String client) {
            gameCalls.add("leave " + client);
        }

        // current is recorded as given, so a key's params appear as JSON text, such as
        // {"down":true}.
        public void onKey(String client, String command, String current) {
            gameCalls.add("key " + client + " " + command + " " + current);
        }

        public void onAuthenticated(String client, int permission, String message) {
            gameCalls.add("auth " + client + " " + permission + " " + message);
        }

        public void onPurchased(String client, String productId, String orderId) {
        }

        public void onClose(String client) {
            gameCalls.add("close " + client);
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        system = AndroidSystem.get();
        // a game on the local disk, listed in RLDATA/meta.data as the disk scan reads it
        File data = new File(Environment.getExternalStorageDirectory(), "RLDATA");
        data.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(data, "meta.data"));
        // The game list JSON is passed through Encoder.crypt before it is written, in the form the
        // disk scan reads.
        out.write(Encoder.crypt("{\"version\":\"1\",\"games\":[{\"uuid\":\"g1\",\"title\":\"Tetra\"}]}".getBytes("UTF-8")));
        out.close();
    }

    @After
    public void tearDown() throws Exception {
        system.stopAll();
        backend.stop();
    }

    /**
     * Starts the program and waits for the center screen, past the components' notice (a later
     * notice takes its place), with the command server up and the disk scan ended.
     */
    private JSONObject start() throws Exception {
        system.launch();
        // The conditions are checked left to right, so the calls on getInstance() run only after
        // it is non-null; the whole wait may take up to 40 s.
        assertTrue(system.runUntil(() -> system.screenText().contains("IP地址 : ") && system.saw("组件更新完毕")
                && SyntrolService.getInstance() != null
                && SyntrolService.getInstance().getConnectionParams().optJSONObject(0) != null
                && SyntrolService.getInstance().getConnectionParams().getJSONObject(0).optInt("bport") > 0
                && !DiskManager.getInstance().isScanning() && DiskManager.getInstance().findGame(null, "g1") != null, 40000));
        // Kept for the test, which needs the same instance for its binder and its client checks.
        service = SyntrolService.getInstance();
        return service.getConnectionParams().getJSONObject(0);
    }

    /**
     * Every later wait in the tests shares this 10 s limit.
     */
    private boolean until(Callable<Boolean> condition) throws Exception {
        return system.runUntil(condition, 10000);
    }

    @Test
    public void phoneActionsFromGreetingToReset() throws Exception {
        int cport = start().getInt("cport");

        Phone first = new Phone(cport, "tc-1");
        // The greeting comes unasked on connecting; its first host connection names the same
        // cport.
        JSONObject greeting = first.next("greeting");
        assertEquals(service.getUUID(), greeting.getString("host_uuid"));
        assertEquals(cport, greeting.getJSONArray("host_connections").getJSONObject(0).getInt("cport"));
        first.send("register", "{\"profile\":{\"info\":{\"username\":\"ann\"}}}");
        // After a register, a sync follows; with no game ready it has no running entry, and its
        // first disk is the local volume listing g1.
        assertEquals("success", first.next("register").getString("result"));
        JSONObject sync = first.next("sync");
        assertFalse(sync.has("running"));
        assertEquals(DiskManager.getInstance().getLocalVolume().getId(), sync.getJSONArray("disks").getJSONObject(0).getString("id"));
        assertTrue(sync.getJSONArray("disks").toString().contains("\"uuid\":\"g1\""));
        // Waits for the screen to have shown the "连接成功" notice after the register.
        assertTrue(until(() -> system.saw("连接成功")));

        // a second connection under the same uuid: its register is refused, its connect drops the
        // first one and is refused once, the next connect is greeted and it may register
        Phone second = new Phone(cport, "tc-1");
        second.next("greeting");
        second.send("register", "{\"profile\":{}}");
        assertEquals("fail", second.next("register").getString("result"));
        // Even the refused register is followed by a sync, which is read here so later reads start
        // past it.
        second.next("sync");
        second.send("connect", "{}");
        // The first phone is expected to be closed by the TV; awaitClosed drains whatever it was
        // sent before that.
        first.awaitClosed();
        second.send("connect", "{}");
        second.next("greeting");
        second.send("register", "{\"profile\":{}}");
        assertEquals("success", second.next("register").getString("result"));

        second.send("hi", "{\"token\":\"t1\"}");
        JSONObject callback = second.next("callback");
        assertEquals("t1", callback.getString("token"));
        // A hi is answered with its token and an empty info object.
        assertEquals(0, callback.getJSONObject("info").length());
        second.send("feature", "{\"token\":\"f1\",\"info\":{\"id\":\"vibrate\",\"enable\":true}}");
        callback = second.next("callback");
        assertEquals("f1", callback.getString("token"));
        assertTrue(callback.getJSONObject("info").getBoolean("result"));
        // An empty diskId still finds g1 by its id, and the answer carries the title from
        // meta.data.
        second.send("game", "{\"diskId\":\"\",\"gameId\":\"g1\"}");
        assertEquals("Tetra", second.next("game").getString("title"));
        second.send("profile", "{\"info\":{\"username\":\"bob\"}}");
        second.send("config", "{}");
        // profile and config get no reply the test reads; the answer to this hi shows the
        // connection still works after them.
        second.send("hi", "{\"token\":\"t2\"}");
        assertEquals("t2", second.next("callback").getString("token"));

        // the game is ready and gives the phone slot 0: sync names the running game and its player
        IRTVService tv = IRTVService.Stub.asInterface(service.onBind(new Intent(IRTVService.class.getName())));
        tv.ready(game, "g1");
        // Slot 0 for tc-1 yields a sloton with index 0, then a sync whose running entry names g1
        // and its players.
        tv.sloton("g1", "tc-1", 0);
        assertEquals(0, second.next("sloton").getInt("index"));
        JSONObject running = second.next("sync").getJSONObject("running");
        assertEquals("g1", running.getString("game"));
        assertEquals(2, running.getInt("maxplayers"));
        JSONObject player = running.getJSONArray("players").getJSONObject(0);
        assertEquals("tc-1", player.getString("uuid"));
        // The player's profile is bob's from the later profile message, not the empty one sent
        // with register.
        assertEquals("bob", player.getJSONObject("profile").getJSONObject("info").getString("username"));

        second.send("key", "{\"key\":\"A\",\"params\":{\"down\":true}}");
        assertTrue(until(() -> gameCalls.contains("key tc-1 A {\"down\":true}")));
        // a key without params is a press; an auth's token at the top of its detail reaches the game
        second.send("key", "{\"key\":\"B\"}");
        assertTrue(until(() -> gameCalls.contains("key tc-1 B {}")));
        second.send("auth", "{\"token\":\"k1\",\"info\":{\"uuid\":\"u1\",\"level\":1}}");
        // Only the token k1 is checked, somewhere in the recorded calls, as the auth's message
        // text.
        assertTrue(until(() -> gameCalls.toString().contains("\"token\":\"k1\"")));
        second.send("leave", "{}");
        // leave empties the players list, yet the client stays registered.
        assertEquals(0, second.next("sync").getJSONObject("running").getJSONArray("players").length());
        assertTrue(gameCalls.contains("leave tc-1"));
        assertTrue(service.getClients().containsKey("tc-1"));
        second.send("close", "{}");
        // close is answered with end, and the game is expected to get close for tc-1.
        second.next("end");
        assertTrue(until(() -> gameCalls.contains("close tc-1")));

        second.send("unregister", "{}");
        assertTrue(until(() -> !service.getClients().containsKey("tc-1")));
        // unregistered, it registers anew; a reset connection then leaves it unregistered
        second.send("register", "{\"profile\":{}}");
        assertEquals("success", second.next("register").getString("result"));
        // A reset, not a normal close, must still leave no registered client.
        second.reset();
        assertTrue(until(() -> service.getClients().isEmpty()));
    }

    @Test
    public void binaryUploadAndDownload() throws Exception {
        JSONObject device = start();
        File root = DiskManager.getInstance().getLocalVolume().getDirectory();
        // The upload type writes under this folder, so it is made first; a type with no folder is
        // refused further on.
        new File(root, "upload").mkdirs();
        Phone phone = new Phone(device.getInt("cport"), "tc-2");
        phone.send("register", "{\"profile\":{}}");
        phone.next("register");
        // The binary socket carries no uuid of its own; the TV has to pair it with this phone
        // before an upload is accepted.
        Socket binary = new Socket("127.0.0.1", device.getInt("bport"));

        // until the TV has paired the binary channel with this phone, the reply has no status
        JSONObject reply = new JSONObject();
        // Retries up to 50 times, 100 ms apart, about 5 s in all, until a reply has a status.
        for (int i = 0; i < 50 && !reply.has("status"); i++) {
            Thread.sleep(100);
            phone.send("binary", "{\"status\":\"pending\",\"type\":\"upload\",\"file\":\"a.txt\",\"length\":5,\"token\":\"u1\"}");
            reply = phone.next("binary");
        }
        // back accepts the upload and echoes its token u1.
        assertEquals("back", reply.getString("status"));
        assertEquals("u1", reply.getString("token"));
        phone.send("binary", "{\"status\":\"pending\",\"type\":\"upload\",\"file\":\"b.txt\",\"length\":3,\"token\":\"u2\"}");
        // A second upload while a.txt is still open is answered busy.
        assertEquals("busy", phone.next("binary").getString("status"));
        binary.getOutputStream().write("hel".getBytes("UTF-8"));
        // The 5 bytes arrive in two writes, "hel" then "lo", and end is expected only once the
        // declared length of 5 is reached.
        binary.getOutputStream().write("lo".getBytes("UTF-8"));
        reply = phone.next("binary");
        assertEquals("end", reply.getString("status"));
        assertEquals(5, reply.getLong("length"));
        // The upload lands under upload/ with the requested name a.txt.
        assertEquals("hello", new String(Files.readAllBytes(new File(root, "upload/a.txt").toPath()), StandardCharsets.UTF_8));
        // a file for a folder that is not there is refused
        phone.send("binary", "{\"status\":\"pending\",\"type\":\"none\",\"file\":\"d.txt\",\"length\":1,\"token\":\"u4\"}");
        assertEquals("error", phone.next("binary").getString("status"));

        // the test action offers <external storage>/test.log; once the phone answers back, its bytes follow
        byte[] log = "a line of the log".getBytes("UTF-8");
        Files.write(new File(Environment.getExternalStorageDirectory(), "test.log").toPath(), log);
        phone.send("test", "{}");
        JSONObject offer = phone.next("binary");
        assertEquals("pending", offer.getString("status"));
        // The offer's length is the log's 17 bytes.
        assertEquals(log.length, offer.getLong("length"));
        // quote escapes the offered file name, so any name is echoed back exactly.
        phone.send("binary", "{\"status\":\"back\",\"type\":\"default\",\"file\":" + JSONObject.quote(offer.getString("file")) + "}");
        byte[] got = new byte[log.length];
        // A timeout makes a missing byte fail the read within 10 s instead of hanging the test.
        binary.setSoTimeout(10000);
        // readFully waits for exactly the offered 17 bytes.
        new DataInputStream(binary.getInputStream()).readFully(got);
        assertEquals(new String(log, "UTF-8"), new String(got, "UTF-8"));

        // with its binary channel gone, an upload is answered with an error
        binary.close();
        long end = System.currentTimeMillis() + 10000;
        // The TV notices the closed channel only later, so the upload is resent every 100 ms, for
        // up to 10 s, until an error comes back.
        do {
            Thread.sleep(100);
            phone.send("binary", "{\"status\":\"pending\",\"type\":\"upload\",\"file\":\"c.txt\",\"length\":1,\"token\":\"u3\"}");
            reply = phone.next("binary");
        } while (!"error".equals(reply.optString("status")) && System.currentTimeMillis() < end);
        assertEquals("error", reply.getString("status"));
        // Closes only the command socket; the binary socket was closed above.
        phone.close();
    }
}
