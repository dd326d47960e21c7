package com.seltatro.rtvgame.players;

import com.seltatro.rtvgame.RTVPlayers;

/**
 * Up to maxPlayers phones, each in its own slot.
 */
public class RTVPlayersMulti extends RTVPlayers {

    /**
     * Slots run from 1 to maxPlayers.
     */
    private final int maxPlayers;

    public RTVPlayersMulti(RTVPlayerHandler handler, int maxPlayers) {
        super(handler);
        this.maxPlayers = maxPlayers;
    }

    @Override
    public int limit() {
        return maxPlayers;
    }
}
