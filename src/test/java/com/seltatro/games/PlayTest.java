/*
 * Plays each engine kind end to end under Robolectric. setUp lays out games in the local volume's
 * RLDATA folder and collects their entries in games. start writes them to an encrypted meta.data,
 * launches the program through AndroidSystem, reads the center's port from the screen text and
 * connects a phone socket. The phone sends JSON objects each ended by ";", and a reader thread
 * splits replies on "};" into inbox, which await and ended search. Engine reactions are checked as
 * ShadowLog lines under each engine's tag, and every step waits with runUntil up to its timeout.
 */
package com.seltatro.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.seltatro.games.cocos390.RTVAppActivity;
import com.seltatro.rhtml5.RHtml5Activity;
import com.seltatro.rlibretro.activities.ArcadeRetroActivity;
import com.seltatro.rlibretro.activities.FCRetroActivity;
import com.seltatro.rlibretro.activities.MDRetroActivity;
import com.seltatro.rppsspp.PpssppActivity;
import com.seltatro.rtvgame.RTVGame;
import com.seltatro.rtvgame.RTVGameListener;
import com.seltatro.rtvgame.RTVPlayers;
import com.seltatro.rtvgame.players.RTVPlayersOne;
import com.seltatro.rtvservice.disk.DiskManager;
import com.seltatro.ruulaitv.center.CenterActivity;
import com.seltatro.ruulaitv.center.CenterService;
import com.seltatro.runity534f1.UnityPlayerActivity;
import com.seltatro.start.AndroidSystem;
import com.seltatro.start.Backend;
import com.seltatro.utils.Constant;
import com.seltatro.utils.encoder.Encoder;
import com.seltatro.utils.externalstorage.ExternalStorageHelper;
import com.seltatro.utils.externalstorage.ExternalStorageInfo;

import jp.dorvavia.onscripter.ONScripter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Games of each engine kind, laid out on the local volume as the disk layout has them, played from
 * the program's start: a phone plays, the load service starts the engine through its stand-in,
 * the game gets ready and the waiting phone its slot, the phone's key reaches the engine, and
 * closing ends the game and resyncs the phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidSystem.Services.class, AndroidSystem.Audio.class}, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private AndroidSystem system;
    // The RLDATA folder of the storage that reports TYPE_LOCAL; if several report it, the last one
    // listed wins, and if none does it stays null.
    private File rldata;
    // Holds one entry per game laid out by game; start writes the whole array into meta.data, so
    // every game must be laid out before start is called.
    private final JSONArray games = new JSONArray();
    private Socket phone;
    // The reader thread fills it and await and play drain it on the test thread, so every access
    // holds the list's own lock.
    private final List<JSONObject> inbox = new ArrayList<JSONObject>();

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        system = AndroidSystem.get();
        for (ExternalStorageInfo info : ExternalStorageHelper.listAvaliableStorage(app)) {
            if (info.getType() == ExternalStorageInfo.TYPE_LOCAL) {
                rldata = new File(info.getPath(), "RLDATA");
            }
        }
        // Every test has this cocos game; the others add their own games before calling start.
        game("c0c05390", "rtv-cocos390", "/COCOS390", "", "main.js", "libcocos2djs390.so");
    }

    @After
    public void tearDown() throws Exception {
        // Closing the socket ends the reader thread's blocking read before the program and the
        // backend stop.
        if (phone != null) {
            phone.close();
        }
        system.stopAll();
        backend.stop();
    }

    @Test
    public void cocosGameTalksToThePhoneThroughItsScript() throws Exception {
        start();
        RTVAppActivity game = play("c0c05390", RTVAppActivity.class);
        // the game's main.js starts with its own name; the service still knows it by its uuid
        game.processJSMessage("start", "{\"game\":\"tank\",\"players\":2}");
        joins("NativeCalls", "run rtvgame.onJoin(1)");
        assertEquals("c0c05390", await("sync", "running").getJSONObject("detail").getJSONObject("running").getString("game"));
        assertTrue(system.runUntil(() -> system.saw("新玩家加入游戏"), 10000));

        game.processJSMessage("ctrler", "{\"player\":1,\"ctrler\":\"com.seltatro.ctrler.normal.v1_1\"}");
        // The controller the script asks for reaches the phone as the first entry of the require
        // message's ctrlers.
        assertEquals("com.seltatro.ctrler.normal.v1_1", detail("require").getJSONArray("ctrlers").getString(0));
        game.processJSMessage("update", "{\"player\":1,\"params\":{\"score\":3}}");
        assertEquals(3, detail("update").getJSONObject("params").getInt("score"));
        key("com.seltatro.key.a", "NativeCalls", "run rtvgame.onKey(1,\"com.seltatro.key.a\",{\"pressed\":\"1\"})");

        game.processJSMessage("auth", "{\"player\":1,\"level\":1}");
        assertEquals(1, detail("auth").getInt("level"));
        // The phone's auth answer must reach the engine as onAuth for player 1 carrying username
        // "tc", the name registered in start.
        send("auth", new JSONObject().put("info", new JSONObject().put("uuid", "u-1").put("level", 1)));
        assertTrue(engine("NativeCalls", "run rtvgame.onAuth(1,{\"username\":\"tc\""));

        // the phone's pay screen answers anything but done: the game is told it is not paid
        game.processJSMessage("purchase", "{\"player\":1,\"itemid\":\"coins\"}");
        // The purchase request carries a token, and the answer below sends the same token back
        // with its result.
        JSONObject purchase = detail("purchase");
        assertEquals("coins", purchase.getString("item"));
        send("purchase", new JSONObject().put("info", new JSONObject().put("result", "cancel")
                .put("token", purchase.getString("token")).put("error", "unpaid")));
        assertTrue(engine("NativeCalls", "run rtvgame.onPurchase(1, false, \"unpaid\");"));

        // reinstall closes the game (the service's refetch: GameLibraryJobsTest): the director's end ends its process
        new Handler(Looper.getMainLooper()).post(() -> game.processJSMessage("reinstall", ""));
        ended();
        assertTrue(engine("NativeCalls", "run cc.director.end()"));
        assertTrue(system.runUntil(() -> system.top() instanceof CenterActivity, 10000));
    }

    @Test
    public void html5OnsAndPpssppGamesPlay() throws Exception {
        game("47e15000", "rtv-rhtml5", "/HTML5", "url=http://games.example/47e15000/", "index.html", "libxwalkcore-19.49.514.4.so");
        game("0a500000", "rtv-ons", "/ONS", "", "0.txt", "libmad.so", "libbz2.so", "libtremor.so", "liblua.so",
                "libsdl.so", "libsdl_mixer.so", "libsdl_image.so", "libsdl_ttf.so", "libapplication.so", "libsdl_main.so");
        game("9559b000", "rtv-ppsspp", "/PPSSPP", "type=iso", "9559b000.iso", "librppsspp.so");
        start();

        RHtml5Activity html = play("47e15000", RHtml5Activity.class);
        // The WebView is the first child of the content view's first child, and the JavaScript
        // interface registered as "android" is an RHtml5Activity that takes the game's messages.
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) html.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        RHtml5Activity js = (RHtml5Activity) shadowOf(page).getJavascriptInterface("android");
        joins("RHtml5Activity", "有人加入游戏...1");
        js.processJSMessage("ctrler", "{\"player\":1,\"ctrler\":\"com.seltatro.ctrler.normal.v1_1\"}");
        detail("require");
        send("key", new JSONObject().put("key", "com.seltatro.key.up").put("params", new JSONObject().put("pressed", "1")));
        // The phone's key must reach the page as an evaluated rtvgame.onKey call for player 1.
        assertTrue(system.runUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript())
                .startsWith("rtvgame.onKey(1, \"com.seltatro.key.up\""), 10000));
        js.processJSMessage("touch", "{\"px\":0.5,\"py\":0.5,\"event\":\"down\"}");
        // Touch positions are fractions of the view: 0.5 by 0.5 is logged as 960.0,540.0, which
        // puts the view at 1920 by 1080 pixels in this configuration.
        assertTrue(engine("XWalkView", "touch ACTION_DOWN 960.0,540.0"));
        js.processJSMessage("click", "{\"px\":0.25,\"py\":0.5}");
        // The click is checked by its ACTION_UP at the same scale: 0.25 × 1920 = 480.0 and 0.5 ×
        // 1080 = 540.0.
        assertTrue(engine("XWalkView", "touch ACTION_UP 480.0,540.0"));
        closes();
        assertTrue(html.isDestroyed());

        ONScripter ons = play("0a500000", ONScripter.class);
        ons.sendMessage(1, 2, "loading");
        joins("ONScripter", "有人加入游戏...1");
        // 19 is Android's KEYCODE_DPAD_UP, so the phone's up key reaches the engine as the
        // platform's own key code.
        key("com.seltatro.key.up", "DemoGLSurfaceView", "nativeKey 19 0");
        // the TV's own BACK goes the way of the controller's menu key
        ons.onAndroidKey(android.view.KeyEvent.KEYCODE_BACK, true);
        // 4 is Android's KEYCODE_BACK, the same code the TV key was sent with.
        assertTrue(engine("DemoGLSurfaceView", "nativeKey 4 0"));
        closes();

        play("9559b000", PpssppActivity.class);
        joins("PpssppActivity", "join game");
        // The require message must carry the PPSSPP controller id even though the test sent no
        // ctrler message.
        assertEquals("com.seltatro.ppsspp.v1_1", detail("require").getJSONArray("ctrlers").getString(0));
        key("com.seltatro.key.b", "NativeApp", "keyDown 10 96");
        // closing PPSSPP ends its process (its System.exit): the game ends, the center is back
        send("close", new JSONObject());
        ended();
        assertTrue(system.runUntil(() -> system.top() instanceof CenterActivity, 10000));
    }

    @Test
    public void retroUnityAndApkGamesPlay() throws Exception {
        game("fc000000", "rtv-ra", "/FC_ARCADE", "core=fceumm", "fc000000.zip", "fceumm_rlibretro.so");
        // The archive is named after the extra's game parameter, arcade1.zip, and not after the
        // uuid as the other retro archives are.
        game("a4c00000", "rtv-ra", "/FC_ARCADE", "core=fb_alpha&game=arcade1", "arcade1.zip", "fb_alpha_rlibretro.so");
        // The extra names com.seltatro.md.v1_1 as ctrler1, the same id the require message must
        // carry below.
        game("3d000000", "rtv-libretro", "/LIBRETRO", "core=genesis_plus_gx&ctrler1=com.seltatro.md.v1_1",
                "3d000000.zip", "genesis_plus_gx_rlibretro.so");
        game("0417e000", "rtv-unity534f1", "/UNITY534F1", "", "0417e000.zip", "libmain.so", "libmono.so", "libunity.so", "libsqlite3.so");
        // The APK game points at ApkGame in this test's own package, and the ActivityInfo below
        // adds it to the package manager so the launch can resolve it.
        game("a9c00000", "rtv-apk", "/APK", "package=" + app.getPackageName() + "&activity=" + ApkGame.class.getName(), "install.apk");
        ActivityInfo apk = new ActivityInfo();
        apk.name = ApkGame.class.getName();
        apk.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(apk);
        start();

        play("fc000000", FCRetroActivity.class);
        // No join log line is checked for these retro engines, so only the phone's sloton is
        // asserted.
        joins(null, null);
        assertEquals("com.seltatro.fc.v1_1", detail("require").getJSONArray("ctrlers").getString(0));
        key("com.seltatro.key.a", "RetroActivityFuture", "key 0 8 down");
        closes();

        // an arcade ROM set is found by the game's name
        play("a4c00000", ArcadeRetroActivity.class);
        joins(null, null);
        assertEquals("com.seltatro.arcade.v1_1", detail("require").getJSONArray("ctrlers").getString(0));
        key("com.seltatro.key.x", "RetroActivityFuture", "key 0 1 down");
        closes();

        play("3d000000", MDRetroActivity.class);
        joins(null, null);
        assertEquals("com.seltatro.md.v1_1", detail("require").getJSONArray("ctrlers").getString(0));
        key("com.seltatro.key.c", "RetroActivityFuture", "key 0 8 down");
        closes();

        play("0417e000", UnityPlayerActivity.class);
        // Unity gets the join, and the key below, as UnitySendMessage calls to its RTVGame object.
        joins("UnityPlayerActivity", "UnitySendMessage RTVGame onJoin 1");
        key("com.seltatro.key.a", "UnityPlayerActivity", "UnitySendMessage RTVGame onKey 1 com.seltatro.key.a");
        closes();

        play("a9c00000", ApkGame.class);
        joins("ApkGame", "join 1");
        key("com.seltatro.key.a", "ApkGame", "key 1 com.seltatro.key.a");
        closes();
    }

    @Test
    public void centerLaunchesInstalledGamesAndInstallsMissingOnes() throws Exception {
        game("0417e000", "rtv-unity534f1", "/UNITY534F1", "", "0417e000.zip", "libmain.so", "libmono.so", "libunity.so", "libsqlite3.so");
        // its engine libraries are gone: the load service reports the failed launch
        game("0a5105e0", "rtv-ons", "/ONS", "", "0.txt");
        start();
        // Both folders were laid out on the local volume, so its id addresses both games.
        String disk = DiskManager.getInstance().getLocalVolume().getId();

        CenterService.startGame(app, disk, "0417e000");
        assertTrue(system.runUntil(() -> system.top() instanceof UnityPlayerActivity, 20000));
        system.top().finish();

        // missing from the disk: ACTION_SYNTROL_GAME_LOSE has the center install it
        CenterService.startGame(app, disk, "00ne0000");
        // The center's request to the backend for this item's record shows that the install began.
        assertTrue(system.runUntil(() -> backend.getRequests().contains("GET http://api.backend.example/api/item/00ne0000"), 20000));

        CenterService.startGame(app, disk, "0a5105e0");
        assertTrue(system.runUntil(() -> backend.getRequests().contains("GET http://api.backend.example/api/item/0a5105e0"), 20000));
        assertFalse(system.top() instanceof ONScripter);
    }

    /** An APK game: a program of its own that uses the game SDK; it knows its uuid from its folder. */
    public static class ApkGame extends Activity implements RTVGameListener, RTVPlayers.RTVPlayerHandler {
        private RTVGame game;

        @Override
        protected void onStart() {
            super.onStart();
            // The uuid is the last element of the "path" extra: a path ending in /APK/a9c00000
            // gives a9c00000.
            game = new RTVGame(new File(getIntent().getStringExtra("path")).getName(), new RTVPlayersOne(this), this);
            // Binding in onStart and unbinding in onStop tie the game connection to the activity's
            // started state.
            game.bind(this);
        }

        @Override
        protected void onStop() {
            super.onStop();
            game.unbind(this);
        }

        public void onRTVGameConnected() {
        }

        public void onRTVGameDisconnected() {
        }

        /**
         * Finishing on close is what lets closes see this activity destroyed.
         */
        public boolean onRTVGameClose() {
            finish();
            return true;
        }

        public void onRTVPlayerJoin(int index) {
            // joins matches this line, "join 1", under the ApkGame tag.
            Log.i("ApkGame", "join " + index);
        }

        public void onRTVPlayerLeave(int index) {
        }

        public void onRTVPlayerKey(int index, String key, String params) {
            Log.i("ApkGame", "key " + index + " " + key);
        }
    }

    // the volume

    /** Lays out an installed game with its files and its engine's libraries (the native stand-in). */
    private void game(String uuid, String scheme, String dir, String extra, String file, String... libs) throws Exception {
        File folder = new File(rldata + dir, uuid);
        folder.mkdirs();
        Files.write(new File(folder, file).toPath(), "game".getBytes());
        // Libraries go beside the game folders, in RLDATA<dir>/jniLibs/<ABI>, shared by every game
        // in that dir.
        File abi = new File(rldata + dir + "/jniLibs/" + Constant.getCPU_ABI());
        abi.mkdirs();
        for (String lib : libs) {
            // Files.copy refuses an existing target, so in one test each library name may be laid
            // out only once per dir; the two FC_ARCADE games each name a different core.
            Files.copy(nativeStandIn().toPath(), new File(abi, lib).toPath());
        }
        games.put(new JSONObject().put("uuid", uuid).put("title", uuid).put("type", "game").put("status", "installed")
                .put("createtime", 1).put("detail", new JSONObject().put("scheme", scheme).put("extra", extra)));
    }

    private static File nativeStandIn() {
        // Takes the first lib*.so in the first java.library.path directory that has one; a missing
        // directory gives null from listFiles and is skipped.
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File[] libs = new File(dir).listFiles((d, name) -> name.startsWith("lib") && name.endsWith(".so"));
            if (libs != null && libs.length > 0) {
                return libs[0];
            }
        }
        throw new IllegalStateException("no native stand-in");
    }

    // the program and the phone

    /** Starts the program with the volume's games and registers a phone through the center's address. */
    private void start() throws Exception {
        // meta.data is written encrypted before launch, so it holds exactly the games laid out so
        // far.
        Encoder.encryptFile(rldata + "/meta.data", new JSONObject().put("version", "1.0").put("games", games).toString());
        system.launch();
        Pattern address = Pattern.compile("IP地址 : \\S+:(\\d+)");
        assertTrue(system.runUntil(() -> address.matcher(system.screenText()).find(), 30000));
        // Waits until the local volume lists as many games as meta.data holds, so a play request
        // can find each one.
        assertTrue(system.runUntil(() -> DiskManager.getInstance().getLocalVolume() != null
                && DiskManager.getInstance().getLocalVolume().getGames().getGames().size() == games.length(), 20000));
        Matcher m = address.matcher(system.screenText());
        m.find();
        phone = new Socket("127.0.0.1", Integer.parseInt(m.group(1)));
        // Reading on its own thread lets the test thread send and wait at the same time.
        new Thread(this::read).start();
        send("register", new JSONObject().put("profile", new JSONObject().put("info", new JSONObject().put("username", "tc"))));
        assertEquals("success", detail("register").getString("result"));
    }

    private void read() {
        StringBuilder received = new StringBuilder();
        byte[] buf = new byte[4096];
        try {
            InputStream in = phone.getInputStream();
            int n;
            // The loop stops when read returns -1 at end of stream; an exception ends it too.
            while ((n = in.read(buf)) > 0) {
                received.append(new String(buf, 0, n, "UTF-8"));
                int end;
                // A reply ends at "};". With {"a":1};{"b": buffered, {"a":1} is parsed and {"b":
                // stays for the next read; end + 1 keeps the brace, and deleting to end + 2 also
                // drops the semicolon.
                while ((end = received.indexOf("};")) >= 0) {
                    JSONObject message = new JSONObject(received.substring(0, end + 1));
                    received.delete(0, end + 2);
                    synchronized (inbox) {
                        inbox.add(message);
                    }
                }
            }
        } catch (Exception e) {
            // the phone hung up
        }
    }

    private void send(String action, JSONObject detail) throws Exception {
        OutputStream out = phone.getOutputStream();
        out.write((new JSONObject().put("time", System.currentTimeMillis()).put("client_uuid", "phone-1")
                .put("action", action).put("detail", detail) + ";").getBytes("UTF-8"));
        out.flush();
    }

    /** The next message of that action (whose detail has the key, when given), taken from the inbox. */
    private JSONObject await(String action, String key) throws Exception {
        // The one-slot array lets the lambda pass out the message it found.
        final JSONObject[] found = new JSONObject[1];
        assertTrue("no " + action, system.runUntil(() -> {
            synchronized (inbox) {
                for (Iterator<JSONObject> it = inbox.iterator(); it.hasNext(); ) {
                    JSONObject m = it.next();
                    // The first match in arrival order is removed, so each call takes one message;
                    // a key narrows the match, as with a sync whose detail has running.
                    if (m.getString("action").equals(action) && (key == null || m.getJSONObject("detail").has(key))) {
                        it.remove();
                        found[0] = m;
                        return true;
                    }
                }
            }
            return false;
        }, 20000));
        return found[0];
    }

    private JSONObject detail(String action) throws Exception {
        return await(action, null).getJSONObject("detail");
    }

    private boolean engine(String tag, String text) throws Exception {
        return system.runUntil(() -> {
            // Matches by prefix any line logged under the tag so far, including lines logged
            // before this call.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.startsWith(text)) {
                    return true;
                }
            }
            return false;
        }, 10000);
    }

    /** The phone plays the game; the engine's activity comes up. */
    private <T extends Activity> T play(String uuid, Class<T> engine) throws Exception {
        synchronized (inbox) {
            // Clearing drops the messages left from the previous game, so the waits that follow
            // see only this game's.
            inbox.clear();
        }
        send("play", new JSONObject().put("diskId", "").put("gameId", uuid));
        assertEquals("start", detail("play").getString("result"));
        assertTrue(engine.getSimpleName(), system.runUntil(() -> engine.isInstance(system.top()), 20000));
        return engine.cast(system.top());
    }

    /** The game got ready: the waiting phone has slot 1 and the game was told (when text is given). */
    private void joins(String tag, String text) throws Exception {
        // The phone registered in start is the one waiting, and it must get slot index 1.
        assertEquals(1, detail("sloton").getInt("index"));
        assertTrue(text == null || engine(tag, text));
    }

    /** The phone's key reaches the engine. */
    private void key(String key, String tag, String text) throws Exception {
        send("key", new JSONObject().put("key", key).put("params", new JSONObject().put("pressed", "1")));
        assertTrue(key, engine(tag, text));
    }

    /** The phone closes the game: it gets end, the game ends and the phones are resynced. */
    private void closes() throws Exception {
        // The top activity is captured before the close, because the top changes once the game
        // ends.
        Activity game = system.top();
        send("close", new JSONObject());
        ended();
        assertTrue(system.runUntil(() -> game.isDestroyed(), 10000));
    }

    private void ended() throws Exception {
        detail("end");
        // Only looks for a sync whose detail has no running key, and leaves it in the inbox.
        assertTrue(system.runUntil(() -> {
            synchronized (inbox) {
                for (JSONObject m : inbox) {
                    if (m.getString("action").equals("sync") && !m.getJSONObject("detail").has("running")) {
                        return true;
                    }
                }
            }
            return false;
        }, 20000));
    }
}
