package com.seltatro.rtvservice.syntrol.connection;

import static org.junit.Assert.assertEquals;

import com.seltatro.rtvservice.syntrol.SyntrolService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The command channel's framing, through the servers ConnectionManager starts: a message ends at
 * "};", whether it is split across reads or several arrive in one read.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketFramingTest {

    /**
     * Kept across calls to next(): one read can bring more than one message, and what follows a
     * "};" waits here for the next call.
     */
    private final StringBuilder received = new StringBuilder();

    @Test
    public void messagesEndAtBraceSemicolon() throws Exception {
        SyntrolService service = Robolectric.buildService(SyntrolService.class).create().get();
        ConnectionManager agent = new ConnectionManager(service);
        agent.start();
        int port = 0;
        // Polls for up to 400 × 50 ms = 20 s. optInt gives 0 until the device info carries the
        // command port, so 0 means the server is not listening yet.
        for (int i = 0; i < 400 && port == 0; i++) {
            Thread.sleep(50);
            port = agent.buildDeviceInfo().optInt("cport");
        }
        Socket phone = new Socket("127.0.0.1", port);
        try {
            phone.setSoTimeout(10000);
            InputStream in = phone.getInputStream();
            OutputStream out = phone.getOutputStream();
            assertEquals("greeting", next(in).getString("action"));

            // split between the closing brace and its ';': nothing is handled until the ';' comes
            String register = "{\"time\":1,\"client_uuid\":\"tc-1\",\"action\":\"register\",\"detail\":{\"profile\":{}}}";
            out.write(register.getBytes("UTF-8"));
            out.flush();
            // The pause gives the server time to answer if it wrongly ended the message at the
            // brace. With nothing available after it, no message was handled without its ';'.
            Thread.sleep(300);
            assertEquals(0, in.available());
            out.write(";".getBytes("UTF-8"));
            out.flush();
            assertEquals("success", next(in).getJSONObject("detail").getString("result"));
            assertEquals("sync", next(in).getString("action"));

            // two messages and the start of a third in one read, the rest of it in the next
            out.write(("{\"time\":2,\"client_uuid\":\"tc-1\",\"action\":\"hi\",\"detail\":{\"token\":\"a\"}};"
                    + "{\"time\":3,\"client_uuid\":\"tc-1\",\"action\":\"hi\",\"detail\":{\"token\":\"b\"}};"
                    + "{\"time\":4,\"client_uuid\":\"tc-1\",").getBytes("UTF-8"));
            out.flush();
            Thread.sleep(300);
            out.write("\"action\":\"hi\",\"detail\":{\"token\":\"c\"}};".getBytes("UTF-8"));
            out.flush();
            assertEquals("a", next(in).getJSONObject("detail").getString("token"));
            assertEquals("b", next(in).getJSONObject("detail").getString("token"));
            assertEquals("c", next(in).getJSONObject("detail").getString("token"));

            // a character cut between two reads
            byte[] hi = "{\"time\":5,\"client_uuid\":\"tc-1\",\"action\":\"hi\",\"detail\":{\"token\":\"中\"}};".getBytes("UTF-8");
            // The last 5 bytes are the third byte of the three-byte UTF-8 "中" followed by "}};",
            // so the first write ends inside the character.
            out.write(hi, 0, hi.length - 5);
            out.flush();
            Thread.sleep(300);
            out.write(hi, hi.length - 5, 5);
            out.flush();
            assertEquals("中", next(in).getJSONObject("detail").getString("token"));
        } finally {
            phone.close();
            agent.close();
        }
    }

    /** The next message the TV sent, split off at "};" as a phone does. */
    private JSONObject next(InputStream in) throws Exception {
        byte[] buf = new byte[4096];
        int end;
        while ((end = received.indexOf("};")) < 0) {
            int n = in.read(buf);
            if (n < 0) {
                throw new AssertionError("closed after " + received);
            }
            received.append(new String(buf, 0, n, "UTF-8"));
        }
        // The substring keeps the closing '}' and leaves out the ';'. The delete removes both, so
        // the next message starts at index 0.
        JSONObject message = new JSONObject(received.substring(0, end + 1));
        received.delete(0, end + 2);
        return message;
    }
}
