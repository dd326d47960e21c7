/*
 * Runs a background Android service that sits between remote controller sessions, a bound game
 * process and the disk and game catalog. Controller sessions register in clients and may wait in
 * pendingClients until a game binds through the IRTVService stub and calls ready, which drains
 * them into onJoin. Session callbacks such as onJoin, onLeave, onKey, onAuth, onPurchase and
 * onClose go to the IRTVGame stored in games under DiskManager's current game id. The launcher
 * binds IGamePackages and gets catalog, join, leave and connection updates through
 * gamePackagesListener, which is usually set to null when a remote call on it throws. Most state
 * changes end with syncToAll, which pushes a fresh snapshot to every connected session.
 */
package com.seltatro.rtvservice.syntrol;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.rtvservice.SyntrolConstant;
import com.seltatro.android.app.BaseService;
import com.seltatro.android.service.BaseHandler;
import com.seltatro.logger.Logger;
import com.seltatro.rtvgame.IRTVGame;
import com.seltatro.rtvgame.IRTVService;
import com.seltatro.rtvservice.BroadcastSender;
import com.seltatro.rtvservice.CrashReporter;
import com.seltatro.rtvservice.RuulaiTVApi;
import com.seltatro.rtvservice.disk.DiskManager;
import com.seltatro.rtvservice.disk.StorageVolume;
import com.seltatro.rtvservice.disk.game.GameItem;
import com.seltatro.rtvservice.manager.DownloadService;
import com.seltatro.rtvservice.syntrol.connection.ConnectionManager;
import com.seltatro.rtvservice.ui.UserInteractionConnection;
import com.seltatro.rtvservice.ui.cursor.state.CursorState;
import com.seltatro.rtvservice.ui.screen.event.ScreenEvent;
import com.seltatro.ruulaitv.service.IGamePackages;
import com.seltatro.ruulaitv.service.IGamePackagesListener;
import com.seltatro.utils.Prefs;
import com.seltatro.utils.Util;
import com.seltatro.utils.externalstorage.ExternalStorageHelper;
import com.seltatro.utils.externalstorage.ExternalStorageInfo;
import com.seltatro.utils.externalstorage.ExternalStorageListener;
import com.seltatro.utils.notification.DownloadNotification;
import com.seltatro.utils.notification.NoticeItem;
import com.seltatro.utils.notification.NoticeNotification;
import com.seltatro.utils.notification.NotificationItem;
import com.seltatro.utils.notification.NotificationManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyntrolService extends BaseService {

    private static final String LOG_TAG = SyntrolService.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that window.
     */
    private static SyntrolService instance = null;
    /**
     * Static, so the connection agent is not tied to one service object; it is closed in
     * onDestroy, or in startAgent when no clients are connected.
     */
    private static SyntrolPeer agent = null;
    /**
     * Connected sessions keyed by client name; registerClient refuses a second session with a name
     * already present.
     */
    private final Map<String, SyntrolSession> clients = new HashMap<String, SyntrolSession>();
    /**
     * Sessions waiting for a game to bind; ready offers each one to the game and then empties the
     * set.
     */
    private final Set<SyntrolSession> pendingClients = new HashSet<SyntrolSession>();
    // 用户slot
    private final Map<String, Integer> playerSlots = new HashMap<String, Integer>();
    /**
     * Bound game callbacks keyed by game id. An entry is removed whenever a call into it throws
     * RemoteException, after which forwards for that game do nothing.
     */
    private HashMap<String, IRTVGame> games = new HashMap<String, IRTVGame>();
    /**
     * Binder returned to a game process that binds with the IRTVService action; its methods are
     * the game's calls back into this service.
     */
    private IRTVService.Stub rtvServiceStub = new IRTVService.Stub() {

        @Override
        public void ready(IRTVGame game, String currentGame) throws RemoteException {
            Logger.d("on ready " + currentGame);

            // If a different game is still marked current, it is finished first, so its slots,
            // sessions and API session are reset before the new game takes over.
            final String currentGamePath = DiskManager.getInstance().getCurrentGameId();
            if (currentGamePath != null && !currentGamePath.equals(currentGame)) {
                finishGame(currentGamePath);
            }

            // With no controllers connected, the user-list screen is registered with a
            // ScreenEvent(true) flag; registerClient and onUnbind send the same registration with
            // false.
            if (clients.size() <= 0 && screenController != null) {
                screenController.sendRegister("com.seltatro.tv.screen.ruulaiusers",
                        new ScreenEvent(true));
            }

            try {
                // The binder is stored before pending sessions are joined, because onJoin looks it
                // up in games under the current game id.
                games.put(currentGame, game);
                DiskManager.getInstance().selectGame(null, currentGame);
                // Slots from any earlier game are discarded; the game assigns fresh ones through
                // sloton.
                playerSlots.clear();

                // Every session that asked to join before the game was ready is offered to it now.
                // The result of onJoin is ignored, and the set is emptied afterwards even for
                // sessions the game refused.
                Iterator<SyntrolSession> it = pendingClients.iterator();
                while (it.hasNext()) {
                    SyntrolSession s = it.next();
                    onJoin(s);
                }
                pendingClients.clear();

                syncToAll();
            } catch (Exception e) {
                Log.e(LOG_TAG, "start game error", e);
            }

            // Touch input is registered once the game has started; end sends the matching
            // unregister.
            screenController.sendRegister("com.seltatro.tv.screen.touch");

            // A start event is recorded and flushed, then a per-game API session is opened that
            // later collects enters, leaves, authorizations and purchases. If creating it throws,
            // apiSession keeps whatever value it held before.
            RuulaiTVApi.event("game_start", currentGame);
            RuulaiTVApi.flush();
            try {
                apiSession = new RuulaiTVApi.GameSession(currentGame);
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        @Override
        public void end(final String currentGame) throws RemoteException {
            Logger.d("receive end " + currentGame);
            // Touch registration is dropped before the game is finished, matching the register in
            // ready.
            screenController.sendUnregister("com.seltatro.tv.screen.touch");
            finishGame(currentGame);
        }

        @Override
        public void require(final String gameId, String client, String[] ctrls)
                throws RemoteException {
            // A request for a game that is not current, or for an unknown client, is ignored;
            // update, sloton, auth and purchase use the same guard.
            final SyntrolSession session = clients.get(client);
            if (gameId.equals(getCurrentGame()) && session != null) {
                session.requireControllers(ctrls);
            }
        }

        @Override
        public void update(final String gameId, String client, final String json)
                throws RemoteException {
            final SyntrolSession session = clients.get(client);
            if (gameId.equals(getCurrentGame()) && session != null) {
                session.sendParams(json);
            }
        }

        @Override
        public void sloton(String id, String client, int slot) throws RemoteException {
            final SyntrolSession session = clients.get(client);
            if (id.equals(getCurrentGame()) && session != null) {
                // A client's first slot shows a join notice, and a repeat only replaces the slot.
                // Example: sloton for client a with slot 2, then with slot 0, leaves playerSlots
                // as {a=0} and shows one notice.
                session.sendSlotIndex(slot);

                if (!playerSlots.containsKey(client)) {
                    SyntrolService.getInstance().popUserInfo(session, "新玩家加入游戏", "刚刚加入了游戏！");
                } else {
                    playerSlots.remove(client);
                }
                playerSlots.put(client, slot);
                syncToAll();
            }

        }

        @Override
        public void auth(String id, String client, int level) throws RemoteException {
            final SyntrolSession session = clients.get(client);
            if (id.equals(getCurrentGame()) && session != null) {
                session.authorize(level);
            }

            // The API session records the authorization even when the guard above rejected the
            // call.
            if (apiSession != null) {
                apiSession.authorize(client);
            }
        }

        @Override
        public void purchase(String id, String client, String sku, String jsonInfo)
                throws RemoteException {
            final SyntrolSession session = clients.get(client);
            Logger.d("call purchase");
            if (id.equals(getCurrentGame()) && session != null) {
                session.sendPurchase(sku, jsonInfo, "001");
            }

            // As in auth, the purchase reaches the API session whether or not the guard above
            // passed.
            if (apiSession != null) {
                apiSession.addPurchase(client, sku);
            }
        }

        @Override
        public String reinstall(String id) throws RemoteException {
            RuulaiTVApi.event("game_reinstall", id);
            RuulaiTVApi.flush();
            popGameInfo("更新游戏", "马上开始更新游戏", id, false);
            DiskManager.getInstance().updateGame(id);
            return "";
        }
    };

    /**
     * Binder returned for the IGamePackages action; the launcher uses it to register its listener,
     * install offline packages and poll catalog state.
     */
    private IGamePackages.Stub gamePackagesStub = new IGamePackages.Stub() {

        @Override
        public void init(IGamePackagesListener listener) throws RemoteException {

            Log.i(LOG_TAG, "init");
            // 设置监听者
            gamePackagesListener = listener;
            // The same listener also receives DiskManager callbacks. If controllers are already
            // connected, it gets onJoin at once.
            DiskManager.getInstance().setListener(gamePackagesListener);
            if (!clients.isEmpty()) {
                gamePackagesListener.onJoin();
            }

            // push the current connection params to the listener
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only the first device entry is forwarded. With no agent, getConnectionParams
                    // returns an empty array, optJSONObject(0) yields null and onReset is skipped.
                    final JSONObject params = getConnectionParams().optJSONObject(0);
                    if (params != null) {
                        onReset(params.toString());
                    }
                }
            }).start();


            // Pushes the full catalog JSON so the launcher starts with current data; a listener
            // that fails here is dropped.
            if (gamePackagesListener != null) {
                try {
                    gamePackagesListener.onUpdateSearch(DiskManager.getInstance().toJson().toString());
                } catch (RemoteException e) {
                    Logger.e(e);
                    gamePackagesListener = null;
                }
            }
        }

        @Override
        public boolean installOffline(String fileName, String info) {
            boolean success = false;
            Log.d(LOG_TAG, "installoffline");
            try {
                File src = new File(fileName);
                Util.unzip(src, DiskManager.getInstance().getLocalVolume().getInfo().getPath() + "/RLDATA");
                Util.deleteFile(src);

                try {
                    JSONObject json = new JSONObject(info);
                    GameItem item = DiskManager.getInstance().getLocalVolume().getGames().addGameInfo(DiskManager.getInstance().getLocalVolume().getInfo().getPath() + "/RLDATA", json);
                    item.setStatus(GameItem.GameStatus.INSTALLING);
                    DiskManager.getInstance().onTaskSucceeded(item.getUuid());
                    syncToAll();

                    Log.d(LOG_TAG, json.toString());
                    success = true;
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            return success;
        }

        @Override
        public boolean isSearching() throws RemoteException {
            return DiskManager.getInstance().isScanning();
        }

        @Override
        public String syncData() throws RemoteException {
            return DiskManager.getInstance().toJson().toString();
        }

        @Override
        public boolean heartbeat() throws RemoteException {
            // Always returns true; if the service process is gone, the caller sees a
            // RemoteException instead.
            return true;
        }
    };
    /**
     * Remote launcher listener; it is null until init, after the launcher unbinds, and after most
     * failed calls on it.
     */
    private IGamePackagesListener gamePackagesListener;
    private ExternalStorageHelper storageHelper;
    /**
     * Device id loaded or created in onCreate; update sends it as the data Uri of its requests.
     */
    private String uuid;

    private SyntrolActionHandler actionHandler;
    private UserInteractionConnection screenController;
    /**
     * Per-game API session, created in ready and finished and cleared in finishGame.
     */
    private RuulaiTVApi.GameSession apiSession;

    public static SyntrolService getInstance() {
        return instance;
    }

    /**
     * Handles update success, update failure and game launch failure broadcasts; registered in
     * onCreate.
     */
    private BroadcastReceiver gameUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    String action = intent.getAction();

                    if ("com.seltatro.rtvservice.manager.ACTION_UPDATE_SUCCESS".equals(action)) {
                        Log.d(LOG_TAG, "------update game success------");

                        final String currentGame = intent.getStringExtra("gameId");

                        // Success and failure both refresh the launcher catalog and every session;
                        // only the DiskManager call differs.
                        DiskManager.getInstance().onTaskSucceeded(currentGame);

                        if (gamePackagesListener != null) {
                            try {
                                gamePackagesListener.onUpdateSearch(DiskManager.getInstance().toJson().toString());
                            } catch (RemoteException e) {
                                Logger.e(e);
                                gamePackagesListener = null;
                            }
                        }
                        syncToAll();

                    } else if ("com.seltatro.rtvservice.manager.ACTION_UPDATE_FAILED".equals(action)) {
                        Log.d(LOG_TAG, "------update game failed------");

                        String gameId = intent.getStringExtra("gameId");
                        DiskManager.getInstance().onTaskFailed(gameId);

                        if (gamePackagesListener != null) {
                            try {
                                gamePackagesListener.onUpdateSearch(DiskManager.getInstance().toJson().toString());
                            } catch (RemoteException e) {
                                Logger.e(e);
                                gamePackagesListener = null;
                            }
                        }
                        syncToAll();


                    } else if ("com.seltatro.rtvgame.ACTION_LAUNCHER_GAME_FAILED".equals(action)) {
                        // A failed launch ends the game and passes its id to
                        // DiskManager.updateGame.
                        final String currentGame = intent.getStringExtra("gameId");
                        finishGame(currentGame);
                        DiskManager.getInstance().updateGame(currentGame);
                    }
                }
            } catch (Exception e) {
                // Exceptions are logged so one bad broadcast does not escape onReceive.
                Log.e(LOG_TAG, "broadcast error", e);
            }


        }
    };

    private NoticeNotification noticeNotification;

    private DownloadNotification downloadNotification;

    public void popGameInfo(String title, String gameId, boolean failed) {
        // Shorthand for a game notice with no message body.
        popGameInfo(title, null, gameId, failed);
    }

    public void popGameInfo(String title, String msg, String gameId, boolean failed) {
        if (noticeNotification != null) {
            // The picture is the game's splash image under BASE_URL; for example, id g1 gives
            // BASE_URL followed by g1/splash.jpg. failed selects the failure background asset
            // instead of the normal one.
            NoticeItem item = noticeNotification.obtainNotificationItem(title, msg, SyntrolConstant.BASE_URL + gameId + "/splash.jpg");
            if (failed) {
                item.setBgUrl(String.format("assets://%s", "bg_fail_notification.png"));
            } else {
                item.setBgUrl(String.format("assets://%s", "bg_notification.png"));
            }
            pop(item);
        }
    }

    public void popUserInfo(SyntrolSession session, String title, String msg) {
        // Prefers the profile's info.username and avatar, and falls back to the session nickname
        // or avatar when either is empty. Nothing is shown when ensureProfile returns null.
        JSONObject profile = session.ensureProfile();
        if (profile != null) {
            String username = profile.optJSONObject("info").optString("username");
            String avatar = profile.optString("avatar");

            username = TextUtils.isEmpty(username) ? session.getNickname() : username;
            avatar = TextUtils.isEmpty(avatar) ? session.getAvatar() : avatar;

            popUserInfo(title, username + " " + msg, avatar);
        }
    }

    public void popUserInfo(String title, String msg, String avatar) {
        if (noticeNotification != null) {
            NoticeItem item = noticeNotification.obtainNotificationItem(title, msg, avatar);
            // ARGB colour with full opacity.
            item.setTitleColor(0xFF00EAFF);
            pop(item);
        }
    }

    public void pop(NotificationItem item) {
        // When item.pop() reports failure, the notice channel is fetched and registered again. The
        // failed item is not shown a second time.
        if (!item.pop()) {
            try {
                noticeNotification = (NoticeNotification) NotificationManager.getNotification
                        ("notice_notification");
                noticeNotification.register(getApplicationContext());
            } catch (Exception e) {
                Log.e(LOG_TAG, "注册失败");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns this service from here until onDestroy.
        instance = this;

        // 获取UUID
        SharedPreferences prefs = Prefs.getInstance(this).getPreference();
        String uuid = "error";
        // A UUID is generated once and stored under ruulaitv_uuid, and later starts read it back,
        // so the id stays the same across restarts. commit writes synchronously, so the value is
        // stored before it is used.
        if (!prefs.contains("ruulaitv_uuid")) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ruulaitv_uuid", uuid);
            editor.commit();
        } else {
            uuid = prefs.getString("ruulaitv_uuid", "error");
        }


        Logger.d("generated uuid " + uuid);
        assert !uuid.equals("error") : "create service uuid failed";

        setUUID(uuid);

        // Storage events keep DiskManager's volume list current. A mount adds the volume and scans
        // it unless a scan is already running; an unmount removes it, re-syncs the game path list
        // and pushes the new catalog and sync.
        if (storageHelper == null) {
            storageHelper = ExternalStorageHelper.registerReceiver(getApplicationContext(), new ExternalStorageListener() {
                @Override
                public void onMounted(ExternalStorageInfo info) {
                    Log.d(LOG_TAG, "onMounted:" + info.getPath());
                    // 更新硬盘
                    try {
                        StorageVolume vol = DiskManager.getInstance().addVolume(info);
                        // While another scan is running, the new volume is only added, not scanned
                        // here.
                        if (!DiskManager.getInstance().isScanning()) {
                            if (gamePackagesListener != null) {
                                DiskManager.getInstance().setListener(gamePackagesListener);
                            }
                            DiskManager.getInstance().startSearch(SyntrolService.this, vol);
                        }
                    } catch (RemoteException e) {
                        Logger.e(e);
                        gamePackagesListener = null;
                    }
                }

                @Override
                public void onUnMounted(String path) {
                    Log.d(LOG_TAG, "onUnMounted:" + path);

                    DiskManager.getInstance().removeVolume(path);
                    ExternalStorageHelper.syncGamePathList(SyntrolService.this);
                    try {
                        if (gamePackagesListener != null) {
                            gamePackagesListener.onUpdateSearch(DiskManager.getInstance().toJson().toString());
                        }
                    } catch (RemoteException e) {
                        Logger.e(e);
                        gamePackagesListener = null;
                    }
                    syncToAll();
                }


            });

        }

        // register update and launch failure receiver
        IntentFilter filter = new IntentFilter();
        // All three actions share gameUpdateReceiver, which tells them apart by action string.
        filter.addAction("com.seltatro.rtvservice.manager.ACTION_UPDATE_SUCCESS");
        filter.addAction("com.seltatro.rtvservice.manager.ACTION_UPDATE_FAILED");
        filter.addAction("com.seltatro.rtvgame.ACTION_LAUNCHER_GAME_FAILED");

        registerReceiver(gameUpdateReceiver, filter);

        // Both notification channels are registered here and unregistered in onDestroy; pop
        // re-registers the notice channel if showing an item fails.
        noticeNotification = (NoticeNotification) NotificationManager.getNotification("notice_notification");
        noticeNotification.register(getApplicationContext());

        downloadNotification = (DownloadNotification) NotificationManager.getNotification("download_notification");
        downloadNotification.register(getApplicationContext());

        CrashReporter.install();


        // The user-list screen is registered at creation; onDestroy sends the matching unregister.
        screenController = new UserInteractionConnection();
        screenController.register(getApplicationContext());
        screenController.sendRegister("com.seltatro.tv.screen.ruulaiusers");

        // syntrol handler
        actionHandler = new SyntrolActionHandler(this);
        // onStartCommand queues intents for this handler; onResumeSyntrolHandler resumes it and
        // broadcasts readiness.
        actionHandler.start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(LOG_TAG, "start service debug:false");

        // A null intent is ignored. The boot action starts the agent and a storage scan directly
        // and broadcasts the boot notice; any other intent is queued for SyntrolActionHandler.
        if (intent != null) {

            if ("com.seltatro.rtvservice.syntrol.ACTION_BOOT".equals(intent.getAction())) {
                startAgent();
                BroadcastSender.send(this, "com.seltatro.ruulaitv.ACTION_SELTATRO_BOOT");
            } else {

                // A clone is queued, so the handler works on its own Intent object.
                actionHandler.add((Intent) intent.clone());
            }
        }

        // START_REDELIVER_INTENT is passed up in place of the received flags; BaseService decides
        // the value returned.
        return super.onStartCommand(intent, Service.START_REDELIVER_INTENT, startId);
    }


    @Override
    public void onDestroy() {

        Log.d(LOG_TAG, "destory service");
        // Teardown runs roughly in reverse order of creation: handler, agent, notification
        // channels, screen registration, then the storage receiver.
        instance = null;

        if (actionHandler != null) {
            actionHandler.exit();
            actionHandler = null;
        }

        if (agent != null) {
            agent.close();
            agent = null;
        }


        if (noticeNotification != null) {
            noticeNotification.unregister(this);
            noticeNotification = null;
        }

        if (downloadNotification != null) {
            downloadNotification.unregister(this);
            downloadNotification = null;
        }

        if (screenController != null) {
            screenController.sendUnregister("com.seltatro.tv.screen.ruulaiusers");
            screenController.unregister(this);
            screenController = null;
        }

        if (storageHelper != null) {
            storageHelper.unregisterReceiver();
            storageHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The intent action picks the binder: the IRTVService name gets the game stub, the
        // IGamePackages name gets the launcher stub, and anything else gets null.
        Log.d(LOG_TAG, "bind service");
        Logger.d("bind service");
        if (intent != null) {
            if (IRTVService.class.getName().equals(intent.getAction())) {
                return rtvServiceStub;
            } else if (IGamePackages.class.getName().equals(intent.getAction())) {
                return gamePackagesStub;
            }
        }

        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(LOG_TAG, "rebind service");
        super.onRebind(intent);
        Logger.d("rebind service");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, "unbind service");
        Logger.d("unbind service");
        if (intent != null) {
            String action = intent.getAction();
            if (IGamePackages.class.getName().equals(action)) {
                gamePackagesListener = null;
            } else if (IRTVService.class.getName().equals(action)) {
                // finish every game whose remote side no longer answers
                for (String game : games.keySet().toArray(new String[0])) {
                    IRTVGame rtvGame = games.get(game);
                    try {
                        int playerCount = rtvGame.playerCount();
                        Log.d(LOG_TAG, "剩余人数:" + playerCount);
                    } catch (Exception e) {
                        finishGame(game);
                    }
                }
            }
        }

        // The user-list registration is sent again with ScreenEvent(false) after any unbind.
        if (screenController != null) {
            screenController.sendRegister("com.seltatro.tv.screen.ruulaiusers",
                    new ScreenEvent(false));
        }

        return true;
    }

    @Override
    public void onLowMemory() {
        Log.d(LOG_TAG, "service on lowMemory");
        super.onLowMemory();
    }

    /**
     * Forwards connection parameters to the launcher. init calls this from a worker thread, so it
     * can run off the main thread.
     */
    public void onReset(String connectionParams) {
        Log.i(LOG_TAG, "onReset");
        if (gamePackagesListener != null) {
            try {
                gamePackagesListener.onReset(connectionParams);
            } catch (RemoteException e) {
                gamePackagesListener = null;
                Logger.e("SyntrolService onReset error", e);
            }
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by callers change the service's own client
     * set.
     */
    public Map<String, SyntrolSession> getClients() {
        return clients;
    }


    /**
     * Counts clients holding a slot, not connected clients.
     */
    public int getPlayingClients() {
        return playerSlots.size();
    }

    public int getPendingJoinCount() {
        return pendingClients.size();
    }

    public String getCurrentGame() {
        return DiskManager.getInstance().getCurrentGameId();
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Holds at most one entry, the agent's device info; any failure while building it leaves the
     * array empty.
     */
    public JSONArray getConnectionParams() {
        final JSONArray devices = new JSONArray();
        try {
            if (agent != null) {
                devices.put(agent.buildDeviceInfo());
            }
        } catch (Exception e) {

        }

        return devices;
    }


    /**
     * Builds the snapshot sent to sessions. running holds the disk id, the game id, players with
     * slot index, uuid and profile, and maxplayers; disks holds DiskManager.toJsonArray(1).
     * running is left out when no game is current or no volume is selected.
     */
    public JSONObject getSyncData() {


        final JSONObject packs = new JSONObject();
        final String currentGame = DiskManager.getInstance().getCurrentGameId();
        final IRTVGame rtvGame = games.get(currentGame);

        if (!TextUtils.isEmpty(currentGame) && DiskManager.getInstance().getCurrentVolume() != null) {
            // set current game
            try {
                JSONObject current = new JSONObject();
                current.put("disk", DiskManager.getInstance().getCurrentVolume().getId());
                current.put("game", currentGame);

                // 设置players
                try {
                    JSONArray slots = new JSONArray();
                    // A failure anywhere in the player loop drops the whole players key but keeps
                    // the rest of running.
                    for (Map.Entry<String, Integer> entry : playerSlots.entrySet()) {
                        SyntrolSession s = clients.get(entry.getKey());

                        JSONObject player = new JSONObject();
                        player.put("index", entry.getValue());
                        player.put("uuid", s.getClientName());
                        player.put("profile", s.ensureProfile());
                        slots.put(player);
                    }
                    current.put("players", slots);
                } catch (Exception e) {
                    Logger.e("set player error", e);
                }

                // 设置maxplayers
                if (rtvGame != null) {
                    try {
                        // maxplayers is at least 1: playerLimit 4 gives 4, and 0 gives 1. A game
                        // whose call throws reports 1 and is removed from games; with no bound
                        // game the key is absent.
                        current.put("maxplayers", Math.max(1, rtvGame.playerLimit()));
                    } catch (RemoteException e) {
                        current.put("maxplayers", 1);
                        games.remove(currentGame);
                    }

                }

                packs.put("running", current);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "set current game error", e);
            }
        }


        // set disks
        try {
            packs.put("disks", DiskManager.getInstance().toJsonArray(1));
        } catch (Exception e) {
            Log.e(LOG_TAG, "games package error", e);
        }

        return packs;
    }

    public void onResumeSyntrolHandler() {
        actionHandler.resume();
        BroadcastSender.send(this, "com.seltatro.ruulaitv.ACTION_SELTATRO_READY");
    }

    /**
     * Adds a session only if its name is new. The connect notice is shown first, then the
     * user-list screen and the launcher are told. A duplicate name returns false and keeps the
     * session already stored.
     */
    public boolean registerClient(SyntrolSession session) {

        Log.d(LOG_TAG, "register client " + session.getClientName());

        if (!clients.containsKey(session.getClientName())) {

            popUserInfo(session, "连接成功", "刚刚连接上了设备!");

            clients.put(session.getClientName(), session);

            if (screenController != null) {
                screenController.sendRegister("com.seltatro.tv.screen.ruulaiusers",
                        new ScreenEvent(false));
            }
            if (gamePackagesListener != null) {
                try {
                    gamePackagesListener.onJoin();
                } catch (RemoteException e) {
                    Logger.e(e);
                    gamePackagesListener = null;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Removes by name, whatever session object is stored under it. The launcher gets onLeave only
     * when the last client is gone.
     */
    public void unregisterClient(SyntrolSession session) {
        Log.d(LOG_TAG, "unregister client " + session.getClientName());

        popUserInfo(session, "断开连接", "刚刚断开了设备!");

        clients.remove(session.getClientName());

        if (clients.isEmpty() && gamePackagesListener != null) {
            try {
                gamePackagesListener.onLeave();
            } catch (RemoteException e) {
                Logger.e(e);
                gamePackagesListener = null;
            }
        }
    }

    public SyntrolSession findClient(final String clientName) {
        return clients.get(clientName);
    }

    public void registerHardware(String hardwareId) {
        if (screenController != null) {
            screenController.sendRegister(hardwareId);
        }
    }

    public void pendingForJoin(final SyntrolSession session) {
        // Repeated adds collapse into one entry according to SyntrolSession's equals and hashCode.
        pendingClients.add(session);
        Log.d(LOG_TAG, "pending for join client :" + session);
    }

    /**
     * Returns true only when a game is bound for the current id and accepts the client. The API
     * session records the enter before the game answers, so a refused join is still recorded. A
     * RemoteException drops the game from games and returns false.
     */
    boolean onJoin(final SyntrolSession session) {
        Log.d(LOG_TAG, "onJoin");

        final String currentGame = DiskManager.getInstance().getCurrentGameId();
        final IRTVGame rtvGame = games.get(currentGame);
        Logger.d("ask join " + rtvGame + " client id:" + session.getClientName());
        if (rtvGame != null) {
            try {

                if (apiSession != null) {
                    apiSession.enter(session.getClientName());
                }

                if (rtvGame.onJoin(session.getClientName())) {
                    return true;
                }

            } catch (RemoteException e) {
                Logger.e("join client error: " + session.getClientName(), e);
                games.remove(currentGame);
            }
        }


        return false;
    }


    /**
     * Tells the game first, then frees the client's slot and shows the leave notice only if the
     * client held a slot. The API session records the leave even when the game call failed, and
     * sessions are synced even when no game is bound.
     */
    void onLeave(final SyntrolSession session) {
        Log.d(LOG_TAG, "onLeave");

        Logger.d("on leave games " + DiskManager.getInstance().getCurrentGameId());
        final String currentGame = DiskManager.getInstance().getCurrentGameId();
        final IRTVGame rtvGame = games.get(currentGame);
        if (rtvGame != null) {
            try {
                rtvGame.onLeave(session.getClientName());


                String sessionName = null;
                for (String s : playerSlots.keySet()) {
                    if (s.equals(session.getClientName())) {
                        sessionName = s;
                        break;
                    }
                }

                if (!TextUtils.isEmpty(sessionName)) {
                    playerSlots.remove(sessionName);
                    SyntrolService.getInstance().popUserInfo(session, "玩家离开游戏", "刚刚离开了游戏！");
                }

            } catch (RemoteException e) {
                Log.e(LOG_TAG, "leave client error: " + session.getClientName(), e);
                games.remove(currentGame);
            }

            if (apiSession != null) {
                apiSession.leave(session.getClientName());
            }
        }

        syncToAll();
    }

    CursorState onTouchEvent(String tag, CursorState state) {
        // Returns null when no screen controller exists.
        return screenController != null ? screenController.sendUpdate(tag, state) : null;
    }

    /**
     * Key commands go to the current game; without a bound game they are dropped.
     */
    void onKey(final SyntrolSession session, String command, String params) {
        final String currentGame = DiskManager.getInstance().getCurrentGameId();
        final IRTVGame rtvGame = games.get(currentGame);
        if (rtvGame != null) {
            try {
                rtvGame.onKey(session.getClientName(), command, params);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "join client error: " + session.getClientName(), e);
                games.remove(currentGame);
            }
        }
    }

    /**
     * Passes a session's permission result to the current game; without a bound game it is
     * dropped.
     */
    void onAuth(final SyntrolSession session, final int permission, final String message) {
        Log.d(LOG_TAG, "onAuth");

        final String currentGame = DiskManager.getInstance().getCurrentGameId();
        final IRTVGame rtvGame = games.get(currentGame);
        if (rtvGame != null) {
            try {
                rtvGame.onAuthenticated(session.getClientName(), permission, message);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "auth error: " + session.getClientName(), e);
                games.remove(currentGame);
            }
        }
    }

    /**
     * Reports a completed purchase to the current game; without a bound game it is dropped.
     */
    void onPurchase(final SyntrolSession session, final String productId, final String orderId) {
        final String currentGame = DiskManager.getInstance().getCurrentGameId();
        final IRTVGame rtvGame = games.get(currentGame);
        if (rtvGame != null) {
            try {
                Logger.d("on purchase");
                rtvGame.onPurchased(session.getClientName(), productId, orderId);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "purchase error: " + session.getClientName(), e);
                games.remove(currentGame);
            }
        }
    }

    /**
     * Uses the given game id rather than the current one. The game is finished when no binder is
     * stored for it or when onClose throws; otherwise the game handles the close itself.
     */
    void onClose(final SyntrolSession session, final String currentGame) {
        Log.d(LOG_TAG, "onClose");

        final IRTVGame rtvGame = games.get(currentGame);
        if (rtvGame != null) {
            try {
                rtvGame.onClose(session.getClientName());
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "close client error: " + session.getClientName(), e);
                finishGame(currentGame);
            }
        } else {
            finishGame(currentGame);
        }
    }


    /**
     * Starts DownloadService with the update action. The extra is built as a query string, for
     * example key g1 and value v give info=g1&url=v, and the data Uri is rtv-service followed by a
     * colon and the device UUID.
     */
    public void update(String key, String value) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("com.seltatro.rtvservice.manager.ACTION_UPDATE");
        intent.putExtra("path", getFilesDir().getAbsolutePath());
        intent.putExtra("extra", String.format("info=%s&url=%s", key, value));
        intent.setData(Uri.fromParts("rtv-service", getUUID(), null));
        startService(intent);
    }

    /**
     * With no clients connected, an existing agent is closed and replaced by a new
     * ConnectionManager; with clients connected, the running agent is kept. Unless a scan is
     * running, the volume list is rebuilt from available storage and a full search starts.
     */
    public void startAgent() {
        if (clients.isEmpty() && agent != null) {
            agent.close();
            agent = null;
        }

        if (agent == null) {
            Log.d(LOG_TAG, "startAgent: new NioSyntrolAgent");
            agent = new ConnectionManager(SyntrolService.this);
            agent.start();
        }

        if (!DiskManager.getInstance().isScanning()) {

            final List<ExternalStorageInfo> vols = ExternalStorageHelper.listAvaliableStorage(this);

            DiskManager.getInstance().clearVolumes();

            for (int i = 0; i < vols.size(); i++) {
                DiskManager.getInstance().addVolume(vols.get(i));
                Log.d(LOG_TAG, "[" + i + "]path:" + vols.get(i).getPath() + " type:" + vols.get(i).getTitle());
            }

            try {
                DiskManager.getInstance().startSearch(this);
            } catch (RemoteException e) {
                gamePackagesListener = null;
                Log.d(LOG_TAG, "remote error", e);

            }
        }
    }

    public void enableBluetooth() {
        if (agent != null) {
            agent.startBluetooth();
        }
    }

    /**
     * Synchronized on the service, and an empty or null id does nothing. Otherwise it records the
     * end event, closes the API session, drops the game binder, shows the closing notice, clears
     * the current game and all slots, calls finish on every session and syncs them. Sessions stay
     * registered in clients.
     */
    synchronized void finishGame(String currentGame) {
        if (!TextUtils.isEmpty(currentGame)) {

            RuulaiTVApi.event("game_end", currentGame);
            RuulaiTVApi.flush();

            if (apiSession != null) {
                apiSession.finish();
                apiSession = null;
            }


            games.remove(currentGame);
            popGameInfo("关闭游戏", "游戏即将关闭", currentGame, false);
            // 游戏结束
            DiskManager.getInstance().clearCurrentGame(currentGame);
            // 清除玩家信息
            playerSlots.clear();

            for (SyntrolSession s : clients.values()) {
                s.finish();
            }

            syncToAll();
        }
    }

    public void syncToAll() {
        for (SyntrolSession session : clients.values()) {
            session.sendSync();
        }
    }

    /**
     * Processes intents queued by onStartCommand. It holds the service only weakly, so intents
     * handled after the service has been collected are ignored.
     */
    static final class SyntrolActionHandler extends BaseHandler {
        private final WeakReference<SyntrolService> serviceRef;

        public SyntrolActionHandler(SyntrolService service) {
            serviceRef = new WeakReference<SyntrolService>(service);
        }

        @Override
        public void process(Object msg) {
            handleIntent((Intent) msg);
        }

        public void handleIntent(Intent incoming) {
            if (serviceRef.get() != null) {

                Log.d(LOG_TAG, "action:" + incoming.getAction());

                if ("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME".equals(incoming.getAction())) {

                    final String diskId, gameId;
                    diskId = incoming.getStringExtra("diskId");
                    gameId = incoming.getStringExtra("gameId");

                    // When a launch fails, the lose broadcast goes out only if the game is unknown
                    // or not INSTALLED, so an installed game whose launch fails sends no
                    // broadcast. A successful launch sends the launch broadcast with the game and
                    // disk ids.
                    if (!DiskManager.getInstance().launchGame(diskId, gameId)) {
                        GameItem item = DiskManager.getInstance().findGame(diskId, gameId);
                        if (item == null || !item.getStatus().equals(GameItem.GameStatus.INSTALLED)) {
                            BroadcastSender.send(serviceRef.get(),
                                    "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE", gameId, diskId);
                        }


                    } else {
                        BroadcastSender.send(serviceRef.get(),
                                "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH", gameId, diskId);
                    }

                } else if ("com.seltatro.rtvservice.syntrol.ACTION_INSTALL_GAME".equals(incoming.getAction())) {

                    final String diskId, gameId;
                    diskId = incoming.getStringExtra("diskId");
                    gameId = incoming.getStringExtra("gameId");
                    // Installation is handed to DiskManager; no broadcast is sent here.
                    DiskManager.getInstance().installGame(diskId, gameId);

                } else if ("com.seltatro.rtvservice.syntrol.ACTION_ENABLE_BLUETOOTH".equals(incoming.getAction())) {
                    SyntrolService service = serviceRef.get();
                    if (service != null) {
                        service.enableBluetooth();
                    }
                }
            }
        }
    }
}
