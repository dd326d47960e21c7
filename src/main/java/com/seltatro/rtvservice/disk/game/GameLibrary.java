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
 * Games for one storage volume: a queue of games plus categories loaded from volume JSON, keyed by
 * category id.
 */
public class GameLibrary {
	private static final String TAG = GameLibrary.class.getSimpleName();
	
	public GameLibrary(StorageVolume kind) {
		this.kind = kind;
		queue = new GameList(this);
		volumes = new HashMap<String, GameCategory>();
	}

	private final StorageVolume kind;
	private final GameList queue;
	private final Map<String, GameCategory> volumes;
	
    public String getKindLabel() {
    	return kind.getId();
    }
    
    public String getDataPath() {
    	return kind.getInfo().getPath() + "/RLDATA";
    }
    
	public GameList getQueue() {
		return queue;
	}
	
	public String getCurrentUuid() {
		GameItem item = queue.getCurrent();
		String ret = null;
		if(item != null) ret = item.getUuid();
		return ret;
	}
	public void enqueue(String uuid) {
		queue.enqueue(uuid);
	}
	
	public void pauseGame(String uuid) {
		// Pause and resume lock the queue; the other delegations do not.
		synchronized(queue) {
			queue.pause(uuid);
		}
	}
	
	public void resumeGame(String uuid) {
		synchronized(queue) {
			queue.resume(uuid);
		}
	}
	
	public void deleteGame(String uuid) {
		queue.delete(uuid);
	}
	
	public void updateGame(String uuid) {
		queue.update(uuid);
	}
	
	public void finishGame(String uuid) {
		queue.finish(uuid);
	}
	
	public void markGame(String uuid) {
		queue.remove(uuid);
	}
	/**
	 * Launches the listed game when it is installed (or in debug); true when it was started.
	 */
	public boolean hasGame(String uuid) {
		GameItem item = queue.find(uuid, false);
		return item != null && (item.getStatus() == GameItem.GameStatus.INSTALLED
				|| item.getStatus() == GameItem.GameStatus.DEBUG) && item.launch();
	}
	
	public void loadGame(String uuid) {
		queue.load(uuid);
	}
	
	public GameItem findGame(String uuid) {
		return queue.find(uuid, true);
	}
	
	/**
	 * Adds a game found on a volume to the queue.
	 */
	public void addVolumeGame(String root, JSONObject obj) {
		queue.addVolumeGame(root, obj);
	}
	
	public void loadVolume(String root, JSONObject json) {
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
        volumes.put(id, category);
	}
	
	public void fillJson(JSONObject json, int which) {
		JSONArray gamelist = new JSONArray(),
				  volumelist = new JSONArray();
		for (GameItem item: queue.getGames()) {
			gamelist.put(item.toJson(which));
		}
        // Bit 0x1 lists games grouped under their categories. Without it, category games are
        // flattened into "games" and "volumes" is empty.
        if((which & 0x1) != 0) {//with volume games
	        for (GameCategory category:volumes.values()) {
	        	volumelist.put(category.toJson(which));
	        }
        } else {
	        for (GameCategory category:volumes.values()) {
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
