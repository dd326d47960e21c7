package com.seltatro.ruulaitv.service;

import com.seltatro.rtvservice.ui.cursor.state.CursorState;

/**
 * The on-screen pointer service: a hardware (a phone's touch screen) registers under a tag, sends
 * its states and gets back where the pointer is.
 */
interface IUserInteraction {
    void registerHardware(String tag);

    CursorState updateHardware(String tag, in CursorState state);

    void unregisterHardware(String tag);
}
