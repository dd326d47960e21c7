/*
 * Checks how a GameList settles a game's status once its task ends. settle builds a fresh list
 * holding one game g1 under /rldata with the given status, reports the task's success or failure,
 * and returns the status find then gives, or null when the game is gone. Each test walks a table
 * of {starting status, expected result} rows.
 */
package com.seltatro.rtvservice.disk.game;

import static com.seltatro.rtvservice.disk.game.GameItem.GameStatus.*;
import static org.junit.Assert.assertEquals;

import com.seltatro.rtvservice.disk.game.GameItem.GameStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a task's result settles each status: onTaskSucceeded is ACTION_UPDATE_SUCCESS,
 * onTaskFailed is ACTION_UPDATE_FAILED. null means the game left the list.
 */
@RunWith(RobolectricTestRunner.class)
public class GameListTest {

    /**
     * Builds a new list on every call, so no row sees the game or status left by an earlier row.
     */
    private static GameStatus settle(GameStatus status, boolean success) throws Exception {
        GameList list = new GameList(null);
        list.addGameInfo("/rldata", new JSONObject().put("uuid", "g1")).setStatus(status);
        if (success) list.onTaskSucceeded("g1"); else list.onTaskFailed("g1");
        GameItem item = list.find("g1", false);
        return item == null ? null : item.getStatus();
    }

    @Test
    public void successSettlesEachStatus() throws Exception {
        GameStatus[][] rules = {{INSTALLING, INSTALLED}, {UPDATE, INSTALLED}, {UNINSTALLING, null},
                {CANCEL_INSTALLING, null}, {DEBUG, DEBUG}};
        for (GameStatus[] rule : rules) {
            // The starting status is the assertion message, so a failing row names itself; rows
            // run in table order and the first mismatch ends the test.
            assertEquals(rule[0].toString(), rule[1], settle(rule[0], true));
        }
    }

    @Test
    public void failureSettlesEachStatus() throws Exception {
        GameStatus[][] rules = {{INSTALLING, null}, {UPDATE, INSTALLED}, {UNINSTALLING, INSTALLED},
                {CANCEL_INSTALLING, INSTALLING}, {DEBUG, DEBUG}};
        for (GameStatus[] rule : rules) {
            assertEquals(rule[0].toString(), rule[1], settle(rule[0], false));
        }
    }
}
