/*
 * Indeterminate progress bar whose single child view, the cube, is moved 5 pixels every 100 ms by
 * a Handler loop. The loop starts when the view is attached and stops when it is detached. It
 * reverses direction at either edge of the bounds captured at first layout. onLayout places the
 * cube at the current offset, so re-layouts keep its position.
 */
package com.seltatro.rtvservice.notification.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class SlidingProgress extends ViewGroup {

    private static final String TAG = SlidingProgress.class.getSimpleName();
    /**
     * Set once at the first layout and not updated later. If a slide message arrives while it is
     * null, the loop ends without posting again.
     */
    Rect bounds;
    // moves the cube back and forth across the bounds every 100ms
    private final Handler slideHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0){
                if(bounds!=null){
                    offset+=step;
                    // Reverses only after passing an edge. With a width of 100, the offset goes
                    // 95, 100, 105 and then turns, and at the low end it reaches -5, so the cube
                    // overshoots by one step on each side.
                    if(offset>bounds.right-bounds.left){
                        step = -5;

                    }else if(offset<0){
                        step = 5;
                    }
                    cube.layout(offset,0,offset+cubeWidth,bounds.bottom);
                    slideHandler.sendEmptyMessageDelayed(0,100);
                }

            }
        }
    };
    View cube;
    int cubeWidth,cubeColor,offset,step = 5;

    public SlidingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        cube = new View(context);
        cubeWidth = 10;
        // Transparent by default, so the cube is invisible until setCubeColor is called.
        cubeColor  = Color.TRANSPARENT;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Fixed at construction; setCubeWidth later changes only the width used in the layout
        // calls, not these LayoutParams.
        lp.width = cubeWidth;
        cube.setLayoutParams(lp);
        cube.setBackgroundColor(cubeColor);
        offset = 0;
        addView(cube,0);
    }

    public void setCubeWidth(int cubeWidth) {
        this.cubeWidth = cubeWidth;
    }

    public void setCubeColor(int cubeColor) {
        this.cubeColor = cubeColor;
        cube.setBackgroundColor(cubeColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec,heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(bounds==null){
            bounds = new Rect(l,t,r,b);
        }
        cube.layout(offset, 0, offset + cubeWidth, bounds.bottom);
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d(TAG,"onAttachedToWindow");
        super.onAttachedToWindow();
        // Starts the slide loop. Each attach posts a message, and onDetachedFromWindow removes any
        // pending one so the loop stops while detached.
        slideHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG,"onDetachedFromWindow");
        super.onDetachedFromWindow();
        slideHandler.removeMessages(0);
    }
}
