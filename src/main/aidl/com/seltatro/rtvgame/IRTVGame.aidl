package com.seltatro.rtvgame;

/**
 * A running game, called by the TV service for the phones that play it.
 */
interface IRTVGame {
    /** How many players hold a slot; the service also uses it to see whether the game is alive. */
    int playerCount();

    int playerLimit();

    /** A phone asks to join; true when the game gave it a slot. */
    boolean onJoin(String client);

    void onLeave(String client);

    /** A key from a phone; params is the key's JSON object as the phone sent it. */
    void onKey(String client, String key, String params);

    /** The answer to auth: the granted level and the phone's profile as JSON. */
    void onAuthenticated(String client, int permission, String profile);

    /** The answer to purchase: the purchase token, and an error text or null on success. */
    void onPurchased(String client, String token, String error);

    /** The phone asked to close the game. */
    void onClose(String client);
}
