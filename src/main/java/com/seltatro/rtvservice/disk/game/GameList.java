package com.seltatro.rtvservice.disk.game;

import static com.seltatro.rtvservice.disk.game.GameItem.GameStatus.*;

import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The games of one library (or one category), keyed by uuid in the order they were added, plus the
 * game that is running. The install, cancel, uninstall and update requests and their results
 * (onTaskSucceeded and onTaskFailed) arrive here through GameLibrary. The owner is null for a
 * category list, which never saves.
 */
public class GameList {
	private static final String TAG = GameList.class.getSimpleName();

	private final GameLibrary owner;
	// Guarded by itself: the scan worker adds while service calls read and change it.
	private final Map<String, GameItem> games = new LinkedHashMap<String, GameItem>();
	/**
	 * Read without the lock; volatile so each thread sees the latest value. Readers copy it to a
	 * local before checking it.
	 */
	private volatile GameItem current;

	public GameList(GameLibrary owner) {
		this.owner = owner;
	}

	public List<GameItem> getGames() {
		synchronized (games) {
			// A copy, so callers can iterate without holding the lock while the scan adds.
			return new ArrayList<GameItem>(games.values());
		}
	}

	public JSONArray toJson(int which) {
		JSONArray array = new JSONArray();
		for (GameItem item : getGames()) {
			array.put(item.toJson(which));
		}
		return array;
	}

	public boolean contains(String uuid) {
		synchronized (games) {
			return games.containsKey(uuid);
		}
	}

	/**
	 * The listed item, or null. With withCurrent the running game is found too when it is not
	 * listed.
	 */
	public GameItem find(String uuid, boolean withCurrent) {
		GameItem item;
		synchronized (games) {
			item = games.get(uuid);
		}
		// Read once so the uuid check and the result refer to the same game.
		GameItem running = current;
		if (item == null && withCurrent && running != null && running.getUuid().equals(uuid)) {
			item = running;
		}
		return item;
	}

	public GameItem addGameInfo(String root, JSONObject json) {
		GameItem item = new GameItem(json.optString("uuid"), root, json);
		put(item);
		return item;
	}

	public void addVolumeGame(String root, JSONObject json) {
		addGameInfo(root, json);
	}

	public void addGames(String root, JSONObject json) {
		addGameInfo(root, json);
	}

	private void put(GameItem item) {
		synchronized (games) {
			// A second item with the same uuid replaces the first and keeps its place in the
			// order.
			games.put(item.getUuid(), item);
		}
	}

	private void drop(String uuid) {
		synchronized (games) {
			games.remove(uuid);
		}
	}

	private void save() {
		if (owner != null) {
			owner.saveMetadata();
		}
	}

	public GameItem getCurrent() {
		return current;
	}

	/**
	 * Records the running game; a game not listed here is kept as a bare item of this library.
	 */
	public void setCurrent(String uuid) {
		GameItem item = find(uuid, false);
		// An unlisted game stays off the list; only current holds it.
		current = item != null ? item : new GameItem(uuid, owner.getDataPath());
	}

	/**
	 * Clears the running game if it is this one.
	 */
	public void clearCurrent(String uuid) {
		GameItem running = current;
		// A clear for some other game leaves the running one in place.
		if (running != null && running.getUuid().equals(uuid)) {
			current = null;
		}
	}

	/**
	 * Install: the listed item, or a new one; an item without detail (no data dir yet) fetches it
	 * first.
	 */
	public void install(String uuid) {
		final GameItem listed = find(uuid, false);
		if (listed != null && listed.getDataDir() != null) {
			listed.install();
			save();
			return;
		}
		final GameItem item = listed != null ? listed : new GameItem(uuid, owner.getDataPath());
		item.fetchDetail(new GameItem.DetailCallback() {
			@Override
			public void onDetailLoaded(JSONObject json) {
				// The item is listed only after its detail loads, so a failed fetch adds no entry.
				// An item that was already listed is put back in the same place.
				put(item);
				item.install();
				save();
			}

			@Override
			public void onDetailFailed() {
				Log.e(TAG, "no detail for " + item.getUuid());
				// On failure the user is told; nothing is listed or saved.
				SyntrolService.getInstance().popGameInfo("安装游戏", "失败:游戏信息获取失败", item.getUuid(), true);
			}
		});
	}

	/**
	 * Cancel install.
	 */
	public void cancelInstall(String uuid) {
		GameItem item = find(uuid, false);
		if (item != null) {
			item.cancelInstall();
		}
	}

	/**
	 * Uninstall.
	 */
	public void uninstall(String uuid) {
		GameItem item = find(uuid, false);
		if (item != null) {
			item.uninstall();
		}
	}

	/**
	 * Update to the item's latest version.
	 */
	public void update(String uuid) {
		GameItem item = find(uuid, false);
		if (item != null) {
			item.update();
		}
	}

	/**
	 * A task of this game succeeded: an install or update leaves it installed, an uninstall or a
	 * cancelled install takes it off the list.
	 */
	public void onTaskSucceeded(String uuid) {
		GameItem item = find(uuid, false);
		// Results for a game that is no longer listed are ignored and nothing is saved.
		if (item == null) {
			return;
		}
		// The status at the end of the task tells which task it was.
		switch (item.getStatus()) {
			case UPDATE:
				item.applyPending();
				item.markInstalled();
				break;
			case INSTALLING:
				item.markInstalled();
				break;
			case UNINSTALLING:
			case CANCEL_INSTALLING:
				drop(uuid);
				break;
			default:
				break;
		}
		// Saved even when the status had nothing to settle.
		save();
	}

	/**
	 * A task of this game failed: a failed install takes it off the list, a failed update or
	 * uninstall leaves it installed, a failed cancel leaves it installing.
	 */
	public void onTaskFailed(String uuid) {
		GameItem item = find(uuid, false);
		if (item == null) {
			return;
		}
		switch (item.getStatus()) {
			case INSTALLING:
				drop(uuid);
				break;
			case UPDATE:
			case UNINSTALLING:
				item.setStatus(INSTALLED);
				break;
			case CANCEL_INSTALLING:
				item.setStatus(INSTALLING);
				break;
			default:
				break;
		}
		save();
	}
}
