package com.seltatro.ruulaitv.center;

/**
 * Told by Presenter after the disk list changed (onUpdate) or the device information was reset
 * (onReset). Both may come on a binder thread.
 */
public interface OnUpdateListener {
    /**
     * Implementations that touch views must post to the UI thread first, as SettingFragment does.
     */
    void onUpdate();

    void onReset();
}
