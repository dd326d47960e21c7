package com.seltatro.start;

import com.seltatro.backend.BackendServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The backend stand-in on loopback for a program run, over a new folder holding the test data
 * (src/test/resources/backend); the JVM's HTTP proxy setting points the program at it.
 */
public class Backend extends BackendServer {
    public static final String UPDATE_APK = "http://update.example/ruulaitv.apk";

    public Backend() throws Exception {
        // Port 0 lets the OS pick a free port. The temporary folder takes copies, so later writes
        // leave the test resources alone.
        super(Files.createTempDirectory("backend").toFile(), 0);
        // This works only while the resources are a plain folder, not packed in a jar.
        Path data = Paths.get(Backend.class.getResource("/backend").toURI());
        try (Stream<Path> files = Files.walk(data)) {
            for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                put(p.toFile(), data.relativize(p).toString());
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    /** Serves the file at the given url. */
    public void put(String url, File file) throws IOException {
        URI uri = URI.create(url);
        put(file, uri.getHost() + uri.getPath());
    }

    /**
     * Has login offer an update with the message, its APK the data's stand-in that names the
     * program's package (update.example/ruulaitv.apk).
     */
    public void offerUpdate(String message) throws Exception {
        File offer = new File(getFolder(), "tv.backend.example/api/update.json");
        offer.getParentFile().mkdirs();
        Files.write(offer.toPath(), new JSONObject().put("message", message).put("url", UPDATE_APK).toString().getBytes("UTF-8"));
    }

    private void put(File file, String path) throws IOException {
        File to = new File(getFolder(), path);
        to.getParentFile().mkdirs();
        Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void stop() {
        super.stop();
        // Cleared so that nothing later in this JVM is proxied to the closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
