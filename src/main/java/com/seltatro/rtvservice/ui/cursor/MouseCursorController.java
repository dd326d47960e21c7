/*
 * Draws a round pointer in an overlay window and moves it by relative steps sent from a phone.
 * calculate adds each step to the stored position, clamps it to the display and writes the result
 * back into the state. onUpdate then places and colours the overlay from that state. onBind
 * creates the overlay at the stored position, or at the screen centre before any move, and
 * onUnbind removes it.
 */
package com.seltatro.rtvservice.ui.cursor;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.seltatro.rtvservice.ui.cursor.state.CursorState;

/**
 * A mouse pointer over the whole screen, moved by a phone's touch pad: each state's x and y are how
 * far the finger moved, and the pointer stays inside the display. It starts in the middle.
 */
public class MouseCursorController implements CursorController {
    /**
     * Pointer diameter in pixels; placements subtract half of it so the circle is centred on the
     * point.
     */
    private static final int SIZE = 24;
    private static final int COLOR_NORMAL = 0xFFFFFFFF;
    private static final int COLOR_PRESSED = 0xFFFFC000;

    private final Context context;
    private View cursor;
    private WindowManager.LayoutParams params;
    /**
     * -1 until the first calculate, marking that no position has been set yet.
     */
    private int x = -1;
    private int y = -1;

    public MouseCursorController(Context context) {
        this.context = context;
    }

    /**
     * Moves the pointer and writes its new place into the state, which is also the answer.
     */
    @Override
    public synchronized CursorState calculate(WindowManager wm, CursorState state) {
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // The first move starts from the middle of the display: on 1920x1080 a step of (10, -5)
        // gives (970, 535).
        if (x < 0) {
            x = size.x / 2;
            y = size.y / 2;
        }
        // Clamped to 0..width-1, so on a 1920-wide screen x 1915 plus a step of 20 gives 1919.
        x = Math.max(0, Math.min(size.x - 1, x + state.x));
        y = Math.max(0, Math.min(size.y - 1, y + state.y));
        state.x = x;
        state.y = y;
        return state;
    }

    @Override
    public void onBind(WindowManager wm) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(COLOR_NORMAL);
        shape.setStroke(2, 0xFF000000);
        cursor = new View(context);
        cursor.setBackground(shape);
        // The overlay takes neither focus nor touches, so input keeps going to the window beneath
        // it.
        params = new WindowManager.LayoutParams(SIZE, SIZE, WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        params.x = (x < 0 ? size.x / 2 : x) - SIZE / 2;
        params.y = (y < 0 ? size.y / 2 : y) - SIZE / 2;
        wm.addView(cursor, params);
    }

    @Override
    public void onUpdate(WindowManager wm, CursorState state) {
        // No overlay exists before onBind or after onUnbind, so updates are dropped then.
        if (cursor == null) {
            return;
        }
        ((GradientDrawable) cursor.getBackground()).setColor(state.press != 0 ? COLOR_PRESSED : COLOR_NORMAL);
        params.x = state.x - SIZE / 2;
        params.y = state.y - SIZE / 2;
        wm.updateViewLayout(cursor, params);
    }

    @Override
    public void onUnbind(WindowManager wm) {
        if (cursor != null) {
            wm.removeView(cursor);
            cursor = null;
        }
    }
}
