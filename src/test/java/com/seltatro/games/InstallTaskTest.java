/*
 * Runs the install tasks of three game engines and a bare ManagerTask under Robolectric against a
 * local Backend, whose put maps a URL to a prepared file, and checks the result code each task
 * ends with. Each test lays out a scheme folder holding the engine libraries, sets up the game
 * files and archives it needs, and calls install. install starts the task and pumps the main
 * looper until onInstalled records a code. The tests expect 202 after a failed unzip and 100 after
 * a completed install.
 */
package com.seltatro.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.seltatro.games.cocos390.CocosInstallTask;
import com.seltatro.games.rlibretro.RLibRetroInstallTask;
import com.seltatro.games.ronscripter.RONSInstallTask;
import com.seltatro.games.ronscripter.RONSLoadService;
import com.seltatro.start.Backend;
import com.seltatro.utils.Constant;
import com.seltatro.utils.task.ManagerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The result codes install tasks end with, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallTaskTest {

    /**
     * Each test gets a fresh folder, so scheme folders and archives never carry over from one test
     * to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Backend backend;
    /**
     * The anonymous tasks' onInstalled adds to this list; install clears it before each run and
     * returns its first entry.
     */
    private final List<Integer> results = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        backend = new Backend();
    }

    @After
    public void stop() {
        // Each test creates its own Backend in start and stops it here, so none outlives its test.
        backend.stop();
    }

    /** A reinstall whose archive fails to unzip keeps the backup of the game already there. */
    @Test
    public void unzipFailureIsReportedAs202() throws Exception {
        File cocos = folder("COCOS390", "libcocos2djs390.so");
        // An existing g1/main.js makes this run a reinstall, and tmp.newFile gives an empty g1.zip
        // that cannot be unzipped.
        assertTrue(new File(cocos, "g1").mkdir() && new File(cocos, "g1/main.js").createNewFile());
        backend.put("http://download.example/cocos390/g1.zip", tmp.newFile("g1.zip"));
        assertEquals(202, install(new CocosInstallTask(context) {
            public void onInstalled(int result) { results.add(result); }
        }, cocos, "", "g1"));
        // After the failed unzip, the game already there must remain as main.js.back.
        assertTrue(new File(cocos, "g1/main.js.back").exists());

        File ons = folder("ONS", RONSLoadService.LIBRARY_NAMES);
        assertTrue(new File(ons, "g2").mkdir() && new File(ons, "g2/0.txt").createNewFile());
        backend.put("http://roms.example/ronscripter/g2.zip", tmp.newFile("g2.zip"));
        assertEquals(202, install(new RONSInstallTask(context) {
            public void onInstalled(int result) { results.add(result); }
        }, ons, "", "g2"));
        assertTrue(new File(ons, "g2/0.txt.back").exists());

        // No game folder exists here, so a first install from an empty archive must also end with
        // 202; the extra names the fb_alpha core.
        File retro = folder("FC_ARCADE", "fb_alpha_rlibretro.so");
        backend.put("http://roms.example/arcade/g3.zip", tmp.newFile("g3.zip"));
        assertEquals(202, install(new RLibRetroInstallTask(context) {
            public void onInstalled(int result) { results.add(result); }
        }, retro, "core=fb_alpha", "g3"));
    }

    /** A core's archive already there under its own extension is not fetched again. */
    @Test
    public void archiveIsFoundUnderTheCoreExtension() throws Exception {
        File gba = folder("FC_ARCADE", "meteor_rlibretro.so");
        // The mkdirs result is not checked here; the createNewFile assertion below fails if the
        // folder was not made.
        new File(gba, "g5").mkdirs();
        assertTrue(new File(gba, "g5/g5.gba").createNewFile());
        // The backend has no entry for g5, so the 100 can only come from the local g5.gba found
        // under the meteor core's extension.
        assertEquals(100, install(new RLibRetroInstallTask(context) {
            public void onInstalled(int result) { results.add(result); }
        }, gba, "core=meteor", "g5"));
    }

    /**
     * A core archive whose earlier download ended before its rename is taken from the temporary
     * file; an extra with a bare parameter installs too.
     */
    @Test
    public void wholeTemporaryArchiveIsRenamed() throws Exception {
        File gba = folder("FC_ARCADE", "meteor_rlibretro.so");
        new File(gba, "g6").mkdirs();
        // The .td file already holds the whole ROM, as if a download had finished writing but had
        // not yet been renamed; the backend maps the ROM's URL to the same file.
        File part = new File(gba, "g6/g6.gba.td");
        Files.write(part.toPath(), "rom".getBytes("UTF-8"));
        backend.put("http://roms.example/gba/g6.gba", part);
        assertEquals(100, install(new RLibRetroInstallTask(context) {
            public void onInstalled(int result) { results.add(result); }
        }, gba, "core=meteor", "g6"));
        // After the install, the archive is under its final name without the .td suffix.
        assertTrue(new File(gba, "g6/g6.gba").isFile());

        // A second run in the same folder where "config" has no =value must still be parsed and
        // end with 100.
        assertEquals(100, install(new RLibRetroInstallTask(context) {
            public void onInstalled(int result) { results.add(result); }
        }, gba, "core=meteor&config", "g6"));
    }

    /** A task's unlock that comes before its lock (the installer answered first) still releases it. */
    @Test
    public void unlockBeforeLockReleases() throws Exception {
        assertEquals(100, install(new ManagerTask(context) {
            // unlock runs before lock in the same call, and the install must still finish instead
            // of waiting in lock until the 20 s timeout.
            public int onPendingInstalling() { unlock(); lock(); return RESULT_OK; }
            public void onInstalled(int result) { results.add(result); }
        }, tmp.getRoot(), "", "g7"));
    }

    /** A scheme folder on a volume with the engine libraries already in place. */
    private File folder(String scheme, String... libraries) throws Exception {
        // The folders are laid out as <tmp>/RLDATA/<scheme>/jniLibs/<ABI>/<library>, and the
        // library files are created empty.
        File folder = new File(tmp.getRoot(), "RLDATA/" + scheme);
        File libs = new File(folder, "jniLibs/" + Constant.getCPU_ABI());
        libs.mkdirs();
        for (String library : libraries) {
            new File(libs, library).createNewFile();
        }
        return folder;
    }

    /**
     * Clearing results first keeps a code from an earlier call in the same test from being taken
     * for this one.
     */
    private int install(ManagerTask task, File path, String extra, String uuid) throws Exception {
        results.clear();
        task.setPath(path.getPath());
        task.setExtra(extra);
        task.install(uuid);
        // Polls every 10 ms for up to 20 s and idles the main looper each time, because
        // Robolectric runs posted main-thread work only when the looper is idled.
        for (long end = System.currentTimeMillis() + 20000; results.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with "no result" on timeout; if several codes arrive, only the first counts.
        assertFalse("no result", results.isEmpty());
        return results.get(0);
    }
}
