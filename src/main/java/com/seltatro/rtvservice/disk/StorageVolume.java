package com.seltatro.rtvservice.disk;

import android.util.Log;

import com.seltatro.rtvservice.disk.game.GameItem;
import com.seltatro.rtvservice.disk.game.GameLibrary;
import com.seltatro.rtvservice.disk.game.GameList;
import com.seltatro.utils.Util;
import com.seltatro.utils.externalstorage.ExternalStorageInfo;

import java.io.File;

import org.json.JSONObject;

/**
 * One storage device and the games stored on it. The id is set by DiskManager, an MD5 of the path
 * or "anonymous".
 */
public class StorageVolume {
    private static final String TAG = StorageVolume.class.getSimpleName();
    private final ExternalStorageInfo info;
    private final String id;
    private GameLibrary gameStore;
    private final VolumeType type;

    /**
     * info is null for the ANONYMOUS type; refresh and removeGame skip its size figures, and the
     * other methods that call into info will then throw.
     */
    public StorageVolume(String id, ExternalStorageInfo info, VolumeType type) {
        this.id = id;
        this.info = info;
        this.type = type;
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
        return gameStore.getQueue();
    }

    protected String getGamePath() {
        return gameStore.getCurrentUuid();
    }

    protected void addGame(String gameid) {
        gameStore.enqueue(gameid);
    }

    public VolumeType getType() {
        return type;
    }

    /**
     * Updates the size figures (a volume with info) before pausing the game.
     */
    protected void refresh(String gameid) {
        if (info != null) info.update();
        gameStore.pauseGame(gameid);
    }

    /**
     * Resumes the game and then updates the size figures.
     */
    protected void removeGame(String gameid) {
        gameStore.resumeGame(gameid);
        if (info != null) info.update();
    }

    protected void deleteGame(String gameid) {
        gameStore.deleteGame(gameid);
    }

    protected void updateGame(String gameid) {
        gameStore.updateGame(gameid);
    }

    protected void markGame(String gameid) {
        gameStore.markGame(gameid);
    }

    protected void unmarkGame(String gameid) {
        gameStore.finishGame(gameid);
    }

    protected boolean hasGame(String gameid) {
        return gameStore.hasGame(gameid);
    }

    protected void clearGame(String gameid) {
        gameStore.loadGame(gameid);
    }

    protected void addGameInfo(String rootPath, JSONObject gameinfo) {
        // Locks on gameStore so scan results are not applied while other writes are running.
        synchronized (gameStore) {
            gameStore.addVolumeGame(rootPath, gameinfo);
        }
    }

    public void updateGameInfo(String rootPath, JSONObject json) {
        synchronized (gameStore) {
            gameStore.loadVolume(rootPath, json);
        }
    }

    protected GameItem findGame(String gameid) {
        return gameStore.findGame(gameid);
    }

    public JSONObject toJson(int syncType) {
        JSONObject json = new JSONObject();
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
         * The codes set the order in DiskManager.toJsonArray: local first, then external, then
         * anonymous.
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
