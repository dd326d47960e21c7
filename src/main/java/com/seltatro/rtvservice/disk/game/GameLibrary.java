package com.seltatro.rtvservice.disk.game;

import android.util.Log;

import com.seltatro.rtvservice.disk.StorageVolume;
import com.seltatro.utils.encoder.Encoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Games for one storage volume: a list of games plus categories loaded from volume JSON, keyed by
 * category id.
 */
public class GameLibrary {
	private static final String TAG = GameLibrary.class.getSimpleName();
	
	public GameLibrary(StorageVolume volume) {
		this.volume = volume;
		gameList = new GameList(this);
		categories = new HashMap<String, GameCategory>();
	}

	private final StorageVolume volume;
	private final GameList gameList;
	private final Map<String, GameCategory> categories;
	
    public String getVolumeId() {
    	return volume.getId();
    }
    
    public String getDataPath() {
    	return volume.getInfo().getPath() + "/RLDATA";
    }
    
	public GameList getGameList() {
		return gameList;
	}
	
	public String getCurrentUuid() {
		GameItem item = gameList.getCurrent();
		String ret = null;
		if(item != null) ret = item.getUuid();
		return ret;
	}
	public void setCurrent(String uuid) {
		gameList.setCurrent(uuid);
	}
	
	public void onTaskSucceeded(String uuid) {
		// Success and failure lock the list; the other delegations do not.
		synchronized(gameList) {
			gameList.onTaskSucceeded(uuid);
		}
	}
	
	public void onTaskFailed(String uuid) {
		synchronized(gameList) {
			gameList.onTaskFailed(uuid);
		}
	}
	
	public void installGame(String uuid) {
		gameList.install(uuid);
	}
	
	public void cancelInstallGame(String uuid) {
		gameList.cancelInstall(uuid);
	}
	
	public void updateGame(String uuid) {
		gameList.update(uuid);
	}
	
	public void uninstallGame(String uuid) {
		gameList.uninstall(uuid);
	}
	/**
	 * Launches the listed game when it is installed (or in debug); true when it was started.
	 */
	public boolean launchGame(String uuid) {
		GameItem item = gameList.find(uuid, false);
		return item != null && (item.getStatus() == GameItem.GameStatus.INSTALLED
				|| item.getStatus() == GameItem.GameStatus.DEBUG) && item.launch();
	}
	
	public void clearCurrent(String uuid) {
		gameList.clearCurrent(uuid);
	}
	
	public GameItem findGame(String uuid) {
		return gameList.find(uuid, true);
	}
	
	/**
	 * Adds a game found on a volume to the list.
	 */
	public void addVolumeGame(String root, JSONObject obj) {
		gameList.addVolumeGame(root, obj);
	}
	
	public void loadCategory(String root, JSONObject json) {
		String id = json.optString("id"), title = json.optString("title"),
				covername = json.optString("cover");
		long createTime = json.optLong("createtime");
		
		GameCategory category = new GameCategory(id, createTime);
		JSONArray arr = json.optJSONArray("games");
		if(arr != null) {
    		for(int i=0; i<arr.length(); i++) {
    			try {
	    			category.addGames(root, arr.getJSONObject(i));
    	    	} catch(JSONException e) {
    	    		Log.e(TAG, "read game json error", e);
    	    	}
    		}
    	}
	            
        category.setTitle(title);
        // The cover is the category root joined directly with the cover name, so covername must
        // carry its own leading separator. A saved category already holds the joined path.
        category.setCover(covername.startsWith(root) ? covername : root + covername);
        // A second category with the same id replaces the first.
        categories.put(id, category);
	}
	
	public void fillJson(JSONObject json, int which) {
		JSONArray gamelist = new JSONArray(),
				  volumelist = new JSONArray();
		for (GameItem item: gameList.getGames()) {
			gamelist.put(item.toJson(which));
		}
        // Bit 0x1 lists games grouped under their categories. Without it, category games are
        // flattened into "games" and "volumes" is empty.
        if((which & 0x1) != 0) {//with volume games
	        for (GameCategory category:categories.values()) {
	        	volumelist.put(category.toJson(which));
	        }
        } else {
	        for (GameCategory category:categories.values()) {
	        	for (GameItem item: category.getGames()) {
					gamelist.put(item.toJson(which));
	        	}
	        }
        }
        
        try {
        	json.put("games", gamelist);
        } catch(JSONException e) {
        	Log.e(TAG, "game json error");
        }
        try {
        	json.put("volumes", volumelist);
        } catch(JSONException e) {
        	Log.e(TAG, "volume json error");
        }
	}
	
	protected synchronized void saveMetadata() {
		JSONObject meta = new JSONObject();
        try {
        	meta.put("version", "1.0");
        	meta.put("update", System.currentTimeMillis());
			// 17 is 0x11: categories grouped and game details included.
			fillJson(meta, 17);
		} catch (JSONException e) {
			Log.e(TAG, "aquire meta.data json info error");
		}
        
        try {
        	// The metadata is written encrypted to RLDATA/meta.data on the volume. A write failure
        	// is only logged.
        	Encoder.encryptFile(getDataPath() + "/meta.data", meta.toString());
		} catch (IOException e) {
			Log.e(TAG, "save meta.data failed!");
		}
	}
	
}
