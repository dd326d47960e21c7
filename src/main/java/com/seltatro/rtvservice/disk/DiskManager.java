/*
 * Keeps the storage volumes known to the service, keyed by id, and routes each game request to the
 * right one. When the named volume id is unknown, install falls back to the local volume, cancel
 * and find search every volume, and select searches before it falls back to the local volume.
 * addVolume must have set that local volume from a type-0 device beforehand. startSearch runs a
 * CacheScanTask over the volumes. For each data folder the task reports, the scan decrypts
 * meta.data, feeds its games and category entries into that volume, syncs SyntrolService and sends
 * the remote listener a JSON snapshot of all disks. currentVolume, chosen by selectGame or
 * launchGame, is the volume that getCurrentGameId and clearCurrentGame act on.
 */
package com.seltatro.rtvservice.disk;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulaitv.service.IGamePackagesListener;
import com.seltatro.utils.Util;
import com.seltatro.utils.encoder.Encoder;
import com.seltatro.utils.externalstorage.ExternalStorageHelper;
import com.seltatro.utils.externalstorage.ExternalStorageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.seltatro.rtvservice.disk.game.GameItem;

public class DiskManager {
    private static final String TAG = DiskManager.class.getSimpleName();
    /**
     * Keyed by getId(), which is the MD5 of the device path or "anonymous". Adding a volume whose
     * path was seen before replaces the old entry.
     */
    private Map<String, StorageVolume> volumes = new HashMap<String, StorageVolume>();
    /**
     * Set by addVolume for type-0 devices, and the last one added wins. removeVolume and
     * clearVolumes leave it in place. installGame and selectGame fall back to it and throw
     * NullPointerException while it is null.
     */
    private StorageVolume localVolume;
    /**
     * Volume picked by the last selectGame or launchGame call. removeVolume and clearVolumes do
     * not reset it.
     */
    private StorageVolume currentVolume;
    /**
     * Remote callback for scan progress. It is set to null after any RemoteException, so later
     * events skip it until setListener is called again.
     */
    private IGamePackagesListener listener;
    /**
     * Non-null only while a scan runs. onFinish clears it, and startSearch ignores calls while it
     * is set.
     */
    private CacheScanTask scanner;
    private boolean scanning;

    /**
     * The instance is created when getInstance first touches this holder class, and class
     * initialization runs only once.
     */
    static class Holder {
        static DiskManager instance = new DiskManager();
    }

    public static DiskManager getInstance() {
        return Holder.instance;
    }

    public StorageVolume getCurrentVolume() {
        return currentVolume;
    }

    public String getCurrentGameId() {
        return currentVolume != null ? currentVolume.getCurrentGameId() : null;
    }

    public StorageVolume getLocalVolume() {
        return localVolume;
    }

    public void setLocalVolume(StorageVolume disk) {
        localVolume = disk;
    }


    public void setListener(IGamePackagesListener listener) {
        this.listener = listener;
    }

    public boolean isScanning() {
        return scanning;
    }

    /*
    在指定的volume安装游戏，找不到volume时在本地volume安装
     */
    public synchronized void installGame(String volumeid, String gameid) {
        //根据id获得volume
        StorageVolume volume = volumes.get(volumeid);

        if (volume != null) {
            //安装游戏
            volume.installGame(gameid);
        } else {
            //安装游戏
            getLocalVolume().installGame(gameid);
        }
    }

    /*
    取消安装游戏
     */
    public synchronized void cancelInstallGame(String volumeid, String gameid) {
        //根据id获得volume
        StorageVolume volume = volumes.get(volumeid);

        //根据情况更新游戏
        if (volume != null) {
            //修改游戏状态
            volume.cancelInstallGame(gameid);
        } else {
            // With an unknown id, the install is cancelled on the first volume whose list holds
            // the game. HashMap order decides which volume that is when several hold it.
            Iterator<StorageVolume> iterator = volumes.values().iterator();
            while (iterator.hasNext()) {
                StorageVolume v = iterator.next();

                //如果找到拥有该游戏的volume
                if (v.getGames().contains(gameid)) {
                    //修改游戏状态
                    v.cancelInstallGame(gameid);
                    break;
                }
            }
        }
    }

    public synchronized void uninstallGame(String volumeid, String gameid) {
        //根据id获得volume
        StorageVolume volume = volumes.get(volumeid);
        // Unlike install, an unknown volume id does nothing here.
        if (volume != null) {
            //修改游戏状态
            volume.uninstallGame(gameid);
        }
    }

    /**
     * Updates every volume that holds the game, not only the first match as cancelInstallGame
     * does.
     */
    public synchronized void updateGame(String gameid) {
        for (StorageVolume v : volumes.values()) {
            //如果找到拥有游戏的volume
            if (v.getGames().contains(gameid)) {
                //修改游戏状态
                v.updateGame(gameid);
            }
        }
    }


    public void selectGame(String volumeid, String gameid) {
        // An empty id picks the first volume holding the game, and a non-empty id is looked up
        // directly. A miss either way falls back to the local volume, so selectGame("", "g1") for
        // a game on no volume makes the local volume current.
        if (TextUtils.isEmpty(volumeid)) {
            currentVolume = null;
            Iterator<StorageVolume> iterator = volumes.values().iterator();
            while (iterator.hasNext()) {
                StorageVolume v = iterator.next();
                if (v.getGames().contains(gameid)) {
                    currentVolume = v;
                    break;
                }
            }
        } else {
            currentVolume = volumes.get(volumeid);
        }

        if (currentVolume == null) {
            currentVolume = getLocalVolume();
        }
        currentVolume.setCurrentGame(gameid);
    }

    public boolean launchGame(String volumeid, String gameid) {
        // Unlike selectGame, currentVolume is not reset before the search and there is no local
        // fallback. With an empty id and no match, the launch goes to whichever volume was current
        // before. An unknown non-empty id yields false.
        if (TextUtils.isEmpty(volumeid)) {
            Iterator<StorageVolume> iterator = volumes.values().iterator();
            while (iterator.hasNext()) {
                StorageVolume v = iterator.next();
                if (v.getGames().contains(gameid)) {
                    currentVolume = v;
                    break;
                }
            }
        } else {
            currentVolume = volumes.get(volumeid);
        }

        return currentVolume != null ? currentVolume.launchGame(gameid) : false;
    }


    /**
     * A null currentVolume makes this a no-op, and only the current volume is told.
     */
    public void clearCurrentGame(String gameid) {
        if (currentVolume != null) {
            currentVolume.clearCurrentGame(gameid);
        }
    }

    /*
    根据volumeid和gameid查找游戏，找不到时在所有volume中查找
     */
    public GameItem findGame(String volumeid, String gameid) {
        GameItem item = null;

        StorageVolume volume = null;
        // An empty or unknown volume id, or a miss on the named volume, falls through to a search
        // of every volume, and that search includes the named volume again.
        if (!TextUtils.isEmpty(volumeid) && (volume = volumes.get(volumeid)) != null) {
            item = volume.findGame(gameid);
        }

        if (item == null) {
            Iterator<StorageVolume> iterator = volumes.values().iterator();
            while (iterator.hasNext()) {
                StorageVolume v = iterator.next();
                item = v.findGame(gameid);
                if (item != null) {
                    break;
                }
            }
        }
        return item;
    }


    /*
    根据外置存储设备的情况创建StorageVolume，并添加到volumes列表中
     */
    public StorageVolume addVolume(ExternalStorageInfo info) {
        StorageVolume volume;

        // Type 0 becomes the LOCAL volume and replaces localVolume, and any other type is
        // EXTERNAL. A null info gives the ANONYMOUS volume with the fixed id "anonymous", so at
        // most one such volume is kept.
        if (info != null) {
            if (info.getType() == 0) {
                //volume id使用info.getPath的md5
                volume = new StorageVolume(Util.EncodeMD5(info.getPath()), info, StorageVolume.VolumeType.LOCAL);
                setLocalVolume(volume);
            } else {
                volume = new StorageVolume(Util.EncodeMD5(info.getPath()), info, StorageVolume.VolumeType.EXTERNAL);
            }

        } else {
            volume = new StorageVolume("anonymous", null, StorageVolume.VolumeType.ANONYMOUS);
        }

        volumes.put(volume.getId(), volume);

        return volume;
    }

    public void removeVolume(String path) {
        // Hashes the path the same way addVolume built the id. localVolume and currentVolume keep
        // pointing at a removed volume.
        volumes.remove(Util.EncodeMD5(path));
    }

    public void clearVolumes() {
        volumes.clear();
    }


    /**
     * Passes an array copy of the volumes, so volumes added after this call are not part of the
     * scan.
     */
    public void startSearch(final Context context) throws RemoteException {
        //搜索所有已添加的volume
        startSearch(context, volumes.values().toArray(new StorageVolume[0]));
    }

    public void startSearch(final Context context, StorageVolume... roots) throws RemoteException {
        // A call made while a scan is running does nothing, and its roots are not kept for later.
        if (scanner == null) {
            scanner = new CacheScanTask("RLDATA$");
            scanner.setListener(new CacheScanTask.SearchListener() {

                @Override
                public void onStart() {
                    scanning = true;
                    try {
                        if (listener != null)
                            listener.beforeSearch();
                    } catch (RemoteException e) {
                        Log.e(TAG, "gamepackages listener is error!");
                        listener = null;
                        new RemoteException("remote error");
                    }
                }

                @Override
                public void onFound(StorageVolume volume, final String path) {
                    //保存包文件路径
                    ExternalStorageHelper.putGamePathList(context, path);

                    //解密并读取path下的meta.data
                    try {
                        // A null result means decryption failed, and nothing from this folder is
                        // added.
                        String meta = Encoder.cryptFile(path + "/meta.data");
                        if (meta != null) {
                            //把字符串解析成json键值对
                            JSONObject json = new JSONObject(meta);
                            //meta.data的版本
                            String version = json.optString("version");
                            Log.i(TAG, "meta.data version is " + version);
                            // Each "games" entry is added to this volume and each "volumes" entry
                            // goes to updateGameInfo, both tagged with the found path. A
                            // non-object entry throws JSONException, which stops this folder's
                            // processing at that point.
                            JSONArray jsonPkgs = json.optJSONArray("games");
                            if (jsonPkgs != null) {
                                //逐个添加游戏信息
                                for (int i = 0; i < jsonPkgs.length(); i++) {
                                    volume.addGameInfo(path, jsonPkgs.getJSONObject(i));
                                }
                            }
                            //逐个更新volume信息
                            JSONArray jsonPkgs2 = json.optJSONArray("volumes");
                            if (jsonPkgs2 != null) {
                                for (int i = 0; i < jsonPkgs2.length(); i++) {
                                    volume.updateGameInfo(path, jsonPkgs2.getJSONObject(i));
                                }
                            }
                        } else Log.e(TAG, "解密失败");
                    } catch (IOException e) {
                        Log.e(TAG, "文件读取失败");
                    } catch (JSONException e) {
                        Log.e(TAG, "不是标准Json格式");
                    }

                    // Runs even when meta.data failed to load, so every found folder triggers a
                    // sync and a full snapshot to the listener.
                    try {
                        SyntrolService.getInstance().syncToAll();
                        if (listener != null)
                            listener.onUpdateSearch(toJson().toString());
                    } catch (RemoteException e) {
                        Log.e(TAG, "gamepackages listener is error!");
                        listener = null;
                        new RemoteException("remote error");
                    }
                }

                @Override
                public void onFinish(int total) {
                    // Both fields are cleared before the callbacks below, so afterSearch may start
                    // a new scan.
                    scanning = false;
                    scanner = null;
                    try {
                        SyntrolService.getInstance().syncToAll();
                        if (listener != null)
                            listener.onUpdateSearch(toJson().toString());
                    } catch (RemoteException e) {
                        Log.e(TAG, "gamepackages listener is error!");
                        listener = null;
                        new RemoteException("remote error");
                    }
                    try {
                        if (listener != null)
                            listener.afterSearch();
                    } catch (RemoteException e) {
                        Log.e(TAG, "gamepackages listener is error!");
                        listener = null;
                        new RemoteException("remote error");
                    }
                    // Runs last, whatever happened with the listener.
                    SyntrolService.getInstance().onResumeSyntrolHandler();
                }
            });
            scanner.execute(roots);
        }

    }

    /**
     * Sent to every volume rather than looked up first. Volumes with device info also refresh
     * their size figures.
     */
    public void onTaskSucceeded(String gameid) {
        for (StorageVolume volume : volumes.values()) {
            volume.onTaskSucceeded(gameid);
        }
    }

    public void onTaskFailed(String gameid) {
        for (StorageVolume v : volumes.values()) {
            v.onTaskFailed(gameid);
        }
    }

    public JSONArray toJsonArray(final int syncType) {
        JSONArray json = new JSONArray();
        //把volumes的map转换成list
        List<Map.Entry<String, StorageVolume>> mappingList = new ArrayList<Map.Entry<String, StorageVolume>>(volumes.entrySet());
        //按volume的type排序
        Collections.sort(mappingList, new Comparator<Map.Entry<String, StorageVolume>>() {
            public int compare(Map.Entry<String, StorageVolume> mapping1, Map.Entry<String, StorageVolume> mapping2) {
                // Orders by type code: LOCAL 0, EXTERNAL 1, ANONYMOUS 2, so a local and an
                // external disk come out local first. The sort is stable, so volumes of the same
                // type keep HashMap order.
                return mapping1.getValue().getType().getCode() - mapping2.getValue().getType().getCode();
            }
        });
        for (Map.Entry<String, StorageVolume> v : mappingList) {
            try {
                // A volume whose conversion throws is logged and left out, and the rest of the
                // array is still built.
                json.put(v.getValue().toJson(syncType));
            } catch (Exception e) {
                Log.e(TAG, "disk:" + v.getValue().getId() + " to json error", e);
            }
        }
        return json;
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            // getInstance() returns this same singleton. syncType 1 is passed through to each
            // volume.
            json.put("disks", getInstance().toJsonArray(1));
        } catch (Exception e) {
            Log.e(TAG, "games package error", e);
        }
        return json;
    }
}
