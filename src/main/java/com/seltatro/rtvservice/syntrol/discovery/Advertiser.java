package com.seltatro.rtvservice.syntrol.discovery;

/**
 * Makes the command server findable; publish once the port is bound, stop when the server stops.
 */
public interface Advertiser {
    void publish();

    /**
     * Pairs with publish; called when the command server stops.
     */
    void stop();
}
