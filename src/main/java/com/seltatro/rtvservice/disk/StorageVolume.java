/*
 * Ties one storage device's info, id and type to a GameLibrary built for this volume, and passes
 * game operations straight through to that library. addGameInfo and updateGameInfo, which the scan
 * callbacks use, hold the library's lock; the other delegations do not. toJson reports size
 * figures and the RLDATA folder size, then lets the library add its own fields.
 */
package com.seltatro.rtvservice.disk;

import android.util.Log;

import com.seltatro.rtvservice.disk.game.GameItem;
import com.seltatro.rtvservice.disk.game.GameLibrary;
import com.seltatro.rtvservice.disk.game.GameList;
import com.seltatro.utils.Util;
import com.seltatro.utils.externalstorage.ExternalStorageInfo;

import java.io.File;

import org.json.JSONObject;

public class StorageVolume {
    private static final String TAG = StorageVolume.class.getSimpleName();
    private final ExternalStorageInfo info;
    private final String id;
    private GameLibrary gameStore;
    private final VolumeType type;

    /**
     * info is null for the ANONYMOUS type; onTaskSucceeded and onTaskFailed skip its size
     * figures, and the other methods that call into info will then throw.
     */
    public StorageVolume(String id, ExternalStorageInfo info, VolumeType type) {
        this.id = id;
        this.info = info;
        this.type = type;
        // The library gets a reference back to this volume.
        gameStore = new GameLibrary(this);
    }

    public ExternalStorageInfo getInfo() {
        return info;
    }

    public String getId() {
        return id;
    }


    public File getDirectory() {
        return new File(info.getPath());
    }

    public GameList getGames() {
        return gameStore.getGameList();
    }

    protected String getCurrentGameId() {
        return gameStore.getCurrentUuid();
    }

    protected void setCurrentGame(String gameid) {
        gameStore.setCurrent(gameid);
    }

    public VolumeType getType() {
        return type;
    }

    /**
     * Updates the size figures (a volume with info) before the success is applied.
     */
    protected void onTaskSucceeded(String gameid) {
        if (info != null) info.update();
        gameStore.onTaskSucceeded(gameid);
    }

    /**
     * Applies the failure and then updates the size figures.
     */
    protected void onTaskFailed(String gameid) {
        gameStore.onTaskFailed(gameid);
        if (info != null) info.update();
    }

    protected void installGame(String gameid) {
        gameStore.installGame(gameid);
    }

    protected void cancelInstallGame(String gameid) {
        gameStore.cancelInstallGame(gameid);
    }

    protected void uninstallGame(String gameid) {
        gameStore.uninstallGame(gameid);
    }

    protected void updateGame(String gameid) {
        gameStore.updateGame(gameid);
    }

    protected boolean launchGame(String gameid) {
        return gameStore.launchGame(gameid);
    }

    protected void clearCurrentGame(String gameid) {
        gameStore.clearCurrent(gameid);
    }

    protected void addGameInfo(String rootPath, JSONObject gameinfo) {
        // Locking on gameStore makes concurrent scan results enter the library one at a time.
        synchronized (gameStore) {
            gameStore.addVolumeGame(rootPath, gameinfo);
        }
    }

    public void updateGameInfo(String rootPath, JSONObject json) {
        synchronized (gameStore) {
            gameStore.loadCategory(rootPath, json);
        }
    }

    protected GameItem findGame(String gameid) {
        return gameStore.findGame(gameid);
    }

    public JSONObject toJson(int syncType) {
        JSONObject json = new JSONObject();
        // With a null info, as for ANONYMOUS, getTitle throws at once. The catch logs it and the
        // result holds only "id".
        try {
            json.put("id", id);
            json.put("title", info.getTitle());
            json.put("remain", info.getAvaliableSize());
            json.put("total", info.getTotalSize());
            //dataSize：RLDATA文件大小
            json.put("dataSize", Util.getFileSizes(new File(this.getInfo().getPath() + "/RLDATA")));
            json.put("deviceType", info.getType());
            this.gameStore.fillJson(json, syncType);
        } catch (Exception e) {
            Log.e(TAG, "error when transform into json", e);
        }
        return json;
    }

    /**
     * 0：本地
     * 1：外部
     * 2：未识别
     */
    public static enum VolumeType {
        /**
         * DiskManager sorts volumes by these codes, so LOCAL lists first and ANONYMOUS last.
         */
        LOCAL(0), EXTERNAL(1), ANONYMOUS(2);
        private int code;

        VolumeType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

}
