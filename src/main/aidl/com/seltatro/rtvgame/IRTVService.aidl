package com.seltatro.rtvgame;

import com.seltatro.rtvgame.IRTVGame;

/**
 * The TV service as a game sees it (bound with the action com.seltatro.rtvgame.IRTVService).
 * Except ready, end and reinstall, a call is ignored unless gameId is the current game.
 */
interface IRTVService {
    /** The game with this uuid is up; the service makes it current and lets waiting phones join. */
    void ready(IRTVGame game, String gameId);

    void end(String gameId);

    /** Asks the phone for these controllers. */
    void require(String gameId, String client, in String[] ctrls);

    /** Sends the phone the JSON object json as the update's params. */
    void update(String gameId, String client, String json);

    /** Tells the phone which player slot it holds. */
    void sloton(String gameId, String client, int slot);

    void auth(String gameId, String client, int level);

    void purchase(String gameId, String client, String sku, String jsonInfo);

    /** Marks the game for install again; "" tells the game to close. */
    String reinstall(String gameId);
}
