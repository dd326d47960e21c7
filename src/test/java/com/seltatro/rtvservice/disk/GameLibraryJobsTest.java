/*
 * Runs the whole program through AndroidSystem, which launches it, runs the main loop until a
 * condition holds or a timeout passes, and exposes its services, windows and outgoing intents. A
 * Backend serves item details and game files over HTTP, and a Phone registers over a loopback
 * socket. The program's state is read through three channels: the IGamePackages binder's syncData
 * JSON, the phone's latest sync, and the encrypted RLDATA/meta.data on the first storage. One test
 * covers scanning, offline install, storage mount and unmount, the running disk and reboot; the
 * other covers every install scheme, the apk installer's cancel, uninstall, reinstall and overlay
 * notices. start must run before the phone or binders are used.
 */
package com.seltatro.rtvservice.disk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.seltatro.games.rapk.RApkManagerActivity;
import com.seltatro.libruulaitv.RTVEntry;
import com.seltatro.rtvgame.IRTVService;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.Presenter;
import com.seltatro.ruulaitv.service.IGamePackages;
import com.seltatro.start.AndroidSystem;
import com.seltatro.start.Backend;
import com.seltatro.utils.Constant;
import com.seltatro.utils.encoder.Encoder;
import com.seltatro.utils.externalstorage.ExternalStorageHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The game library's jobs from the program's start, with a phone on loopback and the backend
 * stand-in serving item details (api.backend.example/api/item/<uuid>) and game files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSystem.Services.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class GameLibraryJobsTest {
    /**
     * Holds the offline install zip and the folder used as a mounted USB device.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Backend backend;
    private AndroidSystem system;
    /**
     * Null until start connects it; tearDown closes it only if set.
     */
    private Phone phone;
    /**
     * Path of the first available storage, the local disk whose RLDATA folder the tests fill and
     * check.
     */
    private String root;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        system = AndroidSystem.get();
        root = ExternalStorageHelper.listAvaliableStorage(RuntimeEnvironment.getApplication()).get(0).getPath();
    }

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            // Closing the socket ends the phone's reader thread, since its read loop stops on end
            // of stream or an exception.
            phone.socket.close();
        }
        system.stopAll();
        backend.stop();
    }

    @Test
    public void scanMountUnmountAndOfflineInstallReachCenterAndPhones() throws Exception {
        File rldata = new File(root, "RLDATA");
        rldata.mkdirs();
        // An existing library written before start: old1 is installed, and category cat1 has a
        // cover path relative to RLDATA and createtime 7; both are checked again after saving and
        // after reboot.
        Encoder.encryptFile(rldata + "/meta.data", "{\"version\":\"1.0\",\"games\":[{\"uuid\":\"old1\",\"title\":\"Old\","
                + "\"status\":\"installed\",\"detail\":{\"scheme\":\"rtv-cocos390\"}}],\"volumes\":[{\"id\":\"cat1\","
                + "\"title\":\"Picks\",\"cover\":\"/cover.png\",\"createtime\":7,\"games\":[{\"uuid\":\"in-cat\"}]}]}");
        start();
        IGamePackages packages = packages();
        assertFalse(packages.isSearching());
        // The local disk's id is taken from index 0 of syncData, and the Presenter must later list
        // the same id.
        String local = disk(new JSONObject(packages.syncData()), 0).getString("id");
        assertTrue(system.runUntil(() -> Presenter.getInstance().getDiskInfos().containsKey(local), 10000));
        JSONObject disk = disk(phone.sync(), 0);
        assertEquals("installed", game(disk, "old1").getString("status"));
        // Category contents reach the phone as they are in the file.
        assertEquals("in-cat", disk.getJSONArray("volumes").getJSONObject(0).getJSONArray("games").getJSONObject(0).getString("uuid"));

        // offline install: the package unpacked into RLDATA, the item listed as installed and saved
        File pkg = zip("off1.zip", "COCOS390/off1/main.js");
        // installOffline unpacks the zip under RLDATA, keeping the entry's path, so
        // COCOS390/off1/main.js appears there.
        assertTrue(packages.installOffline(pkg.getPath(), "{\"uuid\":\"off1\",\"title\":\"Off\",\"detail\":{\"scheme\":\"rtv-cocos390\"}}"));
        assertTrue(new File(rldata, "COCOS390/off1/main.js").isFile());
        // cryptFile returns the file decrypted as JSON text; the saved library now includes off1
        // and still keeps cat1 with its createtime of 7.
        JSONObject meta = new JSONObject(Encoder.cryptFile(rldata + "/meta.data"));
        assertEquals("installed", game(meta, "off1").getString("status"));
        JSONObject category = meta.getJSONArray("volumes").getJSONObject(0);
        assertEquals("cat1", category.getString("id"));
        assertEquals(7, category.getLong("createtime"));

        // a storage device mounted is added and scanned; unmounted, it is gone again
        File usb = tmp.newFolder("usb");
        new File(usb, "RLDATA").mkdirs();
        Encoder.encryptFile(usb + "/RLDATA/meta.data", "{\"games\":[{\"uuid\":\"usb1\",\"status\":\"installed\"}]}");
        // A mount broadcast with the folder's file URI; the program is expected to scan its RLDATA
        // and add it as a second disk.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
        assertTrue(system.runUntil(() -> Presenter.getInstance().getDiskInfos().size() == 2, 10000));
        assertTrue(system.runUntil(() -> phone.sync().getJSONArray("disks").toString().contains("usb1"), 10000));
        File saved = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/" + ExternalStorageHelper.PREF_NAME + ".xml");
        // The mounted path is persisted in the storage helper's shared-preferences XML, read
        // straight from disk.
        assertTrue(system.runUntil(() -> new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains(usb + "/RLDATA"), 10000));
        // The mounted disk, at index 1, reports deviceType 1.
        assertEquals(1, disk(new JSONObject(packages.syncData()), 1).getInt("deviceType"));

        // a game that no disk lists runs from the local disk, not from the disk of the game before
        IRTVService tv = IRTVService.Stub.asInterface(system.service(SyntrolService.class).onBind(new Intent(IRTVService.class.getName())));
        tv.ready(null, "usb1");
        // loose1 appears in no disk's list, and the game before it (usb1) was on the USB disk; the
        // running entry must still name the local disk.
        tv.ready(null, "loose1");
        assertTrue(system.runUntil(() -> phone.sync().toString().contains("\"game\":\"loose1\""), 5000));
        assertEquals(local, phone.sync().getJSONObject("running").getString("disk"));
        tv.end("loose1");
        // a listed game without its detail fails to start, with a notice
        phone.send("play", new JSONObject().put("diskId", disk(phone.sync(), 1).getString("id")).put("gameId", "usb1"));
        assertTrue(system.runUntil(() -> system.saw("启动失败"), 10000));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usb)));
        assertTrue(system.runUntil(() -> Presenter.getInstance().getDiskInfos().size() == 1, 10000));
        assertTrue(system.runUntil(() -> phone.sync().getJSONArray("disks").length() == 1, 10000));

        // a new boot scans again and reads back what was saved: the category keeps its cover path
        RuntimeEnvironment.getApplication().startService(new Intent("com.seltatro.rtvservice.syntrol.ACTION_BOOT")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        assertTrue(system.runUntil(() -> !DiskManager.getInstance().isScanning()
                && packages.syncData().contains("off1"), 10000));
        disk = disk(new JSONObject(packages.syncData()), 0);
        assertEquals("installed", game(disk, "off1").getString("status"));
        // The cover saved as "/cover.png" reads back joined to the RLDATA folder's path.
        assertEquals(rldata + "/cover.png", disk.getJSONArray("volumes").getJSONObject(0).getString("cover"));
        // a game's folder is made readable by other apps, not writable
        assertFalse(Files.getPosixFilePermissions(new File(rldata, "COCOS390/old1").toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    /**
     * Each scheme installs from the phone (ons1 from the center's RTVEntry), its task fetching and
     * unpacking; the apk through RApkManagerActivity and the system's installer, cancelled once
     * while the installer waits; then uninstall, update (reinstall), and the overlay's rows and
     * notices.
     */
    @Test
    public void installCancelUninstallUpdateWithNotices() throws Exception {
        // The HTML5 engine's library is expected under the device's ABI folder.
        String abi = Constant.getCPU_ABI();
        // While set, the system's package installer does not answer, so the apk install stays
        // waiting and can be cancelled.
        system.installerWaits = true;
        start();
        // The connect notice uses the username the phone registered with.
        assertTrue(until(() -> system.saw("Ann 刚刚连接上了设备!"), 5000));
        String disk = disk(phone.sync(), 0).getString("id");
        // Each pair is a uuid and a file that must exist under RLDATA once that scheme's install
        // has fetched and unpacked it.
        String[][] games = {{"cocos1", "COCOS390/cocos1/main.js"}, {"html1", "HTML5/jniLibs/" + abi + "/libxwalkcore-19.49.514.4.so"},
                {"ra1", "FC_ARCADE/ra1/arcade1.zip"}, {"retro1", "LIBRETRO/retro1/retro1.zip"}, {"ons1", "ONS/ons1/0.txt"},
                {"psp1", "PPSSPP/psp1/psp1.iso"}, {"unity1", "UNITY534F1/unity1/unity1.zip"}};
        for (String[] game : games) {
            if (game[0].equals("ons1")) {
                RTVEntry.installGame(RuntimeEnvironment.getApplication(), disk, "ons1");
            } else {
                phone.send("install", new JSONObject().put("diskId", disk).put("gameId", game[0]));
            }
        }
        // apk1 is kept out of the loop because it finishes only through the installer, checked
        // below.
        phone.send("install", new JSONObject().put("diskId", disk).put("gameId", "apk1"));
        for (String[] game : games) {
            // Status comes from the local disk's syncData entry; an unlisted uuid reads as
            // "absent".
            assertTrue(game[0], until(() -> "installed".equals(status(game[0])), 30000));
            assertTrue(game[1], new File(root, "RLDATA/" + game[1]).isFile());
        }
        assertTrue(until(() -> system.saw("安装完成!"), 5000));
        JSONObject meta = new JSONObject(Encoder.cryptFile(root + "/RLDATA/meta.data"));
        assertEquals("installed", game(meta, "unity1").getString("status"));

        // apk: downloaded, its row waits on the installer; cancelled there, installed on the second try
        assertTrue(until(() -> installerShown() == 1, 30000));
        assertTrue(until(() -> notice("安装游戏中...") != null && notice("安装游戏《APK1》") != null, 5000));
        // Cancelling from the phone removes apk1 from the list while the installer is still open.
        phone.send("installcancel", new JSONObject().put("diskId", disk).put("gameId", "apk1"));
        assertTrue(until(() -> "absent".equals(status("apk1")), 10000));
        // Delivers the open installer's cancelled answer only after the phone's cancel;
        // installerWaits is then switched off so the second try can finish.
        shadowOf(system.top()).callOnActivityResult(161, Activity.RESULT_CANCELED, null);
        system.installerWaits = false;
        phone.send("install", new JSONObject().put("diskId", disk).put("gameId", "apk1"));
        assertTrue(until(() -> installerShown() == 2, 30000));
        assertTrue(until(() -> "installed".equals(status("apk1")), 10000));
        // Once the apk is installed, RApkManagerActivity is no longer on top.
        assertFalse(system.top() instanceof RApkManagerActivity);
        assertFalse(Files.getPosixFilePermissions(new File(root, "RLDATA/APK/apk1/install.apk").toPath())
                .contains(PosixFilePermission.OTHERS_WRITE));

        // uninstall, then update through the game's reinstall
        phone.send("uninstall", new JSONObject().put("diskId", disk).put("gameId", "cocos1"));
        assertTrue(until(() -> "absent".equals(status("cocos1")), 10000));
        assertFalse(new File(root, "RLDATA/COCOS390/cocos1").exists());
        // The archive's GET count and ons1's createtime are taken before the reinstall, so the
        // later checks prove a new download and a newer install.
        int ons = fetched("roms.example/ronscripter/ons1.zip");
        long onsTime = createTime("ons1");
        // reinstall goes through the IRTVService binder, which is the path a running game uses to
        // update itself.
        IRTVService.Stub.asInterface(system.service(SyntrolService.class).onBind(new Intent(IRTVService.class.getName())))
                .reinstall("ons1");
        assertTrue(until(() -> fetched("roms.example/ronscripter/ons1.zip") > ons, 30000));
        assertTrue(until(() -> createTime("ons1") > onsTime, 10000));
        assertEquals("installed", status("ons1"));
        assertTrue(until(() -> phone.sync().toString().contains("\"uuid\":\"apk1\"")
                && !phone.sync().toString().contains("\"uuid\":\"cocos1\""), 5000));

        // a failed install's notice on its red background, gone after four seconds
        phone.send("install", new JSONObject().put("diskId", disk).put("gameId", "broken"));
        // A one-element array lets the lambda record when the notice was first seen.
        long[] shown = new long[1];
        assertTrue(until(() -> notice("失败:游戏信息获取失败") != null && (shown[0] = System.currentTimeMillis()) > 0, 10000));
        Bitmap bg = ((BitmapDrawable) notice("失败:游戏信息获取失败").getBackground()).getBitmap();
        // The pixel is an ARGB int, and shifting right by 16 and masking with 0xFF gives its red
        // channel; for 0xFFB72020 that is 0xB7.
        assertEquals(0xB7, bg.getPixel(bg.getWidth() / 2, bg.getHeight() / 2) >> 16 & 0xFF);
        assertTrue(until(() -> notice("失败:游戏信息获取失败") == null, 8000));
        // The notice was seen for more than three seconds and was gone within the eight-second
        // wait.
        assertTrue(System.currentTimeMillis() - shown[0] > 3000);
        phone.send("unregister", new JSONObject());
        assertTrue(until(() -> system.saw("Ann 刚刚断开了设备!"), 5000));
        // The overlay never showed more than two rows in any poll made through until.
        assertTrue(maxRows == 2);
    }

    /**
     * Largest overlay row count seen by until; polls made directly through system.runUntil do not
     * update it.
     */
    private int maxRows;

    /** Runs until the condition holds, noting the overlay's most rows on the way. */
    private boolean until(Callable<Boolean> condition, long millis) throws Exception {
        // Every poll first records the overlay's row count and then tests the condition, so
        // maxRows covers every state until observed.
        return system.runUntil(() -> {
            RecyclerView rows = overlay();
            if (rows != null) {
                maxRows = Math.max(maxRows, rows.getAdapter().getItemCount());
            }
            return condition.call();
        }, millis);
    }

    /**
     * Returns the first window holding the notification list, or null while no overlay is shown.
     */
    private RecyclerView overlay() {
        for (View window : system.windows()) {
            View rows = window.findViewById(R.id.recyclerView_notification);
            if (rows != null) {
                return (RecyclerView) rows;
            }
        }
        return null;
    }

    /** The overlay row showing this text, or null. */
    private View notice(String text) {
        RecyclerView rows = overlay();
        // Only rows currently attached as children are searched, not every adapter item.
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<View>();
            rows.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Reads from disk 0 only; an unlisted uuid gives "absent".
     */
    private String status(String uuid) throws Exception {
        return game(disk(new JSONObject(packages().syncData()), 0), uuid).getString("status");
    }

    private long createTime(String uuid) throws Exception {
        // Throws if the uuid is not listed, because the "absent" placeholder has no createtime.
        return game(disk(new JSONObject(packages().syncData()), 0), uuid).getLong("createtime");
    }

    private int fetched(String url) {
        return Collections.frequency(backend.getRequests(), "GET http://" + url);
    }

    private int installerShown() {
        int n = 0;
        for (Intent intent : system.outsideIntents()) {
            n += "application/vnd.android.package-archive".equals(intent.getType()) ? 1 : 0;
        }
        return n;
    }

    private void start() throws Exception {
        system.launch();
        // Waits up to 40 seconds for the screen to show the IP address label and for the first
        // disk scan to finish.
        boolean ok = system.runUntil(() -> system.screenText().contains("IP地址 : ")
                && !DiskManager.getInstance().isScanning(), 40000);
        assertTrue(ok);
        // The phone connects to the cport of the first connection entry the service publishes.
        phone = new Phone(SyntrolService.getInstance().getConnectionParams().getJSONObject(0).getInt("cport"));
    }

    private IGamePackages packages() {
        // Each call binds again, with the interface's class name as the action.
        return IGamePackages.Stub.asInterface(system.service(SyntrolService.class)
                .onBind(new Intent(IGamePackages.class.getName())));
    }

    private static JSONObject disk(JSONObject sync, int i) throws Exception {
        return sync.getJSONArray("disks").getJSONObject(i);
    }

    private static JSONObject game(JSONObject disk, String uuid) throws Exception {
        JSONArray games = disk.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            if (uuid.equals(games.getJSONObject(i).getString("uuid"))) {
                return games.getJSONObject(i);
            }
        }
        // A missing game gives a placeholder whose status is "absent", so callers can compare
        // statuses without checking for null.
        return new JSONObject().put("status", "absent");
    }

    private File zip(String name, String entry) throws Exception {
        File zip = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A single entry holding one byte "x", at the path the install is expected to recreate
            // under RLDATA.
            out.putNextEntry(new ZipEntry(entry));
            out.write("x".getBytes("UTF-8"));
        }
        return zip;
    }

    /** A registered phone: sends actions, keeps the last sync the TV sent. */
    static class Phone {
        final Socket socket;
        private final OutputStream out;
        /**
         * Volatile, so the test thread sees each sync that the reader thread stores.
         */
        private volatile JSONObject sync;
        /**
         * Per-message sequence number, starting at 1 and increasing on every send.
         */
        private int time = 1;

        Phone(int port) throws Exception {
            socket = new Socket("127.0.0.1", port);
            out = socket.getOutputStream();
            final InputStream in = socket.getInputStream();
            new Thread(() -> {
                StringBuilder received = new StringBuilder();
                byte[] buf = new byte[8192];
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        received.append(new String(buf, 0, n, "UTF-8"));
                        int end;
                        // Messages are JSON objects ended by ";", so each "};" closes one: the
                        // substring up to end+1 keeps the "}", and deleting up to end+2 also drops
                        // the ";". Several messages in one read are handled in turn, and any
                        // partial message stays buffered.
                        while ((end = received.indexOf("};")) >= 0) {
                            JSONObject message = new JSONObject(received.substring(0, end + 1));
                            received.delete(0, end + 2);
                            // Only sync messages are kept; their detail replaces the previous one.
                            if ("sync".equals(message.optString("action"))) {
                                sync = message.getJSONObject("detail");
                            }
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }).start();
            // Registering with username Ann is what produces the TV's connect notice for Ann.
            send("register", new JSONObject().put("profile", new JSONObject().put("info", new JSONObject().put("username", "Ann"))));
        }

        void send(String action, JSONObject detail) throws Exception {
            JSONObject message = new JSONObject().put("time", time++).put("client_uuid", "phone-1")
                    .put("action", action).put("detail", detail);
            // Each message is the JSON object followed by ";", the same framing the reader
            // expects.
            out.write((message + ";").getBytes("UTF-8"));
            out.flush();
        }

        JSONObject sync() throws Exception {
            // Waits up to 500 × 10 ms, about five seconds, only for the first sync; after that it
            // returns the latest at once, and it can still return null if none arrived.
            for (int i = 0; i < 500 && sync == null; i++) {
                Thread.sleep(10);
            }
            return sync;
        }
    }
}
