// Stands in for the backend servers (the *.example hosts), reached as the JVM's HTTP proxy on loopback.
package com.seltatro.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Answers each request as the backend would: GET http://host/path serves the file
 * folder/host/path (index.html for a folder; "Range: bytes=n-" resumes), and for an engine library
 * .../jniLibs/<abi>/<name>.so that the folder lacks, the native stand-in (librtvutils.so, which the
 * build puts into java.library.path); POST .../login gives a new session and, when
 * folder/host/api/update.json exists, its {message, url} as an update offer; POST .../log keeps the
 * Base64 log batch it carries. Every request is kept for who asks.
 */
public class BackendServer implements HttpHandler {
    private final File folder;
    private final File library = library();
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public BackendServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File getFolder() {
        return folder;
    }

    /** "METHOD url" of every request so far, in order. */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    /** The decoded JSON text of every log batch posted so far. */
    public List<String> getLogs() {
        return new ArrayList<String>(logs);
    }

    /** The form of every POST so far, in order. */
    public List<Map<String, String>> getForms() {
        return new ArrayList<Map<String, String>>(forms);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            requests.add(exchange.getRequestMethod() + " http://" + host + path);
            if ("POST".equals(exchange.getRequestMethod())) {
                post(exchange, host, path, form(read(exchange.getRequestBody())));
            } else {
                File file = new File(new File(folder, host), path.endsWith("/") ? path + "index.html" : path);
                get(exchange, !file.isFile() && library != null && path.matches(".*/jniLibs/[^/]+/[^/]+\\.so") ? library : file);
            }
        } finally {
            exchange.close();
        }
    }

    private void post(HttpExchange exchange, String host, String path, Map<String, String> form) throws IOException {
        forms.add(form);
        String reply;
        if (path.endsWith("/login")) {
            reply = "{\"result\":\"done\",\"session\":\"" + UUID.randomUUID() + "\"";
            File update = new File(new File(folder, host), "api/update.json");
            if (update.isFile()) {
                reply += ",\"update\":" + new String(Files.readAllBytes(update.toPath()), StandardCharsets.UTF_8).trim();
            }
            reply += "}";
        } else if (path.endsWith("/log") && form.containsKey("details")) {
            logs.add(new String(Base64.getMimeDecoder().decode(form.get("details")), StandardCharsets.UTF_8));
            reply = "{\"result\":\"done\"}";
        } else {
            reply = "{\"error\":\"unknown call " + path + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void get(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || file != library && !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.matches("bytes=\\d+-");
        if (partial) {
            from = Math.min(Long.parseLong(range.substring(6, range.length() - 1)), length);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : file.getName().endsWith(".json")
                ? "application/json; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(partial ? 206 : 200, length - from == 0 ? -1 : length - from);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(from);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // the caller stopped reading (a size probe, a cancelled download)
        } finally {
            in.close();
        }
    }

    /** The native stand-in in java.library.path, or null. */
    private static File library() {
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File lib = new File(dir, System.mapLibraryName("rtvutils"));
            if (lib.isFile()) {
                return lib;
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A form body: URL-encoded key=value pairs joined by '&', as a web server reads it. */
    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** java com.seltatro.backend.BackendServer folder [port]: serves until stopped. */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("backend stand-in on 127.0.0.1:" + server.getPort() + " over " + args[0]);
    }
}
