/*
 * Reports this device and app to a remote HTTP API and forwards the app's logs to it. login
 * registers RemoteLogWorker with Logger, so Logger calls land in the static queue through error,
 * event and crash. flush drains that queue into one Base64 JSON batch. Both login and flush go
 * through post, which builds a form body on the caller's thread and sends it on a single
 * background thread, so requests leave in the order they were submitted. The session string from
 * the login reply is shared static state that post appends to every later request. GameSession
 * collects one play-through as JSON and sends it as an event from finish.
 */
package com.seltatro.rtvservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.seltatro.rtvservice.SyntrolConstant;
import com.seltatro.logger.LogWorker;
import com.seltatro.logger.Logger;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.device.DeviceUtils;
import com.seltatro.utils.Callback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuulaiTVApi {
    private static final String TAG = RuulaiTVApi.class.getSimpleName();

    /**
     * One worker thread runs every post, one at a time and in submission order, so a slow reply
     * delays the requests queued behind it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A lock-free queue: the log methods and flush() all touch it, from several threads.
     */
    private static Queue<LogEntry> logQueue = new ConcurrentLinkedQueue<LogEntry>();
    /**
     * Set from the login reply on the worker thread and read by post on the caller's thread.
     * Requests built before that reply arrives go out without a session.
     */
    private static String session;

    /**
     * Gathers OS build, package and device details, nests them as JSON text under "detail", and
     * posts them with the connection string and, when known, the local UUID.
     */
    public static void login(Context context, String connection) {
        // Registered before anything can fail, so logs reach the queue even when building the
        // login details throws below.
        Logger.register(new RemoteLogWorker());
        try {
            JSONObject version = new JSONObject();
            version.put("release", Build.VERSION.RELEASE);
            version.put("codename", Build.VERSION.CODENAME);
            version.put("sdk", Build.VERSION.SDK_INT);

            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            JSONObject ruulai = new JSONObject();
            ruulai.put("version", pi.versionName);
            ruulai.put("versioncode", pi.versionCode);
            ruulai.put("package", pi.packageName);
            ruulai.put("firstinstall", formatDate(pi.firstInstallTime));
            ruulai.put("lastupdate", formatDate(pi.lastUpdateTime));
            ruulai.put("installlocation", pi.installLocation);

            JSONObject build = new JSONObject();
            build.put("device", Build.DEVICE);
            build.put("brand", Build.BRAND);
            build.put("host", Build.HOST);
            build.put("manufacturer", Build.MANUFACTURER);
            build.put("model", Build.MODEL);
            build.put("product", Build.PRODUCT);
            build.put("user", Build.USER);
            build.put("fingerprint", Build.FINGERPRINT);
            build.put("serial", Build.SERIAL);
            build.put("version", version);

            JSONObject info = new JSONObject();
            info.put("build", build);
            info.put("name", DeviceUtils.getDeviceName(context));
            info.put("ruulaitv", ruulai);
            // The context must be a SyntrolService. Any other context throws ClassCastException
            // here, the outer catch logs it, and no login is sent.
            String uuid = ((SyntrolService) context).getUUID();
            Map<String, String> infoMap = new HashMap<String, String>();
            // A null UUID leaves the key out rather than sending an empty value.
            if (uuid != null) {
                infoMap.put("local_uuid", uuid);
            }
            infoMap.put("detail", info.toString());
            infoMap.put("connection", connection);
            post("login", infoMap, new Callback<JSONObject>() {
                @Override
                public void done(JSONObject result, Exception err) {
                    // An error reply arrives here with a null result and is ignored.
                    if (result != null) {
                        // optString yields an empty string, not null, when the reply has no
                        // session, and post then still appends "session=" with nothing after it.
                        session = result.optString("session");
                        // The optional "update" object carries a message and url for the service;
                        // fields it lacks become empty strings.
                        if (result.has("update")) {
                            JSONObject updateObj = result.optJSONObject("update");
                            String message = updateObj.optString("message");
                            String url = updateObj.optString("url");
                            SyntrolService.getInstance().update(message, url);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    /**
     * Adapter that Logger calls. Each override hands its arguments to the matching static method
     * of the outer class, with v mapped to an event entry.
     */
    static class RemoteLogWorker extends LogWorker {
        @Override
        public String name() {
            return getClass().getSimpleName();
        }

        @Override
        public void e(String info, Throwable throwable) {
            RuulaiTVApi.error(info, throwable);
        }

        @Override
        public void v(String event, String info) {
            RuulaiTVApi.event(event, info);
        }

        @Override
        public void crash(Throwable throwable) {
            RuulaiTVApi.crash(throwable);
        }

        @Override
        public void crash(String info) {
            RuulaiTVApi.crash(info);
        }

        @Override
        public void flush() {
            RuulaiTVApi.flush();
        }
    }

    /**
     * Only queues the entry. It leaves on the next flush, which a crash, a GameSession finish or
     * an explicit call triggers. The stored info is the throwable's localized message, which may
     * be null.
     */
    public static void error(String event, Throwable e) {
        LogEntry log = new LogEntry("error", event, e.getLocalizedMessage());
        logQueue.offer(log);
    }

    public static void error(String event, String info) {
        LogEntry log = new LogEntry("error", event, info);
        logQueue.offer(log);
    }

    public static void crash(Throwable e) {
        crash(e.getLocalizedMessage());
    }

    /**
     * Unlike error and event, a crash flushes at once, handing this entry and everything queued
     * before it to the worker thread.
     */
    public static void crash(String info) {
        LogEntry log = new LogEntry("crash", "uncaught", info);
        logQueue.offer(log);
        flush();
    }

    public static void event(String event, String info) {
        LogEntry log = new LogEntry("event", event, info);
        logQueue.offer(log);
    }

    /**
     * Sends every queued entry as a JSON array of category, event and info objects. The array's
     * UTF-8 text is Base64-encoded into the "details" field of the "log" call. An empty queue
     * still posts an empty array.
     */
    public static void flush() {
        try {
            JSONArray details = new JSONArray();
            LogEntry log;
            // poll returns null once the queue is empty. Entries other threads offer during the
            // loop either join this batch or wait for the next flush.
            while ((log = logQueue.poll()) != null) {
                JSONObject json = new JSONObject();
                json.put("category", log.category);
                json.put("event", log.event);
                json.put("info", log.info);
                details.put(json);
            }

            // Base64.DEFAULT inserts line breaks; post() URL-encodes them with the rest.
            String base64 = new String(Base64.encode(details.toString().getBytes("UTF-8"), Base64.DEFAULT));
            Map<String, String> infoMap = new HashMap<String, String>();
            infoMap.put("details", base64);
            // The queue is already drained here, so if the send fails these entries are not queued
            // again; the failure is only logged.
            post("log", infoMap, new Callback<JSONObject>() {
                @Override
                public void done(JSONObject result, Exception err) {
                    if (err != null) {
                        Logger.e("flush logs", err);
                    } else {
                        Logger.d("flush done");
                    }
                }
            });
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    /**
     * Holds one queued log line. The methods above use "error", "event" or "crash" as its
     * category.
     */
    public static class LogEntry {
        String category;
        String event;
        String info;

        LogEntry(String category, String event, String info) {
            this.category = category;
            this.event = event;
            this.info = info;
        }
    }

    /**
     * Makes a new SimpleDateFormat on every call, because one instance must not be used by several
     * threads at once. The output gives the weekday, day/month/year, 24-hour time and time zone in
     * US English.
     */
    private static String formatDate(long time) {
        Date date = new Date(time);
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd/MMM/yyyy HH:mm:ss z", Locale.US);
        return formatter.format(date);
    }

    /**
     * Sends params as key=value& pairs in the body, with session added last. Keys and values are
     * URL-encoded as UTF-8, as a form body is. The callback is called only when
     * the reply has "error" or "result"; network and parse failures are only logged.
     */
    private static void post(final String path, Map<String, String> params, final Callback<JSONObject> callback) throws UnsupportedEncodingException {
        // Example: params {detail=a b} with session "s1" become "detail=a+b&session=s1". With no
        // session the body ends in a trailing "&". HashMap gives the other pairs no fixed order.
        StringBuffer nv = new StringBuffer();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            nv.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8")).append("&");
        }
        // The session is read now, on the caller's thread, not when the request runs later.
        if (session != null) {
            nv.append("session=").append(URLEncoder.encode(session, "UTF-8"));
        }
        final String s = nv.toString();
        executor.submit(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(SyntrolConstant.BASE_RUULAITV_API + path);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    // Waits up to 5 s to connect and 2 s per read. A timeout throws and is only
                    // logged below, so the callback never runs.
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(2000);
                    httpURLConnection.setDoOutput(true);

                    OutputStream os = httpURLConnection.getOutputStream();
                    if (os != null) {
                        // The URL-encoded body is all ASCII, so the default charset yields the
                        // same bytes as UTF-8.
                        os.write(s.getBytes());

                        // getInputStream throws for an HTTP error status, and that also ends in
                        // the catch without a callback.
                        String cnt = readStream(httpURLConnection.getInputStream());
                        JSONObject json = new JSONObject(cnt);
                        // An "error" key takes precedence over "result". A reply with neither key
                        // reaches no callback at all.
                        if (json.has("error")) {
                            callback.done(null, new RuntimeException("ruulaitv api call " + SyntrolConstant.BASE_RUULAITV_API + path + " error: " + json.get("error")));
                        } else if (json.has("result")) {
                            String r = json.optString("result");
                            // Only "done" counts as success. Any other result text reaches the
                            // callback inside a RuntimeException.
                            if ("done".equals(r)) {
                                callback.done(json, null);
                            } else {
                                callback.done(null, new RuntimeException("ruulaitv result fail: " + r));
                            }
                        }
                    } else {
                        Logger.e("httpURLConnection outputstream is null", TAG);
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        });
    }

    /**
     * Reads to the end of the stream in 1 KB chunks, closes the stream and decodes the bytes as
     * UTF-8.
     */
    private static String readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            bout.write(buffer, 0, len);
        }
        byte[] data = bout.toByteArray();
        bout.close();
        inputStream.close();
        return new String(data, "UTF-8");
    }

    /**
     * Builds one JSON record of a game play. The record starts with the gameId and start time and
     * gets one entry per enter, holding that user's enter and leave times, authorizations and
     * purchases. finish adds the end time.
     */
    public static class GameSession {
        private JSONObject record = new JSONObject();
        /**
         * record holds this same array object, so entries appended later show up in the record's
         * text.
         */
        private JSONArray sessions;
        /**
         * Maps each user to their newest session entry. A repeated enter replaces the mapping,
         * while the older entry stays in sessions.
         */
        private Map<String, JSONObject> usersByName;

        public GameSession(String gameId) throws Exception {
            record.put("gameId", gameId);
            record.put("start", System.currentTimeMillis());
            sessions = new JSONArray();
            record.put("sessions", sessions);
            usersByName = new HashMap<String, JSONObject>();
        }

        public void enter(String user) {
            try {
                JSONObject session = new JSONObject();
                session.put("user", user);
                session.put("enter", System.currentTimeMillis());
                sessions.put(session);
                usersByName.put(user, session);
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        public void leave(String user) {
            try {
                // A user who never entered gives null here. The NullPointerException is caught and
                // logged, and nothing is recorded.
                usersByName.get(user).put("leave", System.currentTimeMillis());
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        /**
         * Appends a timestamp to the user's "auth" array, creating the array on first use. Unlike
         * leave and addPurchase, an unknown user is skipped without a log.
         */
        public void authorize(String user) {
            try {
                JSONObject session = usersByName.get(user);
                if (session != null) {
                    JSONArray ats = session.optJSONArray("auth");
                    if (ats == null) {
                        ats = new JSONArray();
                        session.put("auth", ats);
                    }
                    ats.put(System.currentTimeMillis());
                }
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        public void addPurchase(String user, String iap) {
            try {
                JSONObject session = usersByName.get(user);
                // Same lookup as authorize but with no null check, so an unknown user ends in a
                // logged NullPointerException.
                JSONArray iaps = session.optJSONArray("purchases");
                if (iaps == null) {
                    iaps = new JSONArray();
                    session.put("purchases", iaps);
                }
                iaps.put(iap);
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        /**
         * Stamps the end time, queues the whole record as one "game_play" event and flushes it. A
         * second call overwrites "end" and sends the record again.
         */
        public void finish() {
            try {
                record.put("end", System.currentTimeMillis());
            } catch (Exception e) {
                Logger.e(e);
            }
            event("game_play", record.toString());
            flush();
        }
    }

}
