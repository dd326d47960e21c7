package com.seltatro.start;

import com.seltatro.backend.BackendServer;
import com.seltatro.utils.Constant;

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
 * (src/test/resources/backend) and the engine library the center needs; the JVM's HTTP proxy
 * setting points the program at it.
 */
public class Backend extends BackendServer {

    public Backend() throws Exception {
        super(Files.createTempDirectory("backend").toFile(), 0);
        Path data = Paths.get(Backend.class.getResource("/backend").toURI());
        try (Stream<Path> files = Files.walk(data)) {
            for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                put(p.toFile(), data.relativize(p).toString());
            }
        }
        putLibrary("http://roms.example/cocos390/jniLibs/" + Constant.getCPU_ABI() + "/libcocos2djs390.so");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    /** Serves the file at the given url. */
    public void put(String url, File file) throws IOException {
        URI uri = URI.create(url);
        put(file, uri.getHost() + uri.getPath());
    }

    /** Serves the native stand-in (built by the build into java.library.path) at the given url. */
    public void putLibrary(String url) throws IOException {
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File[] libs = new File(dir).listFiles((d, name) -> name.startsWith("lib") && name.endsWith(".so"));
            if (libs != null && libs.length > 0) {
                put(url, libs[0]);
                return;
            }
        }
        throw new IllegalStateException("no native stand-in in java.library.path");
    }

    private void put(File file, String path) throws IOException {
        File to = new File(getFolder(), path);
        to.getParentFile().mkdirs();
        Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void stop() {
        super.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
