/*
 * Receives the IScreenshot that a screenshot request should be answered through.
 */
package com.seltatro.rtvgame.screenshot;

public interface OnScreenshotListener {

    void onScreenshot(IScreenshot screenshot);
}
