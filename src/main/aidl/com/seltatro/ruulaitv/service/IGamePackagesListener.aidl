package com.seltatro.ruulaitv.service;

/**
 * The center's side of IGamePackages: device info, phones joining and leaving, and the disk scan.
 */
interface IGamePackagesListener {
    /** The device info (name, address, connection parameters) as JSON. */
    void onReset(String json);

    void onJoin();

    void onLeave();

    void beforeSearch();

    /** The disks and their games as JSON. */
    void onUpdateSearch(String json);

    void afterSearch();
}
