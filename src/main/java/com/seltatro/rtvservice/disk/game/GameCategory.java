/*
 * Holds one game category's id, creation time, title and cover together with a GameList of its
 * games, and writes them out as a JSON object whose "games" entry is the list's own JSON for the
 * given type.
 */
package com.seltatro.rtvservice.disk.game;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameCategory {
	// 类型
	private String id;
	private String title;
	private String cover;
	private long createTime;
	private GameList gameList = new GameList(null);
	
	public GameCategory(String id, long createTime) {
		this.id = id;
		this.createTime = createTime;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	protected void addGames(String url, JSONObject jsonObject) {
		gameList.addGames(url, jsonObject);
	}
	
	protected List<GameItem> getGames() {
		return gameList.getGames();
	}

	/**
	 * A JSONException is only printed, so the caller still gets the object filled up to the
	 * failing key.
	 */
	protected JSONObject toJson(int type) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("createtime", createTime);
			jsonObject.put("title", title);
			jsonObject.put("cover", cover);
			jsonObject.put("games", gameList.toJson(type));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

}
