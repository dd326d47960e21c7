package com.seltatro.android.view;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView showing one item per page: a fling or drag settles on a whole page, and DPAD LEFT
 * and RIGHT move one page while it has the focus, which it takes when attached. Listeners hear of
 * every change of the current page.
 */
public class RecyclerViewPager extends RecyclerView {

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    /**
     * Settles a fling or drag on exactly one child, and its findSnapView names the page once a
     * touch scroll ends.
     */
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<OnPageChangedListener> listeners = new ArrayList<OnPageChangedListener>();
    /**
     * Starts at 0 and changes only through setCurrentPosition, so during a touch scroll it keeps
     * the old page until the scroll goes idle.
     */
    private int mCurrentPosition;

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pager keeps the focus itself, so its items' clickable views never take it.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        snapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A touch scroll ends on the page the snap helper settled on.
                if (newState == SCROLL_STATE_IDLE && getLayoutManager() != null) {
                    View snapView = snapHelper.findSnapView(getLayoutManager());
                    if (snapView != null) {
                        setCurrentPosition(getChildAdapterPosition(snapView));
                    }
                }
            }
        });
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        listeners.add(listener);
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * NO_POSITION (a child not bound to the adapter) and the current page are ignored, so
     * listeners never hear of a change that is no change.
     */
    private void setCurrentPosition(int position) {
        if (position == NO_POSITION || position == mCurrentPosition) {
            return;
        }
        int old = mCurrentPosition;
        mCurrentPosition = position;
        // Iterates over a copy, so a listener may add listeners from its callback without a
        // ConcurrentModificationException.
        for (OnPageChangedListener listener : new ArrayList<OnPageChangedListener>(listeners)) {
            listener.OnPageChanged(old, position);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Taking focus on attach lets DPAD keys reach onKeyDown without the user focusing the
        // pager first.
        requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
        int target;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Clamped at both ends: LEFT on page 0 stays at 0, and RIGHT on page 4 of 5 stays at
            // 4. With no adapter, count is 0 and RIGHT gives -1, which the check below drops.
            target = Math.max(0, mCurrentPosition - 1);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            target = Math.min(count - 1, mCurrentPosition + 1);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        if (target >= 0 && target != mCurrentPosition) {
            // The position is set before scrolling, so listeners hear of the change at once and
            // the idle callback later finds nothing new.
            setCurrentPosition(target);
            smoothScrollToPosition(target);
        }
        // LEFT and RIGHT are consumed even at an edge, so focus never moves sideways out of the
        // pager.
        return true;
    }
}
