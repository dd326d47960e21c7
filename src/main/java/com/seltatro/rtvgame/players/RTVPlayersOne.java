package com.seltatro.rtvgame.players;

import com.seltatro.rtvgame.RTVPlayers;

/**
 * One phone plays; slot 1 is the only slot.
 */
public class RTVPlayersOne extends RTVPlayers {

    public RTVPlayersOne(RTVPlayerHandler handler) {
        super(handler);
    }

    @Override
    public int limit() {
        // Once slot 1 is taken, every further join is refused.
        return 1;
    }
}
