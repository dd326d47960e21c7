package com.seltatro.ruulaitv.center.fragment;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Key and touch events CenterActivity hands to its started fragments. Returning true from onKeyDown
 * consumes the key.
 */
public interface OnFragmentEventListener {
    boolean onTouchEvent(MotionEvent event);

    /**
     * TutorialFragment handles both ACTION_DOWN and ACTION_UP in this one method.
     */
    boolean onKeyDown(int keyCode, KeyEvent event);
}
