package com.seltatro.rtvservice.ui.cursor.state;

/**
 * A touch state with the number of updates still expected; at 0 (the default) the updates queued
 * before it are stale and dropped.
 */
public class CountdownState extends CursorState {
    /**
     * CountdownState does not override writeToParcel, so remaining never crosses a parcel.
     */
    public int remaining;
}
