package com.seltatro.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Starts the program as a TV would, under Robolectric: the backend stand-in on loopback, the
 * launcher activity, then the system's part while the program runs (its TV service's ports open
 * for phone clients) until stopped or -Dstart.seconds are up. Each time the screen changes it
 * prints the screen's text and writes it to -Dstart.png (default <buildDir>/screen.png). With
 * -Dstart.update=<message> the backend stand-in offers an update with that message at login. The
 * program's own exit ends the run.
 * Run: mvn test -Dtest=Launcher [-Dstart.seconds=120] [-Dstart.update=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidSystem.Services.class, AndroidSystem.Audio.class, AndroidSystem.Video.class, AndroidSystem.Storage.class},
        qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("start.seconds", 0);
        File png = new File(System.getProperty("start.png", System.getProperty("buildDir", "target") + "/screen.png")).getAbsoluteFile();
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
                String screen = (system.top() != null ? system.top().getClass().getSimpleName() : "(no activity)")
                        + "\n" + system.screenText();
                List<String> asked = backend.getRequests();
                for (; requests < asked.size(); requests++) {
                    System.out.println("backend: " + asked.get(requests));
                }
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
            backend.stop();
        }
    }
}
