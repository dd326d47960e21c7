package com.seltatro.ruulaitv.service;

import com.seltatro.ruulaitv.service.IGamePackagesListener;

/**
 * The game library as the center sees it (bound with the action
 * com.seltatro.ruulaitv.service.IGamePackages).
 */
interface IGamePackages {
    void init(IGamePackagesListener listener);

    /** Installs the game packed in the zip at fileName, described by the JSON info. */
    boolean installOffline(String fileName, String info);

    boolean isSearching();

    /** The disks and their games as JSON. */
    String syncData();

    boolean heartbeat();
}
