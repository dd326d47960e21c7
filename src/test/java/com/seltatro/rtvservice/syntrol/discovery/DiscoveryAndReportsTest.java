/*
 * Starts the whole program against a local Backend and checks four things in one run. It checks
 * the login form the TV posts, and that mDNS lists the command server with its port in a TXT
 * property. It checks that a phone's malformed message is logged and sent in a later batch, and
 * that an uncaught exception on a new thread reaches the Backend's logs. The program's network
 * threads run in real time, so every wait polls through AndroidSystem.runUntil, which also steps
 * the main looper.
 */
package com.seltatro.rtvservice.syntrol.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.seltatro.rtvgame.IRTVService;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.connection.Phone;
import com.seltatro.start.AndroidSystem;
import com.seltatro.start.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/** How phones find the TV (mDNS) and what it reports to the backend stand-in (login, logs, crashes). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSystem.Services.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class DiscoveryAndReportsTest {
    private Backend backend;
    private AndroidSystem system;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        // Saved here and restored in tearDown, so whatever default handler this run leaves in
        // place does not outlive the test.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        backend = new Backend();
        system = AndroidSystem.get();
    }

    @After
    public void tearDown() throws Exception {
        system.stopAll();
        backend.stop();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Returns the first form the Backend received that has the key, in getForms order, or null
     * while none has it; it serves as a poll condition below.
     */
    private Map<String, String> post(String key) {
        for (Map<String, String> form : backend.getForms()) {
            if (form.containsKey(key)) {
                return form;
            }
        }
        return null;
    }

    @Test
    public void mdnsLoginLogsAndCrashReports() throws Exception {
        // The name holds a space, an ampersand, an apostrophe and a plus, so the login check below
        // proves it reaches the detail JSON unchanged through form encoding.
        BluetoothAdapter.getDefaultAdapter().setName("Tom & Ann's TV+");
        system.launch();
        // The first form with a "connection" key is the login, so it appearing means the service
        // has started and chosen its command port.
        assertTrue(system.runUntil(() -> post("connection") != null, 40000));
        SyntrolService service = SyntrolService.getInstance();
        JSONObject device = service.getConnectionParams().getJSONObject(0);
        int cport = device.getInt("cport");

        // login tells the backend this TV and where its command server listens
        Map<String, String> login = post("connection");
        assertEquals(device.getString("host") + ":" + cport, login.get("connection"));
        assertEquals(service.getUUID(), login.get("local_uuid"));
        assertEquals("Tom & Ann's TV+", new JSONObject(login.get("detail")).getString("name"));

        // mDNS: the command server is found as _syntrol._tcp.local. with its port in TXT cport
        JmDNS finder = JmDNS.create(InetAddress.getByName(device.getString("host")), "finder");
        ServiceInfo found = null;
        try {
            // Up to five listings of three seconds each, since mDNS answers can come late; a
            // listed service on another port is skipped.
            for (int i = 0; i < 5 && found == null; i++) {
                for (ServiceInfo info : finder.list("_syntrol._tcp.local.", 3000)) {
                    if (info.getPort() == cport) {
                        found = info;
                    }
                }
            }
        } finally {
            finder.close();
        }
        assertNotNull(found);
        assertEquals(String.valueOf(cport), found.getPropertyString("cport"));

        // an error logged on the way (a phone's malformed message) goes out with the next batch,
        // which carries the session login gave
        Phone phone = new Phone(cport, "tc-3");
        // This message is not valid JSON (a key with no value); the register sent after it on the
        // same connection must still be answered.
        phone.sendRaw("{\"time\":1,\"action\"};");
        phone.send("register", "{\"profile\":{}}");
        phone.next("register");
        IRTVService tv = IRTVService.Stub.asInterface(service.onBind(new Intent(IRTVService.class.getName())));
        // Ending a game through the AIDL binder causes a game_end log, and waiting for that means
        // the batch carrying the earlier parse error has been sent too.
        tv.end("g9");
        assertTrue(system.runUntil(() -> backend.getLogs().toString().contains("game_end"), 10000));
        String batch = backend.getLogs().get(backend.getLogs().size() - 1);
        assertTrue(batch, batch.contains("\"event\":\"parse read data error\""));
        // The session sent with the batch must be the nonempty one the login returned.
        assertFalse(post("details").get("session").isEmpty());
        phone.close();

        // an uncaught exception on any thread is reported at once
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        // join ensures the thread has died, and the default handler has run, before the poll
        // starts.
        crashing.start();
        crashing.join();
        assertTrue(system.runUntil(() -> backend.getLogs().toString().contains("\"category\":\"crash\",\"event\":\"uncaught\",\"info\":\"boom\""), 10000));
    }
}
