package com.seltatro.rtvgame.players;

import com.seltatro.rtvgame.RTVPlayers;

/**
 * Up to maxPlayers phones, each in its own slot; a game that names no count still takes one.
 */
public class RTVPlayersMulti extends RTVPlayers {

    private final int maxPlayers;

    public RTVPlayersMulti(RTVPlayerHandler handler, int maxPlayers) {
        super(handler);
        this.maxPlayers = Math.max(1, maxPlayers);
    }

    @Override
    public int limit() {
        return maxPlayers;
    }
}
