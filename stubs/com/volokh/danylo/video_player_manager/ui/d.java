// Stand-in for VideoPlayerManager's ui.ScalableTextureView (shipped obfuscated as ui.d, its ScaleType as d.a): a TextureView that scales the video to fill it.
package com.volokh.danylo.video_player_manager.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

public class d extends TextureView {

    public enum a {
        CENTER_CROP
    }

    private a mScaleType;
    private int mContentWidth;
    private int mContentHeight;

    public d(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleType(a scaleType) {
        mScaleType = scaleType;
        updateTextureViewSize();
    }

    void setContentSize(int width, int height) {
        mContentWidth = width;
        mContentHeight = height;
        updateTextureViewSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTextureViewSize();
    }

    /** CENTER_CROP: the video keeps its aspect and covers the whole view, the overflow cut off. */
    private void updateTextureViewSize() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (mScaleType != a.CENTER_CROP || mContentWidth == 0 || mContentHeight == 0
                || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        float scale = Math.max((float) viewWidth / mContentWidth, (float) viewHeight / mContentHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(mContentWidth * scale / viewWidth, mContentHeight * scale / viewHeight,
                viewWidth / 2f, viewHeight / 2f);
        setTransform(matrix);
    }
}
