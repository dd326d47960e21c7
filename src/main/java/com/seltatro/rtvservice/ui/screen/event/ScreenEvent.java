package com.seltatro.rtvservice.ui.screen.event;

import com.seltatro.rtvservice.ui.cursor.state.CursorState;

/**
 * A screen-wide event: show (true) or hide (false) what the registered tag displays.
 */
public class ScreenEvent extends CursorState {
    /**
     * Final and not parcelled. Only press, x and y cross a parcel.
     */
    public final boolean show;

    public ScreenEvent(boolean show) {
        this.show = show;
    }
}
