package com.seltatro.rtvgame;

/**
 * What a game hears of its link to the TV service.
 */
public interface RTVGameListener {

    /**
     * The link to the TV service is up and the game may use it.
     */
    void onRTVGameConnected();

    /** The service went away; the game drops its RTVGame without unbinding. */
    void onRTVGameDisconnected();

    /** A phone asked to close the game; true when the game handled it. */
    boolean onRTVGameClose();
}
