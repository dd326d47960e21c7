/*
 * One controller's session, built on JSON envelopes of the form {time, action, detail}: every
 * outgoing message goes through sendMessage or sendCallback into the subclass's onMessage.
 * Incoming actions arrive in handleMessage, which forwards games, keys, touches, purchases and
 * auth to the SyntrolService singleton and to DiskManager, then answers through the same send
 * path. The session keeps the controller's profile, a client name and the files it has offered,
 * keyed by client name, type and file name. register adds the session to the service, and leave or
 * disconnect removes it.
 */
package com.seltatro.rtvservice.syntrol;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.logger.Logger;
import com.seltatro.rtvservice.disk.DiskManager;
import com.seltatro.rtvservice.syntrol.transfer.FileEntry;
import com.seltatro.rtvservice.syntrol.device.DeviceUtils;
import com.seltatro.rtvservice.ui.cursor.state.CountdownState;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyntrolSession {

    /**
     * Told about disconnects and asked whether a greeting may be sent. It may be null, and then
     * both steps are skipped.
     */
    private final SessionListener host;
    private static final String logTag = SyntrolSession.class.getSimpleName();
    /**
     * Replaced as a whole by register and by the profile action. register can set it to null when
     * the data has no profile object, and ensureProfile then starts a fresh one.
     */
    private JSONObject profile = new JSONObject();
    private String nickname;
    private String avatar;
    private String clientName;
    /**
     * Outgoing file offers. sendFile adds to it, a back reply looks entries up, and removeTransfer
     * deletes them. A second offer with the same key replaces the first.
     */
    private Map<String, FileEntry> transfers = new LinkedHashMap<>();
    private final Queue<JSONObject> outbox = new LinkedList<>();

    public SyntrolSession(SessionListener host) {
        this.host = host;
    }

    /**
     * Fills in the profile's missing keys and returns the session's own profile object, not a
     * copy. Example: {"info":{"gender":"female"}} gains username and birth as "", a new binding
     * with phone "", and avatar and lastlogin as "", and this.avatar becomes the girl asset.
     */
    public JSONObject ensureProfile() {
        String username;
        String gender;
        String phone;
        String birth;
        String avatar;
        String lastLogin;
        if (profile == null) {
            profile = new JSONObject();
        }
        // The old values are read first, because the puts below must only fill keys that are
        // empty.
        JSONObject info = profile.optJSONObject("info");
        JSONObject binding = profile.optJSONObject("binding");
        if (info != null) {
            username = info.optString("username");
            gender = info.optString("gender");
            birth = info.optString("birth");
        } else {
            username = null;
            birth = null;
            gender = null;
        }
        // optString gives "" for a missing key, so the isEmpty checks below cover both a missing
        // key and an empty value.
        avatar = profile.optString("avatar");
        lastLogin = profile.optString("lastlogin");
        if (binding != null) {
            phone = binding.optString("phone");
        } else {
            phone = null;
        }
        try {
            if (info == null) {
                info = new JSONObject();
                this.profile.put("info", info);
            }
            if (binding == null) {
                binding = new JSONObject();
                this.profile.put("binding", binding);
            }
            if (TextUtils.isEmpty(username)) {
                info.put("username", "");
            }
            // The nickname is a session field, not part of the profile, and is only defaulted when
            // it is still empty.
            if (TextUtils.isEmpty(this.nickname)) {
                this.nickname = "游客玩家";
            }
            if (TextUtils.isEmpty(gender)) {
                info.put("gender", "");
            }
            if (TextUtils.isEmpty(birth)) {
                info.put("birth", "");
            }
            if (TextUtils.isEmpty(avatar)) {
                if ("female".equals(gender)) {
                    this.profile.put("avatar", "");
                } else {
                    this.profile.put("avatar", "");
                }
            }
            // The avatar field is an asset URL chosen from the gender alone. Any value other than
            // female, including "", gives the boy image, whatever the profile's avatar key holds.
            if ("female".equals(gender)) {
                this.avatar = String.format("assets://%s", "notification_avatar_girl.png");
            } else {
                this.avatar = String.format("assets://%s", "notification_avatar_boy.png");
            }
            if (TextUtils.isEmpty(lastLogin)) {
                this.profile.put("lastlogin", "");
            }
            if (TextUtils.isEmpty(phone)) {
                binding.put("phone", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.profile;
    }

    public String getClientName() {
        return this.clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public Queue<JSONObject> getOutbox() {
        return outbox;
    }

    public boolean isOnline() {
        // this session, not another one with the same uuid, so that one's register is refused
        return SyntrolService.getInstance().findClient(this.clientName) == this;
    }

    public abstract void onTransfer(FileEntry entry);

    protected abstract void onMessage(JSONObject jsonObject);

    /**
     * The default always accepts and returns 0, which the pending branch of handleMessage answers
     * with back. 3 and 4 give busy and error when an override returns them.
     */
    public int acceptFile(String type, String file, long length, String token) {
        onTransfer(FileEntry.create(type, file, length, token));
        return 0;
    }

    public void notifyTransferStatus(int status, FileEntry entry) {
        JSONObject data = new JSONObject();
        try {
            // 160 end, 161 receive_error, 162 receive_re. Any other status still sends type, file
            // and length, just without a status key.
            if (status == 160) {
                data.put("status", "end");
            } else if (status == 161) {
                data.put("status", "receive_error");
            } else if (status == 162) {
                data.put("status", "receive_re");
            }
            data.put("type", entry.getType());
            data.put("file", entry.getFile());
            data.put("length", entry.getLength());
            sendMessage("binary", data);
        } catch (JSONException ex) {
            Log.e(logTag, "can not send this file", ex);
        }
    }

    public abstract void onFileAck(FileEntry entry);

    /**
     * Returns false when the file is missing, unreadable, or its JSON cannot be built, and in
     * those cases nothing is stored or sent.
     */
    public boolean sendFile(String type, String path) {
        boolean ret = false;
        File file = new File(path);
        if (file.exists() && file.canRead()) {
            FileEntry fileEntry = FileEntry.create(type, file, null);
            JSONObject data = new JSONObject();
            try {
                data.put("status", "pending");
                data.put("type", fileEntry.getType());
                data.put("file", fileEntry.getFile());
                data.put("length", fileEntry.getLength());
                data.put("token", fileEntry.getToken());
            } catch (JSONException ex) {
                Log.e(logTag, "can not send this file", ex);
                return ret;
            }
            // The entry is stored before the pending message goes out, so a back reply that
            // arrives at once can find it under the same key.
            transfers.put(FileEntry.keyOf(getClientName(), fileEntry.getType(), fileEntry.getFile()), fileEntry);
            sendMessage("binary", data);
            ret = true;
        }
        return ret;
    }

    /**
     * Builds the same key as sendFile, so a removal only hits if the client name has not changed
     * since the offer.
     */
    public void removeTransfer(FileEntry e) {
        transfers.remove(FileEntry.keyOf(getClientName(), e.getType(), e.getFile()));
    }

    public void sendGreeting() {
        JSONObject data = new JSONObject();
        try {
            // On a JSONException the keys added so far are still sent below as a partial greeting.
            data.put("host_name", DeviceUtils.getDeviceName(SyntrolService.getInstance()));
            data.put("host_device", "" + Build.MANUFACTURER + " " + Build.MODEL);
            data.put("host_os", "Android " + Build.VERSION.RELEASE);
            data.put("host_uuid", SyntrolService.getInstance().getUUID());
            try {
                // Any failure here, such as a missing package, reports both fields as unknown
                // instead of dropping the greeting.
                PackageInfo packageInfo = SyntrolService.getInstance().getPackageManager().getPackageInfo(SyntrolService.getInstance().getPackageName(), 0);
                data.put("host_service", packageInfo.packageName);
                data.put("host_version", packageInfo.versionName);
            } catch (Exception e) {
                data.put("host_service", "unknown");
                data.put("host_version", "unknown");
            }
            data.put("host_connections", SyntrolService.getInstance().getConnectionParams());
        } catch (JSONException ex) {
            Log.e(logTag, "send greeting error", ex);
        }
        sendMessage("greeting", data);
    }

    public synchronized void sendSync() {
        sendMessage("sync", SyntrolService.getInstance().getSyncData());
    }

    public void requireControllers(final String[] ctrlers) {
        JSONObject data = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (String ctrler : ctrlers) {
                array.put(ctrler);
            }
            data.put("ctrlers", array);
        } catch (Exception ex) {
            Log.e(logTag, "require ctrlers error", ex);
        }
        sendMessage("require", data);
    }

    /**
     * param must be the text of a JSON object. If it does not parse, params is left out and update
     * is still sent with an empty detail.
     */
    public void sendParams(String param) {
        JSONObject data = new JSONObject();
        try {
            data.put("params", new JSONObject(param));
        } catch (Exception ex) {
            Log.e(logTag, "require ctrlers error", ex);
        }
        sendMessage("update", data);
    }

    public void sendSlotIndex(int index) {
        JSONObject data = new JSONObject();
        try {
            data.put("index", index);
        } catch (Exception ex) {
            Log.e(logTag, "require ctrlers error", ex);
        }
        sendMessage("sloton", data);
    }

    /**
     * Level 0 goes straight to the service with the current profile. A positive level asks the
     * controller through an auth message, whose reply handleMessage takes in. A negative level
     * does nothing.
     */
    public void authorize(int level) {
        if (level == 0) {
            SyntrolService.getInstance().onAuth(this, 0, this.profile.toString());
        } else if (level > 0) {
            JSONObject data = new JSONObject();
            try {
                data.put("level", level);
                sendMessage("auth", data);
            } catch (Exception e) {
                Log.e(logTag, "auth level " + level, e);
            }
        }
    }

    public void sendPurchase(String item, String token, String payChannel) {
        JSONObject data = new JSONObject();
        try {
            data.put("item", item);
            data.put("token", token);
            data.put("channel", payChannel);
        } catch (Exception ex) {
            Log.e(logTag, "purchase item " + item, ex);
        }
        sendMessage("purchase", data);
    }

    public void finish() {
        sendAction("end");
    }

    public void sendAction(String action) {
        sendMessage(action, new JSONObject());
    }

    /**
     * Every outgoing message passes through here or sendCallback, and onMessage decides how it
     * travels. Example: sendAction("end") gives {"time":seconds,"action":"end","detail":{}}.
     */
    public void sendMessage(String action, JSONObject detail) {
        try {
            JSONObject json = new JSONObject();
            // The time is whole seconds since the epoch, not milliseconds.
            json.put("time", System.currentTimeMillis() / 1000);
            json.put("action", action);
            json.put("detail", detail);
            onMessage(json);
        } catch (JSONException ex) {
            Log.e(logTag, "on json send error", ex);
        }
    }

    /**
     * Replies to a controller request that carried a token. The token goes back in detail, so the
     * controller can match the reply to its request.
     */
    public void sendCallback(String token, JSONObject info) {
        try {
            JSONObject json = new JSONObject();
            JSONObject detail = new JSONObject();
            detail.put("token", token);
            // A null info is left out, so detail then holds only the token.
            if (info != null) {
                detail.put("info", info);
            }
            json.put("time", System.currentTimeMillis() / 1000);
            json.put("action", "callback");
            json.put("detail", detail);
            onMessage(json);
        } catch (JSONException ex) {
            Log.e(logTag, "on json send error", ex);
        }
    }

    public void greetIfAllowed() {
        if (host != null && host.canGreet(this)) {
            sendGreeting();
        }
    }

    /**
     * The profile is replaced before registering, and the result sent back is success or fail
     * depending on registerClient.
     */
    public void register(JSONObject data) {
        JSONObject ret = new JSONObject();
        try {
            if (data != null) {
                try {
                    // optJSONObject gives null when the key is missing, so the profile can become
                    // null here.
                    this.profile = data.optJSONObject("profile");
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            if (SyntrolService.getInstance().registerClient(this)) {
                ret.put("result", "success");
            } else {
                ret.put("result", "fail");
            }
            sendMessage("register", ret);
        } catch (JSONException ex) {
            Log.e(logTag, "send register error", ex);
        }
    }

    public void onIdle(JSONObject data) {

    }

    /**
     * Asks DiskManager to launch the game and reports start or failed in a play message.
     */
    public void startPlaying(String diskId, String gameId) {
        JSONObject info = new JSONObject();
        boolean diskReady = DiskManager.getInstance().launchGame(diskId, gameId);
        try {
            info.put("result", diskReady ? "start" : "failed");
        } catch (JSONException ex) {
            Log.e(logTag, "json data error", ex);
        }
        sendMessage("play", info);
    }

    public void notifyClosed(String gamePath) {
        SyntrolService.getInstance().onClose(this, gamePath);
    }

    public void notifyLeave() {
        SyntrolService.getInstance().onLeave(this);
    }

    /**
     * notifyLeave always runs. Unregistering happens only if the service still maps this client
     * name to this exact session.
     */
    public void leave() {
        notifyLeave();
        if (isOnline()) {
            SyntrolService.getInstance().unregisterClient(this);
        }
    }

    /**
     * leave runs first, so the service has dropped the session before the host hears of the
     * disconnect.
     */
    public void disconnect() {
        leave();
        if (host != null) {
            host.onDisconnected(this);
        }
    }

    public interface SessionListener {

        void onDisconnected(SyntrolSession session);

        boolean canGreet(SyntrolSession session);
    }

    /**
     * Dispatches one incoming action. Unknown actions, and ctrler, are ignored. Most branches read
     * their fields with opt methods, which give "" or null instead of throwing on missing keys.
     */
    public void handleMessage(String action, JSONObject params) {
        if ("install".equals(action)) {
            String diskId = params.optString("diskId");
            String gameId = params.optString("gameId");
            DiskManager.getInstance().installGame(diskId, gameId);
        } else if ("installcancel".equals(action)) {
            String diskId = params.optString("diskId");
            DiskManager.getInstance().cancelInstallGame(diskId, params.optString("gameId"));
        } else if ("uninstall".equals(action)) {
            String diskId = params.optString("diskId");
            String gameId = params.optString("gameId");
            // The game that is running is closed before the uninstall starts.
            notifyClosed(DiskManager.getInstance().getCurrentGameId());
            DiskManager.getInstance().uninstallGame(diskId, gameId);
        } else if ("game".equals(action)) {
            String diskId = params.optString("diskId");
            String gameId = params.optString("gameId");
            if (gameId != null) {
                sendMessage("game", DiskManager.getInstance().findGame(diskId, gameId).toJson(0));
            }
        } else if ("play".equals(action)) {
            // Four cases. If the requested game is already running, this session joins it. If
            // nothing is running, it is marked as pending and the game starts. If another game is
            // running but no one plays it or waits for it, that game is closed and the new one
            // starts after a delay. Otherwise the controller gets failed and a message pops up on
            // screen.
            String diskId = params.optString("diskId");
            String gameId = params.optString("gameId");
            if (gameId != null) {
                String gamePlaying = SyntrolService.getInstance().getCurrentGame();
                String result = null;
                JSONObject info = new JSONObject();
                if (gameId.equals(gamePlaying)) {
                    try {
                        boolean ret = SyntrolService.getInstance().onJoin(this);
                        if (ret) {
                            result = "success";
                        } else {
                            result = "failed";
                        }
                        info.put("result", result);
                    } catch (JSONException ex) {
                        Log.e(logTag, "syntrol game error", ex);
                    }
                    sendMessage("play", info);
                } else if (TextUtils.isEmpty(gamePlaying)) {
                    SyntrolService.getInstance().pendingForJoin(this);
                    startPlaying(diskId, gameId);
                } else if (SyntrolService.getInstance().getPendingJoinCount() <= 0 && SyntrolService.getInstance().getPlayingClients() == 0) {
                    notifyClosed(DiskManager.getInstance().getCurrentGameId());
                    SyntrolService.getInstance().pendingForJoin(this);
                    // give the closing game time to exit before starting the new one
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            SyntrolSession.this.startPlaying(diskId, gameId);
                        }
                    }).start();
                } else {
                    // A game in use by others is never interrupted. Only this controller is
                    // refused.
                    try {
                        info.put("result", "failed");
                    } catch (JSONException ex) {
                        Log.e(logTag, "syntrol game error", ex);
                    }
                    sendMessage("play", info);
                    SyntrolService.getInstance().popGameInfo("启动游戏", "启动游戏失败:正运行其他游戏", gameId, true);
                }
            }
        } else if ("leave".equals(action)) {
            // Only the service is told. Unlike leave, the session stays registered.
            notifyLeave();
        } else if ("close".equals(action)) {
            // The end action is sent to this controller before the game is closed.
            sendAction("end");
            notifyClosed(DiskManager.getInstance().getCurrentGameId());
        } else if ("ctrler".equals(action)) {
        } else if ("key".equals(action)) {
            String key = params.optString("key");
            JSONObject keyParams = params.optJSONObject("params");
            // a key without params is a press, as the games read an empty object
            SyntrolService.getInstance().onKey(this, key, keyParams != null ? keyParams.toString() : "{}");
        } else if ("profile".equals(action)) {
            // The whole profile is replaced by the received object, and ensureProfile fills in any
            // missing keys when the profile is next used.
            this.profile = params;
        } else if ("purchase".equals(action)) {
            Logger.d("receive purchase" + params);
            JSONObject info;
            String result;
            String token;
            // Without info the purchase is ignored. A result other than done passes the error
            // text, or "" if none was given.
            if (params.has("info")) {
                info = params.optJSONObject("info");
                result = info.optString("result");
                token = info.optString("token");
                if ("done".equals(result)) {
                    SyntrolService.getInstance().onPurchase(this, token, null);
                } else {
                    SyntrolService.getInstance().onPurchase(this, token, info.optString("error"));
                }
            }
        } else if ("auth_perday".equals(action)) {
            // Shallow copy of the profile's top-level keys plus the uuid from params, passed to
            // the service as level 1.
            JSONObject profile = ensureProfile();
            JSONObject ret = new JSONObject();
            try {
                if (profile != null) {
                    Iterator<String> iter = profile.keys();
                    while (iter.hasNext()) {
                        String next = iter.next();
                        ret.put(next, profile.get(next));
                    }
                }
                ret.put("uuid", params.optString("uuid"));
            } catch (Exception e) {
                Logger.e(e);
            }
            Logger.d("auth detail " + params);
            Logger.d("auth ret " + ret);
            SyntrolService.getInstance().onAuth(this, 1, ret.toString());
        } else if ("auth".equals(action)) {
            // The level stays 0 if anything below throws, for example a missing info object, and
            // the partial result is still passed on.
            int level = 0;
            JSONObject profile = ensureProfile();
            JSONObject ret = new JSONObject();
            JSONObject info = params.optJSONObject("info");
            try {
                if (profile != null) {
                    Iterator<String> iter = profile.keys();
                    while (iter.hasNext()) {
                        String next = iter.next();
                        ret.put(next, profile.get(next));
                    }
                }
                // Here the uuid and level are read from info, not from params as in auth_perday.
                // The token is copied only if present.
                ret.put("uuid", info.optString("uuid"));
                if (params.has("token")) {
                    ret.put("token", params.optString("token"));
                }
                level = info.optInt("level");
            } catch (Exception e) {
                Logger.e(e);
            }
            SyntrolService.getInstance().onAuth(this, level, ret.toString());
        } else if ("screen".equals(action)) {
            String token = params.optString("token");
            JSONObject info = params.optJSONObject("info");
            // Only touch events are handled. The returned state's x and y go back to the
            // controller in a callback with the request's token.
            if (info.has("touch")) {
                JSONObject touch = info.optJSONObject("touch");
                JSONObject pt = touch.optJSONObject("pt");
                CountdownState touchState = new CountdownState();
                touchState.press = touch.optInt("press");
                touchState.x = pt.optInt("x");
                touchState.y = pt.optInt("y");
                touchState = (CountdownState) SyntrolService.getInstance().onTouchEvent("com.seltatro.tv.screen.touch", touchState);
                if (touchState != null) {
                    try {
                        JSONObject callback = new JSONObject();
                        callback.put("x", touchState.x);
                        callback.put("y", touchState.y);
                        sendCallback(token, callback);
                    } catch (Exception ex) {
                        Logger.e(ex);
                    }
                }
            }
        } else if ("feature".equals(action)) {
            String token = params.optString("token");
            JSONObject info = params.optJSONObject("info");
            Logger.d("requset feature " + info.optString("id") + " " + info.optBoolean("enable"));
            try {
                JSONObject back = new JSONObject();
                // Every feature request gets result true. The id and enable flag are only logged.
                back.put("result", true);
                sendCallback(token, back);
            } catch (Exception ex) {
                Logger.e(ex);
            }
        } else if ("binary".equals(action)) {
            // Missing fields read as "" and a missing length as 0. The status decides the branch,
            // and statuses not listed are ignored.
            String status = params.optString("status");
            String type = params.optString("type");
            String file = params.optString("file");
            long length = params.optLong("length");
            String clientToken = params.optString("token");
            // The controller is offering a file. The reply echoes its type, file and token with a
            // status from acceptFile.
            if ("pending".equals(status)) {
                JSONObject info = new JSONObject();
                try {
                    int ret = acceptFile(type, file, length, clientToken);
                    if (ret == 0) {
                        info.put("status", "back");
                    } else if (ret == 3) {
                        info.put("status", "busy");
                    } else if (ret == 4) {
                        info.put("status", "error");
                    }
                    info.put("type", type);
                    info.put("file", file);
                    info.put("token", clientToken);
                    sendMessage("binary", info);
                } catch (JSONException ex) {
                    Logger.e(ex);
                }
            } else if ("back".equals(status)) {
                // A back reply only counts if it matches an offer that sendFile recorded for this
                // client, type and file name.
                FileEntry found = transfers.get(FileEntry.keyOf(getClientName(), type, file));
                if (found != null) {
                    onFileAck(found);
                }
            } else if ("end".equals(status)) {

            } else if ("receive_re".equals(status)) {

            } else if ("receive_error".equals(status)) {

            }
        } else if ("test".equals(action)) {
            // Offers test.log from the root of external storage. sendFile returns false, and
            // nothing is sent, if that file does not exist.
            sendFile("default", Environment.getExternalStorageDirectory() + "/test.log");
        } else if ("hi".equals(action)) {
            // Answers with an empty info object, so the controller gets its token back.
            sendCallback(params.optString("token"), new JSONObject());
        }
    }

    /**
     * The length of buf's whole UTF-8 characters: a multi-byte character cut off at its end is
     * left out, to be decoded with the bytes of the next read.
     */
    protected static int wholeUtf8Length(byte[] buf) {
        // At most the last three bytes are checked, which is enough to find the lead byte of a
        // cut-off character of up to four bytes. Continuation bytes (0x80 to 0xBF) are skipped.
        for (int i = buf.length - 1; i >= 0 && i >= buf.length - 3; i--) {
            int b = buf[i] & 0xFF;
            if (b < 0x80 || b >= 0xC0) {
                // The lead byte gives the character's length. Example: [0x41, 0xE4, 0xB8] finds
                // 0xE4 at index 1 with size 3, and only 2 bytes are present, so 1 is returned.
                int size = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
                // A complete last character, such as a single ASCII byte or all three bytes of
                // 0xE4 0xB8 0xAD, gives the full length. If the last three bytes are all
                // continuation bytes, the full length is returned too.
                return buf.length - i < size ? i : buf.length;
            }
        }
        return buf.length;
    }

    @Override
    public String toString() {
        // Before a client name is set, this prints null after the colon.
        return String.format("[%s:%s]", getClass().getSimpleName(), getClientName());
    }
}
