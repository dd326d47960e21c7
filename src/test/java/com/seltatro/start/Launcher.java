package com.seltatro.start;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;

/**
 * Starts the program as a TV would, under Robolectric: the backend stand-in on loopback, the
 * launcher activity, then the system's part while the program runs (its TV service's ports open
 * for phone clients) until stopped or -Dstart.seconds are up. Each time the screen changes it
 * prints the screen's text and writes it to -Dstart.png (default <buildDir>/screen.png). With
 * -Dstart.update=<message> the backend stand-in offers an update with that message at login. The
 * program's own exit ends the run.
 * Lines appended to -Dstart.input (default <buildDir>/start.in) are the TV's input: a remote key's
 * name (DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, ENTER, BACK), or an intent as
 * {@code am startservice|broadcast -a ACTION [--es key value]... [-d uri]} gives it. Once the program
 * listens for Bluetooth controllers, it prints the loopback port that takes them.
 * Run: mvn test -Dtest=Launcher [-Dstart.seconds=120] [-Dstart.update=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidSystem.Services.class, AndroidSystem.Audio.class, AndroidSystem.Video.class, AndroidSystem.Storage.class,
        AndroidSystem.Bluetooth.class}, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // 0 or unset runs until the program exits.
        long seconds = Long.getLong("start.seconds", 0);
        File png = new File(System.getProperty("start.png", System.getProperty("buildDir", "target") + "/screen.png")).getAbsoluteFile();
        File inputFile = new File(System.getProperty("start.input", System.getProperty("buildDir", "target") + "/start.in")).getAbsoluteFile();
        // Emptied so lines from an earlier run are not replayed; the reader then tails the file.
        // Append whole lines, since a line read before its newline arrives is taken as two inputs.
        new FileOutputStream(inputFile).close();
        BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "UTF-8"));
        System.out.println("input (keys, am commands) taken from lines appended to " + inputFile);
        ServerSocket controllers = null;
        // Started before launch, so the proxy properties are set before the program's first
        // request.
        Backend backend = new Backend();
        if (System.getProperty("start.update") != null) {
            backend.offerUpdate(System.getProperty("start.update"));
        }
        System.out.println("backend stand-in on 127.0.0.1:" + backend.getPort() + " over " + backend.getFolder());
        AndroidSystem system = AndroidSystem.get();
        system.launch();
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        String shown = "";
        int toasts = 0;
        int requests = 0;
        try {
            while (System.currentTimeMillis() < end && !system.exited()) {
                system.run(500);
                String line;
                while ((line = input.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        System.out.println("input: " + line);
                        input(system, line.trim());
                        shown = ""; // the screen after each input is shown, changed or not
                    }
                }
                // Opened once, on the first pass after the program starts listening.
                if (controllers == null && AndroidSystem.Bluetooth.listening != null) {
                    controllers = system.bluetoothControllers();
                    System.out.println("bluetooth controllers on 127.0.0.1:" + controllers.getLocalPort());
                }
                // The activity's name is part of the text, so a new activity with the same text
                // still counts as a change.
                String screen = (system.top() != null ? system.top().getClass().getSimpleName() : "(no activity)")
                        + "\n" + system.screenText();
                List<String> asked = backend.getRequests();
                for (; requests < asked.size(); requests++) {
                    System.out.println("backend: " + asked.get(requests));
                }
                // When several toasts appear in one pass, only the latest one's text is printed.
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
                if (!screen.equals(shown)) {
                    shown = screen;
                    system.screenshot(png);
                    System.out.println("---- screen (" + png + ") ----\n" + screen);
                }
            }
            if (system.exited()) {
                System.out.println("---- the program exited ----");
            }
        } finally {
            input.close();
            if (controllers != null) {
                controllers.close();
            }
            backend.stop();
        }
    }

    /** A key's name, pressed on the remote, or an intent started as a service or sent as a broadcast, as am does. */
    private static void input(AndroidSystem system, String line) throws Exception {
        // Split on whitespace, so no value can hold a space, and quotes are kept as typed.
        String[] args = line.split("\\s+");
        if (!args[0].equals("am")) {
            try {
                // DPAD_UP becomes KeyEvent.KEYCODE_DPAD_UP, and any KEYCODE_ field works. Trailing
                // words make the name unknown.
                system.key(KeyEvent.class.getField("KEYCODE_" + line).getInt(null));
            } catch (NoSuchFieldException e) {
                System.out.println("input: no key " + line);
            }
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        // Starts at 2, past "am" and its verb. Unknown flags are skipped; a flag with no value
        // after it throws and ends the run.
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("-a")) {
                intent.setAction(args[++i]);
            } else if (args[i].equals("-d")) {
                intent.setData(Uri.parse(args[++i]));
            } else if (args[i].equals("--es")) {
                // Java evaluates arguments left to right, so the key is read before the value.
                intent.putExtra(args[++i], args[++i]);
            }
        }
        // Any verb other than startservice broadcasts; "am" alone throws.
        if (args[1].equals("startservice")) {
            // Android rejects an implicit service intent, so it is limited to the program's
            // package.
            app.startService(intent.setPackage(app.getPackageName()));
        } else {
            app.sendBroadcast(intent);
        }
        system.step();
    }
}
