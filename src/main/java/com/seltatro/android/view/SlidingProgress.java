/*
 * Animates an indeterminate progress indicator by moving one child View, the cube, sideways inside
 * this ViewGroup. A Handler moves the cube and reschedules itself every 100 ms. Attaching to a
 * window starts the loop and detaching removes pending ticks. onLayout records the bounds once,
 * and each tick uses them as the travel range and cube height.
 */
package com.seltatro.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * Indeterminate progress bar: a small cube that slides back and forth across the view.
 */
public class SlidingProgress extends ViewGroup {

    private static final String TAG = SlidingProgress.class.getSimpleName();
    int offset;
    int width;
    View cube;
    Rect rect;
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Each tick adds step, then turns around past an edge. For a 200-pixel span, offset
            // climbs 0, 5, … 205, flips step to -5, falls to -5 and turns again, so the cube
            // overshoots each edge by one step.
            if (msg.what == 0 && rect != null) {
                offset += step;
                if (offset > rect.right - rect.left) {
                    step = -5;
                } else if (offset < 0) {
                    step = 5;
                }
                cube.layout(offset, 0, offset + width, rect.bottom);

                handler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };
    int step = 5;

    public SlidingProgress(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        cube = new View(context);
        width = 10;

        LayoutParams layout = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layout.width = width;
        cube.setLayoutParams(layout);
        // Color 0 has zero alpha, so the cube stays invisible until setCubeColor is called.
        cube.setBackgroundColor(0);
        offset = 0;
        addView(cube, 0);
    }

    public void setCubeWidth(final int width) {
        // Only the field changes; the next layout or tick uses it, while the child's LayoutParams
        // keep the constructor width.
        this.width = width;
    }

    public void setCubeColor(final int color) {
        cube.setBackgroundColor(color);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The cube is measured first so it has a measured size; super then sizes this view from
        // the specs.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        if (rect == null) {
            rect = new Rect(left, top, right, bottom);
        }
        cube.layout(offset, 0, offset + width, rect.bottom);
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        handler.removeMessages(0);
    }
}
