package com.seltatro.rtvservice.ui.cursor;

import android.view.WindowManager;

import com.seltatro.rtvservice.ui.cursor.state.CursorState;

/**
 * Drives one on-screen pointer. calculate runs on the caller's thread and answers at once; the
 * other calls run on the main thread.
 */
public interface CursorController {
    CursorState calculate(WindowManager wm, CursorState state);

    void onBind(WindowManager wm);

    void onUpdate(WindowManager wm, CursorState state);

    /**
     * Removes what onBind added to the window.
     */
    void onUnbind(WindowManager wm);
}
