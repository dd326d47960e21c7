package com.seltatro.rtvgame.screenshot;

import android.os.RemoteException;

/**
 * Takes the picture a game made for a screenshot request: null data and 0x0 when it failed.
 */
public interface IScreenshot {

    /**
     * Data is encoded as type says; width and height are in pixels.
     */
    void onScreenshot(ImageType type, int width, int height, byte[] data) throws RemoteException;
}
